package com.obtafen.epda2;

/**
 * Checks the contents of the inserted payment card to approve or decline a transaction.
 * The CheckState returned by getState() contains the result of the last check
 * and whether another attempt should be made.
 */
public class CardChecker {
    private CheckState state = new CheckState();
    /**
     * Both counters start at 2 and are only ever decremented in this class. The first unknown read
     * asks for a retry, and the second is accepted.
     */
    private int track2Retries = 2;
    private int track3Retries = 2;

    /**
     * @return The state object of the card checker
     * It contains the conditions for the next card check
     * and the result of the last card check
     */
    CheckState getState() {
        // The same instance is returned each time, so a held reference sees the results of later
        // checks.
        return this.state;
    }


    /**
     * Checks the card read from the given tracks and stores the result in the state object.
     * @param track1 The first track data of the card
     * @param track2 The second track data of the card
     */
    void check(String track1, String track2) {
        PaymentCard card = new PaymentCard();
        card.setTrack1(track1);
        card.setTrack2(track2);

        // This runs before the track-1, track-2 and Luhn checks, so such a card is judged only by
        // its retry count. Example: 2→1 gives TRY_ONCE_MORE, then 1→0 gives NO_ERRORS.
        if (card.getCardType() == PaymentType.UNKNOWN_WITH_TRACK_3_ONLY) {
            track3Retries--;
            this.state.success = false;
            if (track3Retries > 0) {
                this.state.tryAgain = true;
                this.state.result = CheckResult.TRY_ONCE_MORE;
            } else {
                // Once the retries are used up, the card is accepted as read.
                this.state.success = true;
                this.state.tryAgain = false;
                this.state.result = CheckResult.NO_ERRORS;
            }
            return;
        }

        // A missing or empty track 1 asks for another read every time, and no counter limits these
        // retries.
        if (card.getTrack1() == null || card.getTrack1().length() == 0) {
            this.state.success = false;
            this.state.tryAgain = true;
            this.state.result = CheckResult.TRY_ONCE_MORE;
            return;
        }

        // Refused, but tryAgain stays true.
        if (!card.canSendTrack2()) {
            this.state.success = false;
            this.state.tryAgain = true;
            this.state.result = CheckResult.CARD_NOT_SUPPORTED;
            return;
        }

        // The Luhn check applies only to payment cards and VANILLA cards. A failure is final,
        // because tryAgain is false.
        if ((card.isPaymentCard() || card.getCardType() == PaymentType.VANILLA)
                && !card.isLuhnValid()) {
            this.state.success = false;
            this.state.tryAgain = false;
            this.state.result = CheckResult.WRONG_CHECK_NUMBER;
            return;
        }

        // This counter drops only for reads that passed all the earlier checks.
        if (card.getCardType() == PaymentType.UNKNOWN_WITH_TRACK_2_ONLY) {
            track2Retries--;
            this.state.success = false;
            if (track2Retries > 0) {
                this.state.tryAgain = true;
                this.state.result = CheckResult.TRY_ONCE_MORE;
            } else {
                this.state.success = true;
                this.state.tryAgain = false;
                this.state.result = CheckResult.NO_ERRORS;
            }
        } else {
            this.state.success = true;
            this.state.tryAgain = false;
            this.state.result = CheckResult.NO_ERRORS;
        }
    }


    public enum CheckResult {
        NO_ERRORS,
        TRY_ONCE_MORE,
        CARD_NOT_SUPPORTED,
        WRONG_CHECK_NUMBER;
    }


    /**
     * Holds the outcome of the most recent check() call; each check overwrites all three fields.
     */
    static class CheckState {
        boolean success = false;
        boolean tryAgain = false;
        CheckResult result;

        CheckState() {
            CheckResult initialResult = CheckResult.NO_ERRORS;
        }
    }

}
