/*
 * Runs a short spoken dialog that asks how card data will be entered and maps the answer to a
 * TransactionData.EntryMode. Each method returns a Result naming the caller's next action, and it
 * acts only in its expected state; otherwise it returns NONE. The order is start (or reset, then
 * askWhatMode), then waitForVoiceMode after each prompt has been spoken, then handleVoiceMode with
 * the recognized text. Three answers that cannot be parsed end in a sorry prompt and manual
 * selection.
 */
package com.obtafen.epda2.flow;

import com.obtafen.epda2.TransactionData;

public class EntryModeDialog {
    enum State {
        UNSET,
        INITIAL,
        SAYING_WHAT_MODE,
        WAITING_FOR_VOICE_MODE_INPUT,
        PROCEED_WITH_PAYMENT,
        SAYING_REPEAT_SELECTION,
        SAY_SORRY_TOO_STUPID,
        ENTER_MANUALLY
    }
    private State state = State.UNSET;
    private TransactionData.EntryMode mode = TransactionData.EntryMode.Unset;
    private int remainingAttempts = 0;

    /**
     * Case-insensitive substring tests, checked in order; "manuel" also matches "manuell". Returns
     * Unset when nothing matches, which handleVoiceMode counts as a failed attempt.
     */
    public static TransactionData.EntryMode parseEntryMode(String entryMode) {
        if (entryMode.toLowerCase().contains("kartenleser") || entryMode.toLowerCase().contains("magnetstreifen")) {
            return TransactionData.EntryMode.MagneticStripe;
        } else if (entryMode.toLowerCase().contains("strichcode") || entryMode.toLowerCase().contains("balkencode")  || entryMode.toLowerCase().contains("streifencode") || entryMode.toLowerCase().contains("barcode")) {
            return TransactionData.EntryMode.BarCode;
        } else if (entryMode.toLowerCase().contains("manuel")) {
            return TransactionData.EntryMode.Manual;
        } else {
            return TransactionData.EntryMode.Unset;
        }
    }

    public enum Result {
        NONE,
        ASK_WHAT_MODE,
        WAIT_FOR_ENTRY_METHOD_SPEECH_RECOGNITION,
        PROCEED_PAYMENT,
        ASK_TO_REPEAT,
        SAY_SORRY,
        CANCEL,
        SELECT_MANUALLY
    };

    public Result start() {
        reset();
        return askWhatMode();
    }

    public TransactionData.EntryMode getMode() {
        return mode;
    }

    public void reset() {
        state = State.INITIAL;
        remainingAttempts = 3;
        mode = TransactionData.EntryMode.Unset;
    }

    public Result askWhatMode() {
        switch (state) {
            case INITIAL:
                state = State.SAYING_WHAT_MODE;
                return Result.ASK_WHAT_MODE;
            default:
                return Result.NONE;
        }
    }

    public Result waitForVoiceMode() {
        switch (state) {
            case SAYING_REPEAT_SELECTION:
            case SAYING_WHAT_MODE: {
                state = State.WAITING_FOR_VOICE_MODE_INPUT;
                return Result.WAIT_FOR_ENTRY_METHOD_SPEECH_RECOGNITION;
            }
            // After the sorry prompt the dialog ends in ENTER_MANUALLY but returns NONE.
            case SAY_SORRY_TOO_STUPID:
                state = State.ENTER_MANUALLY;
                return Result.NONE;
            default:
                return Result.NONE;
        }
    }

    public Result handleVoiceMode(String entryMode) {
        switch (state) {
            case WAITING_FOR_VOICE_MODE_INPUT: {
                mode = parseEntryMode(entryMode);
                // Each recognized answer uses one attempt. Starting from 3, this allows two
                // repeats, and a third answer that cannot be parsed leads to SAY_SORRY.
                remainingAttempts--;
                if (mode != TransactionData.EntryMode.Unset) {
                    state = State.PROCEED_WITH_PAYMENT;
                    return Result.PROCEED_PAYMENT;
                } else if (remainingAttempts > 0) {
                    state = State.SAYING_REPEAT_SELECTION;
                    return Result.ASK_TO_REPEAT;
                } else {
                    state = State.SAY_SORRY_TOO_STUPID;
                    return Result.SAY_SORRY;
                }
            }
            default:
                return Result.NONE;
        }
    }


}
