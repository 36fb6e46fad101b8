/*
 * Drives a spoken dialog that asks the driver for either a destination address or a payment type,
 * and tells the caller what to do next. Each public method checks the current State, moves to a
 * new one and returns a Result naming the caller's next action, such as speaking a prompt or
 * starting recognition. A call made in a state it does not handle returns NONE and changes
 * nothing. The usual order is initialize, then askAddressOrPaymentType, then advanceAfterSaying
 * once the prompt has been spoken, then handleSpeech with the recognized text, then
 * advanceAfterSaying again after each further prompt. Recognized text is sorted by keyword into
 * navigation, shift end or a payment kind; anything else leads to an address confirmation, limited
 * by a shared attempt counter.
 */
package com.obtafen.epda2.flow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressPaymentDialog {
    enum State {
        UNSET,
        INITIAL,

        SAYING_ADDRESS_OR_PAYMENT_TYPE,
        WAITING_FOR_VOICE_INPUT,
        SAYING_CASH_PAYMENT,
        SAYING_CARD_PAYMENT,
        SAYING_FOREIGN_DEVICE_PAYMENT,

        PROCEED_WITH_NAVIGATION,
        PROCEED_WITH_SHIFT_END,
        PROCEED_WITH_CASH_PAYMENT,
        PROCEED_WITH_CARD_PAYMENT,
        PROCEED_WITH_FOREIGN_DEVICE_PAYMENT,

        SAYING_WAS_IT_AN_ADDRESS,
        WAITING_FOR_VOCIE_ADDRESS_CONFIRMATION_INPUT,

        SAYING_PLEASE_REPEAT,
        SAYING_SORRY_TOO_STUPID,

        ENTER_MANUALLY
    }
    private State state = State.UNSET;
    /**
     * Counts the prompts left for the address/payment question. initialize sets it to 3, and it
     * goes down each time that prompt has been spoken, so it is 0 after the third.
     */
    private int remainingAttempts = 0;

    /**
     * Case-insensitive substring test, so the keyword may appear anywhere in the utterance.
     */
    private static boolean containsNavigationKeyword(String text) {
        return text.toLowerCase().contains("fahrziel") || text.toLowerCase().contains("navigiere") || text.toLowerCase().contains("navigation");
    }

    /**
     * Raw text of the last utterance passed to handleSpeech in WAITING_FOR_VOICE_INPUT;
     * confirmation answers do not overwrite it.
     */
    private String lastSpokenText = "";

    enum PaymentKind {
        NOT_RECOGNIZED,
        CASH,
        CARD,
        FOREIGN_DEVICE,
        UNRECOGNIZED_WITH_EURO
    }

    /**
     * Keywords are tested in this order and the first hit wins, so text with both a cash and a
     * card keyword counts as cash. A mention of euro or the euro sign without a known keyword is
     * reported as its own kind.
     */
    private static PaymentKind classifyPayment(String text) {
        if (text.toLowerCase().contains("cash") || text.toLowerCase().contains("bar")) {
            return PaymentKind.CASH;
        } else if (text.toLowerCase().contains("karte")) {
            return PaymentKind.CARD;
        } else if (text.toLowerCase().contains("fremd")) {
            return PaymentKind.FOREIGN_DEVICE;
        } else if (text.toLowerCase().contains("euro") || text.toLowerCase().contains("€")) {
            return PaymentKind.UNRECOGNIZED_WITH_EURO;
        } else {
            return PaymentKind.NOT_RECOGNIZED;
        }
    }

    /**
     * Returns true on the first match. The optional single character lets "schichtende",
     * "schicht-ende" and "schicht ende" all match after lowercasing.
     */
    private static boolean isShiftEnd(String text) {
        Pattern p = Pattern.compile("schicht.?ende|tagesabschluss|schicht.?abschluss");
        Matcher m = p.matcher(text.toLowerCase());
        while (m.find()) {
            return true;
        }
        return false;
    }

    public enum Result {
        NONE,
        INITIALIZED,
        ASK_FOR_ADDRESS_OR_PAYMENT_TYPE,
        WAIT_FOR_SPEECH_RECOGNITION,
        PROCEED_NAVIGATION,

        SAY_PAYMENT_CARD,
        SAY_PAYMENT_CASH,
        SAY_PAYMENT_FOREIGN_DEVICE,
        PROCEED_PAYMENT_CARD,
        PROCEED_PAYMENT_CASH,
        PROCEED_PAYMENT_FOREIGN_DEVICE,

        PROCEED_SHIFT_END,
        SAY_WAS_IT_AN_ADDRESS,
        WAIT_FOR_ADDRESS_RECOGNITION_CONFIRMATION,

        ASK_TO_REPEAT,
        SAY_SORRY,

        CANCEL,
        ENTER_MANUALLY
    };

    public Result enterManually() {
        state = State.ENTER_MANUALLY;
        return Result.ENTER_MANUALLY;
    }

    public String getLastSpokenText() {
        return lastSpokenText;
    }

    /**
     * Must run before askAddressOrPaymentType, which only acts in INITIAL; it also restores three
     * attempts.
     */
    public Result initialize() {
        state = State.INITIAL;
        remainingAttempts = 3;
        return Result.INITIALIZED;
    }

    /**
     * True both while a prompt is being spoken and while recognition is awaited, that is, whenever
     * a further callback from the caller is expected. False in INITIAL, UNSET, ENTER_MANUALLY and
     * the PROCEED states.
     */
    public boolean isWaitingForInput() {
        switch (state) {
            case SAYING_ADDRESS_OR_PAYMENT_TYPE:
            case SAYING_CASH_PAYMENT:
            case SAYING_CARD_PAYMENT:
            case SAYING_FOREIGN_DEVICE_PAYMENT:
            case SAYING_WAS_IT_AN_ADDRESS:
            case SAYING_PLEASE_REPEAT:
            case SAYING_SORRY_TOO_STUPID:
            case WAITING_FOR_VOICE_INPUT:
            case WAITING_FOR_VOCIE_ADDRESS_CONFIRMATION_INPUT:
                return true;
            default:
                return false;
        }
    }

    public Result askAddressOrPaymentType() {
        switch (state) {
            case INITIAL:
                state = State.SAYING_ADDRESS_OR_PAYMENT_TYPE;
                return Result.ASK_FOR_ADDRESS_OR_PAYMENT_TYPE;
            default:
                return Result.NONE;
        }
    }

    /**
     * Called once speech output has finished; the current state tells which prompt was spoken and
     * so which step follows.
     */
    public Result advanceAfterSaying() {
        switch (state) {
            case SAYING_ADDRESS_OR_PAYMENT_TYPE:
                // Only this prompt uses up an attempt; the repeat and confirmation prompts do not.
                remainingAttempts--;
                state = State.WAITING_FOR_VOICE_INPUT;
                return Result.WAIT_FOR_SPEECH_RECOGNITION;
            case SAYING_CASH_PAYMENT:
                state = State.PROCEED_WITH_CASH_PAYMENT;
                return Result.PROCEED_PAYMENT_CASH;
            case SAYING_CARD_PAYMENT:
                state = State.PROCEED_WITH_CARD_PAYMENT;
                return Result.PROCEED_PAYMENT_CARD;
            case SAYING_FOREIGN_DEVICE_PAYMENT:
                state = State.PROCEED_WITH_FOREIGN_DEVICE_PAYMENT;
                return Result.PROCEED_PAYMENT_FOREIGN_DEVICE;
            case SAYING_WAS_IT_AN_ADDRESS:
                state = State.WAITING_FOR_VOCIE_ADDRESS_CONFIRMATION_INPUT;
                return Result.WAIT_FOR_ADDRESS_RECOGNITION_CONFIRMATION;
            // Goes back to INITIAL, so the caller must call askAddressOrPaymentType again to speak
            // the prompt; the attempts left are kept.
            case SAYING_PLEASE_REPEAT:
                state = State.INITIAL;
                return Result.INITIALIZED;
            case SAYING_SORRY_TOO_STUPID:
                state = State.ENTER_MANUALLY;
                return Result.ENTER_MANUALLY;
            default:
                return Result.NONE;
        }
    }

    /**
     * Navigation keywords are checked before shift-end phrases, and both before payment keywords,
     * so "Navigation zum Schichtende" proceeds to navigation.
     */
    public Result handleSpeech(String text) {
        switch (state) {
            case WAITING_FOR_VOICE_INPUT: {
                lastSpokenText = text;
                if (containsNavigationKeyword(text)) {
                    state = State.PROCEED_WITH_NAVIGATION;
                    return Result.PROCEED_NAVIGATION;
                } else if (isShiftEnd(text)) {
                    state = State.PROCEED_WITH_SHIFT_END;
                    return Result.PROCEED_SHIFT_END;
                } else {
                    switch (classifyPayment(text)) {
                        case CASH:
                            state = State.SAYING_CASH_PAYMENT;
                            return Result.SAY_PAYMENT_CASH;
                        case CARD:
                            state = State.SAYING_CARD_PAYMENT;
                            return Result.SAY_PAYMENT_CARD;
                        case FOREIGN_DEVICE:
                            state = State.SAYING_FOREIGN_DEVICE_PAYMENT;
                            return Result.SAY_PAYMENT_FOREIGN_DEVICE;
                        // An amount in euro with no recognized payment method is treated as cash.
                        case UNRECOGNIZED_WITH_EURO:
                            state = State.SAYING_CASH_PAYMENT;
                            return Result.SAY_PAYMENT_CASH;
                        // Nothing was recognized, so the text is taken as a possible address and
                        // the driver is asked to confirm it.
                        default:
                            state = State.SAYING_WAS_IT_AN_ADDRESS;
                            return Result.SAY_WAS_IT_AN_ADDRESS;
                    }
                }
            }
            case WAITING_FOR_VOCIE_ADDRESS_CONFIRMATION_INPUT: {
                // Confirmation needs an exact yes phrase; any other answer, including a no, counts
                // as a failure. With 3 initial attempts, the third spoken question leaves 0, so a
                // failed confirmation after it ends with the sorry prompt instead of a repeat.
                if (SpeechUtils.isYes(text)) {
                    state = State.PROCEED_WITH_NAVIGATION;
                    return Result.PROCEED_NAVIGATION;
                } else if (remainingAttempts > 0) {
                    state = State.SAYING_PLEASE_REPEAT;
                    return Result.ASK_TO_REPEAT;
                } else {
                    state = State.SAYING_SORRY_TOO_STUPID;
                    return Result.SAY_SORRY;
                }
            }
            default:
                return Result.NONE;
        }
    }

    /**
     * In either waiting state this falls back to manual entry at once, however many attempts
     * remain.
     */
    public Result retryWaiting() {
        switch (state) {
            case WAITING_FOR_VOICE_INPUT:
            case WAITING_FOR_VOCIE_ADDRESS_CONFIRMATION_INPUT:
                return enterManually();
            default:
                return Result.NONE;
        }
    }



}
