/*
 * Drives a spoken dialog that asks for a destination, reads it back for a yes/no confirmation and
 * falls back to manual entry. A caller starts it with askForDestination, speaks whatever resource
 * promptResId holds, then reports back through onPromptSpoken, which moves each SAYING state to
 * its matching WAITING state and sets a hint. Recognised speech arrives through onSpeechResult,
 * which picks the next prompt from the current state, the text and a retry budget of 3. All
 * setValue calls require the main thread, so every mutating method must be called there.
 */
package com.obtafen.epda2.destinations;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obtafen.epda2.R;
import com.obtafen.epda2.flow.SpeechUtils;

public final class DestinationViewModel extends ViewModel {

    public static final Companion Companion = new Companion();

    /**
     * SAYING states and the two NOT_RECOGNIZED states wait for onPromptSpoken, and the
     * WAITING_FOR_VOICE states wait for onSpeechResult. UNSET holds only until reset or
     * askForDestination runs.
     */
    public enum DestinationState {
        UNSET,
        INITIAL,
        SAYING_DESTINATION_WITH_CONFIRMATION,
        WAITING_FOR_VOICE_CONFIRMATION_INPUT,
        WAITING_FOR_MANUAL_INPUT,
        FINISHED_SUCCESSFUL,
        SAYING_ASKING_FOR_DESTINATION,
        WAITING_FOR_VOICE_DESTINATION_INPUT,
        SAYING_ENTER_MANUALLY,
        DESTINATION_NOT_RECOGNIZED_PLEASE_REPEAT,
        CONFIRMATION_NOT_RECOGNIZED_PLEASE_REPEAT,
        SAYING_SORRY_TOO_STUPID
    }

    /**
     * In UNSET, both callbacks reach their default branch and change nothing beyond clearing the
     * prompt or hint.
     */
    private final MutableLiveData<DestinationState> state = new MutableLiveData<>(DestinationState.UNSET);
    private final MutableLiveData<Boolean> confirmationVisible = new MutableLiveData<Boolean>(true);

    private String destinationName = "";
    /**
     * -1 marks "no string resource" for both prompt and hint, and isNonNegative(-1) returns false
     * for it.
     */
    private final MutableLiveData<Integer> promptResId = new MutableLiveData<>(-1);
    private final MutableLiveData<Integer> hintResId = new MutableLiveData<>(-1);
    private final MutableLiveData<Boolean> successful = new MutableLiveData<Boolean>(false);

    /**
     * This is returned as the mutable type, so callers can write it directly as well as through
     * hideConfirmation.
     */
    public final MutableLiveData<Boolean> getConfirmationVisible() {
        return confirmationVisible;
    }

    public final LiveData<Boolean> getSuccessful() {
        return successful;
    }

    public final LiveData<DestinationState> getState() {
        return this.state;
    }

    public final LiveData<Integer> getPromptResId() {
        return promptResId;
    }

    public final String getDestinationName() {
        return destinationName;
    }

    // attempts left before falling back to manual input
    private int retryCount = 3;

    public final LiveData<Integer> getHintResId() {
        return hintResId;
    }

    /**
     * Leaves destinationName and confirmationVisible as they were, so a later destination must
     * overwrite the name.
     */
    public final void reset() {
        state.setValue(DestinationState.INITIAL);
        promptResId.setValue(-1);
        hintResId.setValue(-1);
        successful.setValue(false);
        retryCount = 3;
    }

    public final void hideConfirmation() {
        confirmationVisible.setValue(false);
    }

    /**
     * Clearing the hint first keeps a voice hint from showing while the state is already manual.
     */
    public final void enterManualInput() {
        hintResId.setValue(-1);
        state.setValue(DestinationState.WAITING_FOR_MANUAL_INPUT);
    }

    /** Kotlin callers ask the companion's check as a static method. */
    public static boolean isNonNegative(int i) {
        // Delegates to the single Companion instance, returning true for 0 and above.
        return Companion.isNonNegative(i);
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean isNonNegative(int i) {
            return i >= 0;
        }
    }

    /**
     * Because reset runs first, the retry budget and successful flag start fresh each time,
     * including when a "no" answer restarts the dialog.
     */
    public final void askForDestination() {
        reset();
        state.setValue(DestinationState.SAYING_ASKING_FOR_DESTINATION);
        promptResId.setValue(R.string.voice_what_is_your_destination_q);
    }

