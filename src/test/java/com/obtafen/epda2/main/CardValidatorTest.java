/*
 * Checks CardValidator on its own, card by card: each case builds a PaymentCard from tracks, a
 * barcode or a typed number, validates it and reads the state the validator keeps, which each
 * validation replaces. The cases tell errors that allow another try from a wrong check digit,
 * which does not, and show which kinds of card skip the check digit.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.PaymentCard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The card checks that the card payment rests on. */
public class CardValidatorTest {

    private final CardValidator validator = new CardValidator();

    /**
     * Validates with the second argument false and returns the state the validator now holds.
     */
    private CardValidator.ValidationState check(PaymentCard card) {
        validator.validate(card, false);
        return validator.getState();
    }

    private PaymentCard swiped(String track2, String track3) {
        PaymentCard card = new PaymentCard();
        card.setTrack1(track2);
        card.setTrack2(track3);
        return card;
    }

    @Test
    public void readErrorsMayBeRetriedAWrongCheckDigitMayNot() {
        // Empty tracks and an empty barcode both count as a bad read, which may be tried once
        // more.
        CardValidator.ValidationState state = check(swiped("", ""));
        assertEquals(CardValidator.Result.TRY_ONCE_MORE, state.error);
        assertTrue(state.retry);

        PaymentCard scanned = new PaymentCard();
        scanned.setBarCode("");
        assertEquals(CardValidator.Result.TRY_ONCE_MORE, check(scanned).error);
        assertTrue(validator.getState().retry);

        PaymentCard typed = new PaymentCard();
        // A typed number with a wrong check digit is invalid and offers no retry, and a swiped
        // track with a wrong digit gives the same error.
        typed.setManualPan("5200000000000008");
        state = check(typed);
        assertEquals(CardValidator.Result.WRONG_CHECK_NUMBER, state.error);
        assertFalse(state.valid);
        assertFalse(state.retry);
        assertEquals(CardValidator.Result.WRONG_CHECK_NUMBER, check(swiped("4111111111111112=30121010000000000000", "")).error);

        // each check overwrites the last
        assertTrue(check(swiped("4111111111111111=30121010000000000000", "")).valid);
        // The valid swipe leaves NO_ERRORS, replacing the WRONG_CHECK_NUMBER of the case before.
        assertEquals(CardValidator.Result.NO_ERRORS, validator.getState().error);
    }

    @Test
    public void onlyPaymentCardsHaveTheirCheckDigitChecked() {
        // a direct debit card and an unknown card pass on their tracks alone
        assertTrue(check(swiped("6720010000000006=30121010000000000000", "015037040044=0532013000000")).valid);
        assertTrue(check(swiped("9912345678=3012", "")).valid);
        // a card of track 3 only is taken without checks
        assertTrue(check(swiped("", "015037040044=0532013000000")).valid);
        PaymentCard customer = new PaymentCard();
        customer.setBarCode("6280001234567890");
        assertTrue(check(customer).valid);
    }
}
