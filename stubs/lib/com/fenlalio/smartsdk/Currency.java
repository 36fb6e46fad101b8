/*
 * Replacement (the smart terminal's SDK is not served): the currencies a payment is asked in.
 */
package com.fenlalio.smartsdk;

public enum Currency {
    EUR, CHF
}
