/*
 * Collects a tour type as a state machine: after reset, startTourTypePrompt asks by voice,
 * onSpeakingFinished moves to waiting for speech, and storeText keeps the recognized text. A
 * second startTourTypePrompt call then switches to manual input, and proceedPayment returns
 * PROCEED_PAYMENT only in that manual state.
 */
package com.obtafen.epda2.flow;

import com.obtafen.epda2.TimeCounter;

public class TourTypeFlow extends TimeCounter {
    public enum TourTypeAction {
        NONE, SAY_ASK_FOR_TOUR_TYPE, WAIT_FOR_SPEECH_RECOGNITION, STORE_TEXT, ENTER_MANUALLY, PROCEED_PAYMENT, CANCEL
    }

    enum TourTypeState {
        UNSET,
        INITIAL, SAYING_ASKING_FOR_TOUR_TYPE, WAINTING_FOR_TOUR_TYPE_INPUT,
        TEXT_STORED,
        WAITING_FOR_MANUAL_INPUT,
        PROCEED_WITH_PAYMENT
    }

    private TourTypeState state = TourTypeState.UNSET;
    private String text = "";


    @Override
    protected long now() {
        return 10000; // 10 Sekunden
    }

    public TourTypeAction cancel() {
        state = TourTypeState.WAITING_FOR_MANUAL_INPUT;
        stop();
        return TourTypeAction.CANCEL;
    }
    public String getText() {
        return text;
    }

    public void reset() {
        state = TourTypeState.INITIAL;
        stop();
    }

    public TourTypeAction startTourTypePrompt() {
        switch (state) {
            case INITIAL:
                state = TourTypeState.SAYING_ASKING_FOR_TOUR_TYPE;
                return TourTypeAction.SAY_ASK_FOR_TOUR_TYPE;
            // After text is stored, calling again hands over to manual entry with a restarted
            // timer; while still waiting for speech it switches without touching the timer.
            case TEXT_STORED:
                state = TourTypeState.WAITING_FOR_MANUAL_INPUT;
                restart();
                return TourTypeAction.ENTER_MANUALLY;
            case WAINTING_FOR_TOUR_TYPE_INPUT:
                state = TourTypeState.WAITING_FOR_MANUAL_INPUT;
                return TourTypeAction.ENTER_MANUALLY;
        }
        return TourTypeAction.NONE;
    }

    public TourTypeAction onSpeakingFinished() {
        switch (state) {
            case SAYING_ASKING_FOR_TOUR_TYPE:
                state = TourTypeState.WAINTING_FOR_TOUR_TYPE_INPUT;
                return TourTypeAction.WAIT_FOR_SPEECH_RECOGNITION;
            default:
                return TourTypeAction.NONE;
        }
    }


    /**
     * Text arriving in any other state is dropped and NONE returned.
     */
    public TourTypeAction storeText(String text) {
        switch (state) {
            case WAINTING_FOR_TOUR_TYPE_INPUT:
                this.text = text;
                state = TourTypeState.TEXT_STORED;
                return TourTypeAction.STORE_TEXT;
            default:
                return TourTypeAction.NONE;
        }
    }

    /**
     * Neither changes the state nor stops the timer, so repeated calls keep returning
     * PROCEED_PAYMENT.
     */
    public TourTypeAction proceedPayment() {
        switch (state) {
            case WAITING_FOR_MANUAL_INPUT:
                return TourTypeAction.PROCEED_PAYMENT;
            default:
                return TourTypeAction.NONE;
        }
    }
}
