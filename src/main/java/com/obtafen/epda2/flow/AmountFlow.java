/*
 * Drives a spoken dialogue for a payment amount as a state machine: the caller reports events
 * (prompt start, speech output finished, recognized text, validation verdict, timeout) and
 * performs the action each call returns. A run starts with reset or initWithText, then
 * startAmountPrompt either asks for the amount or, when initWithText already parsed one, goes
 * straight to validation through checkAmountConfirmation. Recognized text is parsed into
 * hundredths, gets three attempts, and needs a yes answer before PROCEED_PAYMENT is returned. The
 * inherited timer is stopped on payment, cancel, reset and the fallback to manual input.
 */
package com.obtafen.epda2.flow;

import com.obtafen.epda2.Debug;
import com.obtafen.epda2.TimeCounter;

public class AmountFlow extends TimeCounter {
	public enum AmountFlowAction {
		NONE, INITIALIZED, ASK_FOR_AMOUNT,
        WAIT_FOR_AMOUNT_SPEECH_RECOGNITION, WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION,
        REPEAT_AMOUNT_WITH_CONFIRMATION, CHECK_AMOUNT, PROCEED_PAYMENT,
        ASK_TO_REPEAT, SAY_SORRY, CANCEL, ENTER_MANUALLY, DESTINATION_MENTIONED,
        SAY_AMOUNT_NOT_VALID, TIMEOUT_OF_CONFIRATION
	};

	enum AmountFlowState {
        UNSET,
        INITIAL, INITIAL_WITH_RECOGNIZED, SAYING_WHAT_AMOUNT, WAITING_FOR_AUDIO_AMOUNT_INPUT,
        SAYING_CONFIRMATION_TEXT, WAITING_FOR_CONFIRMATION, AMOUNT_STORED,
        PROCEED_WITH_PAYMENT, SAYING_REPEAT_AMOUNT, SAY_SORRY_TOO_STUPID,
        WAITING_FOR_MANUAL_INPUT, DESTINATION_MENTIONED, SAYING_AMOUNT_NOT_VALID, TIMEOUT_OF_CONFIRATION
    }

    enum AmountFlowEvent {
        NITIALIZATION, NEXT, SPEAKING_FINISHED, TEXT_ARRIVED,
        TIME_OUT, AMOUNT_VALIDATION, DICTATE_CLICKED, CANCEL_CLICKED
    }

	private AmountFlowState state = AmountFlowState.UNSET;

	private int amount = 0;
    private boolean amountRecognized = false;
	private int retriesLeft = 0;
    private String recognizedText = "";


	public AmountFlow() {
		Debug.getInstance();
	}


    /**
     * Case-insensitive substring test for either keyword; a null text throws NullPointerException
     * at toLowerCase.
     */
    private boolean containsDestinationKeyword(final String text)
    {
        return (text.toLowerCase().contains("fahrziel") || text.toLowerCase().contains("navigiere"));
    }

	private void setState(AmountFlowEvent event, AmountFlowState next) {
        state = next;
    }



    @Override
    protected long now() {
        return 10000; // 10 Sekunden
    }

	/**
	 * Acts only in AMOUNT_STORED and otherwise returns NONE with no state change. A true verdict
	 * leads to speaking the amount for confirmation; a false one leads to the not-valid message,
	 * after which onSpeakingFinished restarts the flow.
	 */
	public AmountFlowAction checkAmountConfirmation(boolean correct)
	{
		AmountFlowAction ret = AmountFlowAction.NONE;

		if (state == AmountFlowState.AMOUNT_STORED)
		{
			if (correct)
			{
				setState(AmountFlowEvent.AMOUNT_VALIDATION,AmountFlowState.SAYING_CONFIRMATION_TEXT);
				ret = AmountFlowAction.REPEAT_AMOUNT_WITH_CONFIRMATION;
			} else {
				setState(AmountFlowEvent.AMOUNT_VALIDATION,AmountFlowState.SAYING_AMOUNT_NOT_VALID);
				ret = AmountFlowAction.SAY_AMOUNT_NOT_VALID;
			}
		}
		return ret;
	}


    /**
     * Switches to manual entry from any state and stops the timer; onTimeout also routes here when
     * manual input times out.
     */
    public AmountFlowAction cancel() {
        setState(AmountFlowEvent.CANCEL_CLICKED, AmountFlowState.WAITING_FOR_MANUAL_INPUT);
        stop();
        return AmountFlowAction.CANCEL;
    }

    public String getRecognizedText() {
        return recognizedText;
    }


    public int getAmount() {
		return amount;
	}

	/**
	 * Returns to INITIAL with three attempts and stops the timer; amount and recognizedText keep
	 * their old values until a new parse.
	 */
	public AmountFlowAction reset() {
		setState(AmountFlowEvent.NITIALIZATION, AmountFlowState.INITIAL);
		retriesLeft = 3;
        amountRecognized = false;
        stop();
		return AmountFlowAction.INITIALIZED;
	}

	/**
	 * Parses first so that amountRecognized picks the start state; with a parsed value,
	 * startAmountPrompt skips the question. Unlike reset, this does not stop the timer.
	 */
	public AmountFlowAction initWithText(String text) {
        parseAmount(text);
        setState(AmountFlowEvent.NITIALIZATION, amountRecognized ? AmountFlowState.INITIAL_WITH_RECOGNIZED : AmountFlowState.INITIAL);
        retriesLeft = 3;
        return AmountFlowAction.INITIALIZED;
    }

