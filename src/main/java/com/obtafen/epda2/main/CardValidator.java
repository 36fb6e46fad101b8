/*
 * Checks a card read and writes the outcome into one reused ValidationState: validity, whether a
 * retry makes sense, and which Result applies. Every path through validate sets all three fields,
 * so callers read getState afterwards.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.PaymentCard;
import com.obtafen.epda2.PaymentType;
import com.obtafen.epda2.TransactionData;

public class CardValidator {
    private ValidationState state = new ValidationState();


    ValidationState getState() {
        return this.state;
    }


    void validate(PaymentCard card, boolean allowPartialTrack) {
        // Cards typed as track-3-only skip every check and end in the valid outcome.
        if (card.getCardType() != PaymentType.UNKNOWN_WITH_TRACK_3_ONLY) {
            boolean readError = false;
            if (card.getReadMethod() == TransactionData.EntryMode.MagneticStripe) {
                // A magnetic-stripe read with an empty track 1 counts as a read error, so the
                // reader is asked to try again.
                if (card.getTrack1() == null || card.getTrack1().length() == 0) {
                    readError = true;
                } else if (!card.canSendTrack2()) {
                    this.state.valid = false;
                    this.state.retry = true;
                    this.state.error = Result.CARD_NOT_SUPPORTED;
                    return;
                }
            }

            // Barcode reads with an empty PAN count as the same retryable read error.
            if (!readError && card.getReadMethod() == TransactionData.EntryMode.BarCode && card.getPan().length() == 0) {
                readError = true;
            }

            if (readError) {
                this.state.valid = false;
                this.state.retry = true;
                this.state.error = Result.TRY_ONCE_MORE;
                return;
            }

            // A failed Luhn check on payment or VANILLA cards is final, so retry is off, unlike
            // the read errors above.
            if ((card.isPaymentCard()
                    || card.getCardType() == PaymentType.VANILLA)
                    && !card.isLuhnValid()
               )
            {
                this.state.valid = false;
                this.state.retry = false;
                this.state.error = Result.WRONG_CHECK_NUMBER;
                return;
            }

            card.getCardType();
            PaymentType trackTwoOnly = PaymentType.UNKNOWN_WITH_TRACK_2_ONLY;
        }

        this.state.valid = true;
        this.state.retry = false;
        this.state.error = Result.NO_ERRORS;
    }

    /**
     * A fresh holder reports invalid, no retry and NO_ERRORS until validate runs.
     */
    static class ValidationState {
        boolean valid = false;
        boolean retry = false;
        Result error;

        ValidationState() {
            this.error = Result.NO_ERRORS;
        }
    }

    public enum Result {
        NO_ERRORS,
        TRY_ONCE_MORE,
        CARD_NOT_SUPPORTED,
        WRONG_CHECK_NUMBER;
    }
}
