/*
 * Runs a spoken dialogue for a payment amount as a state machine, with no timer but with an upper
 * limit: recognized amounts above maxAmount are refused and the dialogue restarts. Callers start
 * with reset or initWithAmount, then call startAmountPrompt, then pass in speech-finished events
 * and recognized text and act on each returned action. Amounts are kept in hundredths, and a yes
 * to the spoken confirmation returns PROCEED_PAYMENT.
 */
package com.obtafen.epda2.flow;

import com.obtafen.epda2.Debug;

public class AmountInput {
	public enum AmountInputAction {
		NONE, INITIALIZED, ASK_FOR_AMOUNT,
        WAIT_FOR_AMOUNT_SPEECH_RECOGNITION, WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION,
        REPEAT_AMOUNT_WITH_CONFIRMATION, CHECK_AMOUNT, PROCEED_PAYMENT,
        ASK_TO_REPEAT, SAY_SORRY, CANCEL, ENTER_MANUALLY, DESTINATION_MENTIONED,
        SAY_AMOUNT_NOT_VALID, SAY_AMOUNT_TOO_LARGE, TIMEOUT_OF_CONFIRATION
	};

	enum AmountInputState {
        UNSET,
        INITIAL, INITIAL_WITH_RECOGNIZED, SAYING_WHAT_AMOUNT, WAITING_FOR_AUDIO_AMOUNT_INPUT,
        SAYING_CONFIRMATION_TEXT, WAITING_FOR_CONFIRMATION, AMOUNT_STORED,
        PROCEED_WITH_PAYMENT, SAYING_REPEAT_AMOUNT, SAY_SORRY_TOO_STUPID,
        WAITING_FOR_MANUAL_INPUT, DESTINATION_MENTIONED, SAYING_AMOUNT_NOT_VALID,
		SAYING_AMOUNT_TOO_LARGE, TIMEOUT_OF_CONFIRATION
    }

    enum AmountInputEvent {
        NITIALIZATION, NEXT, SPEAKING_FINISHED, TEXT_ARRIVED,
        TIME_OUT, AMOUNT_VALIDATION, DICTATE_CLICKED, CANCEL_CLICKED
    }

	private AmountInputState state = AmountInputState.UNSET;

	private int amount = 0;
	private int retriesLeft = 0;
	private String text = "";

    /**
     * Uses the same hundredths as amount; it starts at 0, so until setMaxAmount is called every
     * positive parsed amount counts as too large.
     */
    private int maxAmount; // in cent


	public AmountInput() {
		Debug.getInstance();
        maxAmount = 0;
	}


    private boolean containsDestinationKeyword(final String text)
    {
        return (text.toLowerCase().contains("fahrziel") || text.toLowerCase().contains("navigiere"));
    }

	private void setState(AmountInputEvent event, AmountInputState next) {
        state = next;
    }



	/**
	 * Acts only in AMOUNT_STORED; a false verdict leads, once spoken, to reset and a fresh
	 * question.
	 */
	public AmountInputAction checkAmountConfirmation(boolean correct)
	{
		AmountInputAction ret = AmountInputAction.NONE;

		if (state == AmountInputState.AMOUNT_STORED)
		{
			if (correct)
			{
				setState(AmountInputEvent.AMOUNT_VALIDATION,AmountInputState.SAYING_CONFIRMATION_TEXT);
				ret = AmountInputAction.REPEAT_AMOUNT_WITH_CONFIRMATION;
			} else {
				setState(AmountInputEvent.AMOUNT_VALIDATION,AmountInputState.SAYING_AMOUNT_NOT_VALID);
				ret = AmountInputAction.SAY_AMOUNT_NOT_VALID;
			}
		}
		return ret;
	}


    public String getText() {
        return text;
    }

