/*
 * Runs a spoken dialogue for a VAT value as a state machine, keeping the value in hundredths. A
 * value proposed through initWithVat is validated by the caller via confirmVat; without one the
 * flow asks, parses the answer and validates it the same way, and a valid value is then repeated
 * for a yes or no answer. Failed parses get three attempts before the flow falls back to manual
 * input. Both a spoken yes and proceedPayment from manual input stop the inherited timer and
 * return PROCEED_PAYMENT.
 */
package com.obtafen.epda2.flow;

import com.obtafen.epda2.TimeCounter;

public class VatFlow extends TimeCounter {
    public enum VatAction {
        NONE, INITIALIZED, SAY_VAT_WITH_CONFIRMATION,
        WAIT_FOR_VAT_SPEECH_RECOGNITION, WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION,
        PROCEED_PAYMENT, ASK_WHAT_VAT, ENTER_MANUALLY,
        SAY_NOT_UNDERSTAND_ENTER_MANUALLY, CHECK_PROPOSED_VAT,
        SAY_VAT_NOT_RECOGNIZED_PLEASE_REPEAT, SAY_VAT_NOT_VALID_PLEASE_REPEAT, SAY_SORRY_TOO_STUPID,
        CANCEL
    }

    enum VatState {
        UNSET,
        INITIAL, INITIAL_WITH_CONFIRMATION,
        SAYING_VAT_WITH_CONFIRMATION, WAITING_FOR_VOICE_CONFIRMATION_INPUT, WAITING_FOR_MANUAL_INPUT,
        PROCEED_WITH_PAYMENT,
        SAYING_ASKING_FOR_VAT, WAITING_FOR_VOICE_VAT_INPUT, SAYING_ENTER_MANUALLY, STORED_PROPOSED_VAT,
        SAYING_VAT_NOT_RECOGNIZED_PLEASE_REPEAT, SAYING_VAT_NOT_VALID_PLEASE_REPEAT, SAYING_SORRY_TOO_STUPID
    }

    private VatState state = VatState.UNSET;
    private int vat = 0; // in ct
    /**
     * askVat, reset, initWithVat and startVatPrompt on a proposed value all set this back to 3.
     */
    private int retriesLeft = 3;


    @Override
    protected long now() {
        return 10000; // 10 Sekunden
    }


    public VatAction cancel() {
        state = VatState.WAITING_FOR_MANUAL_INPUT;
        stop();
        return VatAction.CANCEL;
    }

    /**
     * Starts asking from any state with fresh attempts, whereas startVatPrompt acts only in the
     * two initial states.
     */
    public VatAction askVat() {
        retriesLeft = 3;
        state = VatState.SAYING_ASKING_FOR_VAT;
        return VatAction.ASK_WHAT_VAT;
    }

	public int getVat() {
		return vat;
	}

	VatAction reset() {
        state = VatState.INITIAL;
        retriesLeft = 3;
        stop();
		return VatAction.INITIALIZED;
	}

    public VatAction initWithVat(int vat) {
        state = VatState.INITIAL_WITH_CONFIRMATION;
        retriesLeft = 3;
        this.vat = vat;
        stop();
		return VatAction.INITIALIZED;
    }

    public VatAction startVatPrompt() {
		switch (state) {
		case INITIAL:
			// vat is not known
            state = VatState.SAYING_ASKING_FOR_VAT;
			return VatAction.ASK_WHAT_VAT;
        case INITIAL_WITH_CONFIRMATION:
            retriesLeft = 3;
            state = VatState.STORED_PROPOSED_VAT;
			return VatAction.CHECK_PROPOSED_VAT;
            default:
                return VatAction.NONE;
		}
	}