	/**
	 * Any state other than the two initial ones returns NONE unchanged, so repeated calls after
	 * the first are ignored.
	 */
	public AmountFlowAction startAmountPrompt() {
		switch (state) {
		case INITIAL:
			setState(AmountFlowEvent.NEXT, AmountFlowState.SAYING_WHAT_AMOUNT);
			return AmountFlowAction.ASK_FOR_AMOUNT;
        case INITIAL_WITH_RECOGNIZED:
            setState(AmountFlowEvent.NEXT, AmountFlowState.AMOUNT_STORED);
			return AmountFlowAction.CHECK_AMOUNT;
		}
		return AmountFlowAction.NONE;
	}

    /**
     * Stores the value in hundredths, rounded: 12.5 gives 1250 and 3.456 gives 346. NaN or a
     * NumberFormatException sets amount to 0 and amountRecognized to false, so a failed parse also
     * wipes a previously stored amount.
     */
    public boolean parseAmount(String text) {
        try {
            double value = SpeechUtils.parseSignedNumber(text);
            if (!Double.isNaN(value)) {
                amount =  (int)Math.round(value*100);
                amountRecognized = true;
                return true;
            }
        } catch (NumberFormatException ex) {
        }
        amountRecognized = false;
        amount = 0;
        return false;
    }


    public AmountFlowAction onSpeakingFinished() {
		switch (state) {
		case SAYING_WHAT_AMOUNT:
		case SAYING_REPEAT_AMOUNT:
			setState( AmountFlowEvent.SPEAKING_FINISHED, AmountFlowState.WAITING_FOR_AUDIO_AMOUNT_INPUT);
			return AmountFlowAction.WAIT_FOR_AMOUNT_SPEECH_RECOGNITION;
		case SAYING_CONFIRMATION_TEXT:
			setState( AmountFlowEvent.SPEAKING_FINISHED, AmountFlowState.WAITING_FOR_CONFIRMATION);
			return AmountFlowAction.WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION;
		case SAY_SORRY_TOO_STUPID:
			setState( AmountFlowEvent.SPEAKING_FINISHED, AmountFlowState.WAITING_FOR_MANUAL_INPUT);
            stop();
            return AmountFlowAction.ENTER_MANUALLY;
        case SAYING_AMOUNT_NOT_VALID:
			// The reset returns INITIALIZED, so the caller must call startAmountPrompt again to
			// ask anew.
			return reset();
		}
		return AmountFlowAction.NONE;
	}


	public AmountFlowAction onTextReceived(String text) {
		switch (state) {
		case WAITING_FOR_AUDIO_AMOUNT_INPUT:
            recognizedText = text;
            // The keyword check comes before the attempt count, so mentioning a destination costs
            // no attempt and leaves amount untouched.
            if (containsDestinationKeyword(recognizedText)) {
                setState( AmountFlowEvent.TEXT_ARRIVED, AmountFlowState.DESTINATION_MENTIONED);
                return AmountFlowAction.DESTINATION_MENTIONED;
            } else {
                // Every answer uses one attempt, parsed or not. From 3 after reset: a first
                // failure leaves 2 and asks again, a second leaves 1 and asks again, a third
                // leaves 0 and ends with SAY_SORRY.
                retriesLeft--;
                if (parseAmount(recognizedText)) {
                    setState( AmountFlowEvent.TEXT_ARRIVED, AmountFlowState.AMOUNT_STORED);
                    return AmountFlowAction.CHECK_AMOUNT;
                } else {
                    if (retriesLeft > 0) {
                        setState( AmountFlowEvent.TEXT_ARRIVED, AmountFlowState.SAYING_REPEAT_AMOUNT);
                        return AmountFlowAction.ASK_TO_REPEAT;
                    }
                    // too stupid
                    setState( AmountFlowEvent.TEXT_ARRIVED, AmountFlowState.SAY_SORRY_TOO_STUPID);
                    return AmountFlowAction.SAY_SORRY;
                }
            }
        // A yes stops the timer but leaves the state at WAITING_FOR_CONFIRMATION; any other answer
        // restarts through reset.
        case WAITING_FOR_CONFIRMATION:
			recognizedText = text;
			if (SpeechUtils.isYes(recognizedText)) {
                stop();
                return AmountFlowAction.PROCEED_PAYMENT;
            }
			return reset();
		}
		return AmountFlowAction.NONE;
	}

    /**
     * An unanswered confirmation moves to TIMEOUT_OF_CONFIRATION, where no event handler reacts,
     * so only reset, initWithText or cancel leave it; a timeout during manual input cancels.
     */
    public AmountFlowAction onTimeout() {
        switch(state) {
            case WAITING_FOR_CONFIRMATION:
                state = AmountFlowState.TIMEOUT_OF_CONFIRATION;
                return AmountFlowAction.TIMEOUT_OF_CONFIRATION;
            case WAITING_FOR_MANUAL_INPUT:
                return cancel();
            default:
                return AmountFlowAction.NONE;
        }
    }
}
