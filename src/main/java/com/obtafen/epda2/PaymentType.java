/*
 * Card and payment kinds that PaymentCard derives from entered data and applies to
 * TransactionData; UNSET means no usable type.
 */
package com.obtafen.epda2;

public enum PaymentType
{
    UNSET,
    VISA,
    MASTERCARD,
    AMERICAN_EXPRESS,
    JCB,
    DINERS_CLUB_INTERNATIONAL,
    CUSTOMER_CARD,
    LASTSCHRIFT,
    SAFERPAY_TESTCARD,
    VANILLA,
    V_PAY,
    V_PAY_WITH_TRACK_2_ONLY,
    UNKNOWN_WITH_TRACK_2_ONLY,
    UNKNOWN_WITH_TRACK_2_AND_3,
    UNKNOWN_WITH_TRACK_3_ONLY
}