	public int getMaxAmount() {
		return maxAmount;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * Returns to INITIAL with three attempts; amount and text are kept.
	 */
	public AmountInputAction reset() {
		setState(AmountInputEvent.NITIALIZATION, AmountInputState.INITIAL);
		retriesLeft = 3;
		return AmountInputAction.INITIALIZED;
	}

	/**
	 * Takes an amount already in hundredths and heads straight for validation; the maxAmount check
	 * runs only on recognized speech, so it is not applied to this value.
	 */
	public AmountInputAction initWithAmount(int amount) {
		this.amount = amount;
		setState(AmountInputEvent.NITIALIZATION, AmountInputState.INITIAL_WITH_RECOGNIZED);
		retriesLeft = 3;
		return AmountInputAction.INITIALIZED;
	}

	public AmountInputAction startAmountPrompt() {
		switch (state) {
		case INITIAL:
			setState(AmountInputEvent.NEXT, AmountInputState.SAYING_WHAT_AMOUNT);
			return AmountInputAction.ASK_FOR_AMOUNT;
        case INITIAL_WITH_RECOGNIZED:
            setState(AmountInputEvent.NEXT, AmountInputState.AMOUNT_STORED);
			return AmountInputAction.CHECK_AMOUNT;
		}
		return AmountInputAction.NONE;
	}

    /**
     * Rounds to hundredths, so 4.2 gives 420; a failed parse sets amount to 0 and returns false.
     */
    boolean parseAmount(String text) {
        try {
            double value = SpeechUtils.parseSignedNumber(text);
            if (!Double.isNaN(value)) {
                amount =  (int)Math.round(value*100);
                return true;
            }
        } catch (NumberFormatException ex) {
        }
        amount = 0;
        return false;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

    public AmountInputAction onSpeakingFinished() {
		switch (state) {
		case SAYING_WHAT_AMOUNT:
		case SAYING_REPEAT_AMOUNT:
			setState( AmountInputEvent.SPEAKING_FINISHED, AmountInputState.WAITING_FOR_AUDIO_AMOUNT_INPUT);
			return AmountInputAction.WAIT_FOR_AMOUNT_SPEECH_RECOGNITION;
		case SAYING_CONFIRMATION_TEXT:
			setState( AmountInputEvent.SPEAKING_FINISHED, AmountInputState.WAITING_FOR_CONFIRMATION);
			return AmountInputAction.WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION;
		case SAY_SORRY_TOO_STUPID:
			setState( AmountInputEvent.SPEAKING_FINISHED, AmountInputState.WAITING_FOR_MANUAL_INPUT);
            return AmountInputAction.ENTER_MANUALLY;
		case SAYING_AMOUNT_NOT_VALID:
        case SAYING_AMOUNT_TOO_LARGE:
			return reset();
		}
		return AmountInputAction.NONE;
	}


	public AmountInputAction onTextReceived(String input) {
		switch (state) {
		case WAITING_FOR_AUDIO_AMOUNT_INPUT:
			text = input;
            // The keyword check comes before the attempt count, so a destination mention costs no
            // attempt.
            if (containsDestinationKeyword(text)) {
                setState( AmountInputEvent.TEXT_ARRIVED, AmountInputState.DESTINATION_MENTIONED);
                return AmountInputAction.DESTINATION_MENTIONED;
            } else {
                retriesLeft--;
                if (parseAmount(text)) {
					// Runs only after a successful parse, once the attempt has been counted; an
					// amount equal to maxAmount passes. With maxAmount 5000, a parsed 60 gives
					// 6000 and is refused, and once that is spoken onSpeakingFinished resets with
					// three fresh attempts.
					if (amount > maxAmount) {
						setState(AmountInputEvent.TEXT_ARRIVED, AmountInputState.SAYING_AMOUNT_TOO_LARGE);
						return AmountInputAction.SAY_AMOUNT_TOO_LARGE;
					}
                    setState( AmountInputEvent.TEXT_ARRIVED, AmountInputState.AMOUNT_STORED);
                    return AmountInputAction.CHECK_AMOUNT;
                } else {
                    // After reset, three failed parses in a row bring retriesLeft from 3 to 0 and
                    // end with SAY_SORRY.
                    if (retriesLeft > 0) {
                        setState( AmountInputEvent.TEXT_ARRIVED, AmountInputState.SAYING_REPEAT_AMOUNT);
                        return AmountInputAction.ASK_TO_REPEAT;
                    }
                    // too stupid
                    setState( AmountInputEvent.TEXT_ARRIVED, AmountInputState.SAY_SORRY_TOO_STUPID);
                    return AmountInputAction.SAY_SORRY;
                }
            }
        // A yes returns PROCEED_PAYMENT but leaves the state at WAITING_FOR_CONFIRMATION; anything
        // else restarts through reset.
        case WAITING_FOR_CONFIRMATION:
			text = input;
			if (SpeechUtils.isYes(text)) {
                return AmountInputAction.PROCEED_PAYMENT;
            }
			return reset();
		}
		return AmountInputAction.NONE;
	}


}