    /**
     * Only STORED_PROPOSED_VAT reacts. Once a rejection has been spoken, the flow goes back to
     * voice input without refilling attempts: from 3, a parsed but rejected answer leaves 2, then
     * two failed parses reach 0 and the sorry message.
     */
    public VatAction confirmVat(boolean correct) {
		if (state == VatState.STORED_PROPOSED_VAT) {
			if (correct) {
				state = VatState.SAYING_VAT_WITH_CONFIRMATION;
				return VatAction.SAY_VAT_WITH_CONFIRMATION;
			}
		else {
                state = VatState.SAYING_VAT_NOT_VALID_PLEASE_REPEAT;
				return VatAction.SAY_VAT_NOT_VALID_PLEASE_REPEAT;
		}
	}
		return VatAction.NONE;
	}


    /**
     * A failed parse returns false and leaves vat at its previous value.
     */
    public boolean parseVat(String text) {
        try {
            double value = SpeechUtils.parseNumber(text).doubleValue();
            if (Double.isNaN(value)) return false;
            // Scales to hundredths before rounding, so fractions are kept: 19.4 -> 1940 and 7.5 ->
            // 750.
            vat = (int)Math.round(value * 100);
            return true;
        }
        catch (NumberFormatException ex) {
            return false;
        }

    }

	/**
	 * The sorry message and the enter-manually message both end in manual input; states that are
	 * not speaking states return NONE.
	 */
	public VatAction onSpeakingFinished() {
		switch(state) {
		case SAYING_ASKING_FOR_VAT:
            state = VatState.WAITING_FOR_VOICE_VAT_INPUT;
			return VatAction.WAIT_FOR_VAT_SPEECH_RECOGNITION;
        case SAYING_VAT_NOT_RECOGNIZED_PLEASE_REPEAT:
            state = VatState.WAITING_FOR_VOICE_VAT_INPUT;
            return VatAction.WAIT_FOR_VAT_SPEECH_RECOGNITION;
        case SAYING_VAT_WITH_CONFIRMATION:
                state = VatState.WAITING_FOR_VOICE_CONFIRMATION_INPUT;
			return VatAction.WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION;
        case SAYING_VAT_NOT_VALID_PLEASE_REPEAT:
            state = VatState.WAITING_FOR_VOICE_VAT_INPUT;
            return VatAction.WAIT_FOR_VAT_SPEECH_RECOGNITION;
			case SAYING_SORRY_TOO_STUPID:
			case SAYING_ENTER_MANUALLY:
                state = VatState.WAITING_FOR_MANUAL_INPUT;
				return VatAction.ENTER_MANUALLY;
            default:
                return VatAction.NONE;
        }
    }

    public VatAction onTextReceived(String text) {
        switch(state) {
		case WAITING_FOR_VOICE_VAT_INPUT:
            // Every answer uses one attempt, parsed or not; a parsed value then waits for
            // confirmVat.
            retriesLeft--;
			if (parseVat(text)) {
                state = VatState.STORED_PROPOSED_VAT;
                return VatAction.CHECK_PROPOSED_VAT;
			}
            else {
                if (retriesLeft > 0) {
                    state = VatState.SAYING_VAT_NOT_RECOGNIZED_PLEASE_REPEAT;
                    return VatAction.SAY_VAT_NOT_RECOGNIZED_PLEASE_REPEAT;
                }
                state = VatState.SAYING_SORRY_TOO_STUPID;
                return VatAction.SAY_SORRY_TOO_STUPID;
            }
		case WAITING_FOR_VOICE_CONFIRMATION_INPUT:
			// A yes stops the timer and keeps the state. Any other answer goes through reset to
			// INITIAL, so the next startVatPrompt asks for the VAT again instead of proposing the
			// stored value.
			if (SpeechUtils.isYes(text)) {
                stop();
                return VatAction.PROCEED_PAYMENT;
            }
            else
            return reset();
        }
        return VatAction.NONE;
	}


    /**
     * Only manual input can finish here; this stops the timer but leaves the state unchanged.
     */
    public VatAction proceedPayment() {
        switch (state) {
            case WAITING_FOR_MANUAL_INPUT:
                stop();
                return VatAction.PROCEED_PAYMENT;
            default:
                return VatAction.NONE;
        }
	}


}
