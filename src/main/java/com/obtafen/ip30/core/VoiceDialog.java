/*
 * Declares, as a CountdownTimer subclass, the states of a reply dialog for a job message. The
 * states cover saying the message text and the possible replies, waiting for speech recognition,
 * and sending the reply or switching to manual entry. They also cover the prompts for an invalid,
 * missing or failed reply, success, and cancelling.
 */
package com.obtafen.ip30.core;

public class VoiceDialog extends CountdownTimer {

	enum DialogState {
		NONE,
		INITIALIZED,
		SAY_MESSAGE_TEXT,
		SAY_REPLIES,
		WAIT_FOR_REPLY_SPEECH_RECOGNITION,
		SEND_REPLY,
		ENTER_MANUALLY,
		SAY_INVALID_REPLY_PLEASE_REPEAT,
		SAY_NO_REPLY_PLEASE_REPLY,
		SAY_SORRY_TOO_STUPID,
		SAY_MESSAGE_SUCCESSFULLY_REPLIED,
		SAY_REPLY_FAILED,
		CANCEL,
	};

	@Override
	protected long getTotalTime() {
		throw new AbstractMethodError();
	}

	DialogState getStateForReply(String arg0) {
		throw null;
	}

	DialogState getStateAfterStatus(JobStatus lastAssignedOrder) {
		throw null;
	}

	DialogState getInitialState() {
		throw null;
	}

	DialogState getStateForSpeech(String string) {
		throw null;
	}

	DialogState getSayReplyState() {
		throw null;
	}

	DialogState getStateForError(String alert) {
		throw null;
	}

}
