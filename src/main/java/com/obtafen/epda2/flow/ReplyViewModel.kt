/*
 * Runs a spoken reply flow for one JobStatus message as a state machine exposed through the state
 * and text LiveData. start stores the message, parses its number field and moves to INITIAL.
 * buildSaying then builds the German announcement and moves to SAYING_MESSAGE, and each advance
 * call steps on to the reply list, to waiting, or to STOPPED. onReplySent and onReplyFailed jump
 * to an outcome announcement, which the next advance ends.
 */
package com.obtafen.epda2.flow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.auth.rpc.Element
import app.auth.rpc.RpcXml
import com.obtafen.ip30.core.JobStatus
import java.util.Locale

class ReplyViewModel : ViewModel() {
    enum class ReplyState {
        UNSET, INITIAL, SAYING_MESSAGE,
        SAYING_POSSIBLE_REPLIES, WAITING_FOR_REPLY,
        SAYING_MESSAGE_SUCCESSFULLY_REPLIED, SAYING_REPLY_FAILED,
        STOPPED,
    }

    private val _state: MutableLiveData<ReplyState> = MutableLiveData(ReplyState.UNSET)
    val state: LiveData<ReplyState>
        get() = _state
    private val _text: MutableLiveData<String> = MutableLiveData("")
    val text: LiveData<String>
        get() = _text
    /**
     * Both are set only by start, so before that advance and buildSaying return without changing
     * state.
     */
    private var message: JobStatus? = null
    private var parsedMessage: Element.Node? = null
    fun start(msg: JobStatus) {
        message = msg
        parsedMessage = RpcXml().parseItem(msg.number)
        _state.value = ReplyState.INITIAL
    }
    /**
     * Acts only in INITIAL with a parsed message; in every other case it returns and leaves state
     * and text unchanged.
     */
    fun buildSaying() {
        val s = when (_state.value) {
            ReplyState.INITIAL -> {
                parsedMessage?.let {
                    // Without replies, the subject and the full text are read out after a fixed
                    // heading.
                    val initialpart = if (MessageReplyDialog.hasNoReplies(it)) {
                        """
                        Neue Nachricht.
                        ${it.getValue("Subject")}
                        ${it.getValue("Text")}
                        """.trimIndent()
                    }
                    else {
                        // start sets message together with parsedMessage, so it is non-null here.
                        message!!.let { message ->
                            val hidden = message.needsRdpReply(it)
                            if (hidden) {
                                var res = it.getValue("Subject")
                                // A subject containing "auftrag" in any letter case is replaced by
                                // a fixed phrase, and the address text, when present, follows on
                                // its own line; e.g. subject "Auftrag 7" gives "Neuer versteckte
                                // Auftrag." then a newline and the address.
                                if (res.lowercase(Locale.GERMAN).contains("auftrag")) res =
                                    "Neuer versteckte Auftrag."
                                message.parseAddressText(it)?.let { addressText ->
                                    res += """

                                $addressText
                                """.trimIndent()
                                }
                                res
                            }
                            else {
                                var initialBuilding = it.getValue("Subject")
                                if (initialBuilding.lowercase(Locale.GERMAN).contains("auftrag")) initialBuilding =
                                    "Neuer Auftrag."
                                // trimIndent drops the leading and trailing blank lines and leaves
                                // the subject plus one newline; e.g. subject "Auftrag 7" and text
                                // "a\r\nb\nc" give "Neuer Auftrag.\na\nb".
                                initialBuilding = """
                            $initialBuilding

                            """.trimIndent()
                                // at most the first two lines of the message text
                                initialBuilding += it.getValueOrDefault("Text", "").split("\\r?\\n".toRegex())
                                    .take(2).joinToString("\n")
                                initialBuilding
                            }
                        }
                    }
                    initialpart
                }
                    ?: return
            }
            else -> return
        }
        _state.value = ReplyState.SAYING_MESSAGE
        _text.value = s
    }
    fun onReplyFailed(error: String) {
        // Results that arrive before start or after the flow has stopped are ignored.
        if (_state.value == ReplyState.UNSET || _state.value == ReplyState.STOPPED) return
        _state.value = ReplyState.SAYING_REPLY_FAILED
        _text.value = "Fehler beim Versenden der Antwort.\n${error}"
    }
    fun onReplySent() {
        if (_state.value == ReplyState.UNSET || _state.value == ReplyState.STOPPED) return
        _state.value = ReplyState.SAYING_MESSAGE_SUCCESSFULLY_REPLIED
        _text.value = "Antwort erfolgreich übermittelt."
    }

    fun advance() {
        // Text is cleared first, so every state reached here except SAYING_POSSIBLE_REPLIES leaves
        // it empty.
        _text.value = ""

        val message = message ?: return
        when (_state.value ?: return) {
            ReplyState.SAYING_MESSAGE -> {
                // A non-empty pendingAnswer or no time left ends the flow without offering
                // replies.
                if (!message.pendingAnswer.isEmpty() || message.getRemainingMillis() <= 0) {
                    _state.value = ReplyState.STOPPED
                    return
                }
                val possible = MessageReplyDialog.formatReplies(parsedMessage)
                if (possible.isNotEmpty()) {
                    _state.value = ReplyState.SAYING_POSSIBLE_REPLIES
                    _text.value = "$possible\nAntworten Sie manuell."
                }
                else
                    _state.value = ReplyState.STOPPED
            }
            // Waiting starts only with a further advance after the reply list was read, and
            // outcome announcements end the flow on the next advance.
            ReplyState.SAYING_POSSIBLE_REPLIES -> _state.value = ReplyState.WAITING_FOR_REPLY
            ReplyState.SAYING_MESSAGE_SUCCESSFULLY_REPLIED,
            ReplyState.SAYING_REPLY_FAILED -> _state.value = ReplyState.STOPPED
            else -> return
        }
    }
}