    public final void onPromptSpoken() {
        // Cleared before the null check, so the prompt is dropped even when there is no state or
        // the state ignores the callback.
        promptResId.setValue(-1);

        DestinationState currentState = state.getValue();
        if (currentState == null) {
            return;
        }

        switch (currentState) {
            case INITIAL:
            case WAITING_FOR_MANUAL_INPUT:
            case WAITING_FOR_VOICE_DESTINATION_INPUT:
                break;

            // The hint reuses the question's string so the waiting screen shows what was just
            // asked.
            case SAYING_ASKING_FOR_DESTINATION:
                state.setValue(DestinationState.WAITING_FOR_VOICE_DESTINATION_INPUT);
                hintResId.setValue(R.string.voice_what_is_your_destination_q);
                break;

            case DESTINATION_NOT_RECOGNIZED_PLEASE_REPEAT:
                state.setValue(DestinationState.WAITING_FOR_VOICE_DESTINATION_INPUT);
                hintResId.setValue(R.string.voice_destination_not_recognized_please_repeat);
                break;

            // A first confirmation question and a repeated one both lead to the same confirmation
            // wait and hint.
            case SAYING_DESTINATION_WITH_CONFIRMATION:
            case CONFIRMATION_NOT_RECOGNIZED_PLEASE_REPEAT:
                state.setValue(DestinationState.WAITING_FOR_VOICE_CONFIRMATION_INPUT);
                hintResId.setValue(R.string.voice_destination_correct_recognized_q);
                break;

            // Both fallback announcements end in manual input once spoken, with no hint set.
            case SAYING_ENTER_MANUALLY:
            case SAYING_SORRY_TOO_STUPID:
                state.setValue(DestinationState.WAITING_FOR_MANUAL_INPUT);
                break;


            default:
                return;
        }
    }

    public final void cancelVoiceInput() {
        hintResId.setValue(-1);
        state.setValue(DestinationState.WAITING_FOR_MANUAL_INPUT);
    }

    public final void onSpeechResult(String text) {
        // The hint belongs to the wait that this result ends, so it is cleared in every state.
        hintResId.setValue(-1);

        DestinationState currentState = state.getValue();

        if (currentState == null) {
            return;
        }

        switch (currentState) {
            case INITIAL:
            case WAITING_FOR_MANUAL_INPUT:
            case SAYING_ENTER_MANUALLY:
                break;

            case SAYING_ASKING_FOR_DESTINATION:
                break;

            // The budget drops before the check, so from 3 the first empty result leaves 2 and
            // asks to repeat, the second leaves 1 and asks again, and the third leaves 0 and gives
            // up.
            case WAITING_FOR_VOICE_DESTINATION_INPUT:
                retryCount--;
                // Text must be non-null here, since its length is read without a check.
                if (text.length() == 0) {
                    if (retryCount > 0) {
                        state.setValue(DestinationState.DESTINATION_NOT_RECOGNIZED_PLEASE_REPEAT);
                        promptResId.setValue(R.string.voice_destination_not_recognized_please_repeat);
                    } else {
                        state.setValue(DestinationState.SAYING_SORRY_TOO_STUPID);
                        promptResId.setValue(R.string.gui_sorry_too_stupid_manuelly);
                    }
                } else {
                    // The name is stored before the prompt is set, because setValue notifies
                    // observers at once and the prompt is a format that may need the name.
                    destinationName = text;
                    getConfirmationVisible().setValue(true);

                    // Restoring 3 gives the confirmation step its own full budget, separate from
                    // the destination attempts.
                    retryCount = 3;
                    state.setValue(DestinationState.SAYING_DESTINATION_WITH_CONFIRMATION);
                    promptResId.setValue(R.string.voice_destination_x_confirmation_q_format);
                }
                break;

            case WAITING_FOR_VOICE_CONFIRMATION_INPUT:
                if (SpeechUtils.isYes(text)) {
                    state.setValue(DestinationState.FINISHED_SUCCESSFUL);
                    successful.setValue(true);
                } else if (SpeechUtils.isNo(text)) {
                    // A "no" restarts from the destination question rather than counting as a
                    // failed attempt.
                    askForDestination();
                } else {
                    // The same counter counts unclear answers, so from 3 the third unclear answer
                    // switches to manual input.
                    retryCount--;
                    if (retryCount > 0) {
                        state.setValue(DestinationState.CONFIRMATION_NOT_RECOGNIZED_PLEASE_REPEAT);
                        promptResId.setValue(R.string.voice_answer_not_recognized_please_repeat);
                    } else {
                        state.setValue(DestinationState.SAYING_SORRY_TOO_STUPID);
                        promptResId.setValue(R.string.gui_sorry_too_stupid_manuelly);
                    }
                }
                break;

            case FINISHED_SUCCESSFUL:
                break;

            case SAYING_DESTINATION_WITH_CONFIRMATION:
                break;

            default:
                break;
        }
    }
}
