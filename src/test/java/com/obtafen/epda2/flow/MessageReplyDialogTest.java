/*
 * Tests MessageReplyDialog as a state machine, without Android. A message with possible replies is
 * built in the nested Item markup, start and sayMessage begin the dialog, and each call to
 * nextAfterSaying or handleReply returns the next ReplyResult. The tests check which reply an
 * utterance selects, and that silence or an unclear answer is asked again twice before the third
 * failure gives up.
 */
package com.obtafen.epda2.flow;

import com.obtafen.ip30.core.JobStatus;

import org.junit.Test;

import static com.obtafen.epda2.flow.MessageReplyDialog.ReplyResult.*;
import static org.junit.Assert.assertEquals;

/** The spoken reply: which reply an utterance matches, and the three tries. */
public class MessageReplyDialogTest {

    /**
     * Builds one element of the nested Item markup that a message's number field carries.
     */
    static String item(String name, String content) {
        return "<Item Name=\"" + name + "\">" + content + "</Item>";
    }

    /**
     * Returns a dialog that has said the message and its replies and is now waiting for speech;
     * the two nextAfterSaying results must come in this order.
     */
    MessageReplyDialog waitingFor(String... replies) {
        StringBuilder possible = new StringBuilder();
        for (String reply : replies) possible.append(item("Reply", item("Text", reply)));
        JobStatus message = new JobStatus();
        message.lastTime = System.currentTimeMillis();
        message.settings.priority = 60;
        message.number = item("Message", item("ID", "1") + item("Subject", "Info") + item("Text", "Bitte melden")
                + item("PossibleReplies", possible.toString()));
        MessageReplyDialog dialog = new MessageReplyDialog();
        dialog.start(message);
        dialog.sayMessage();
        assertEquals(SAY_REPLIES, dialog.nextAfterSaying());
        assertEquals(WAIT_FOR_REPLY_SPEECH_RECOGNITION, dialog.nextAfterSaying());
        return dialog;
    }

    String matched(String utterance, String... replies) {
        MessageReplyDialog dialog = waitingFor(replies);
        // Null stands for any result other than SEND_REPLY, so here a non-match and a retry look
        // the same.
        return dialog.handleReply(utterance) == SEND_REPLY ? dialog.getMatchedReply() : null;
    }

    @Test
    public void orderRepliesHaveTheirFixedWordsOthersMatchWholeWords() {
        String[] order = {"Auftrag annehmen", "Auftrag ablehnen"};
        // Order replies match on their fixed words: "nicht annehmen" counts as the refusal, while
        // the longer sentence in the third case gives no match.
        assertEquals("Auftrag annehmen", matched("Den Auftrag annehmen", order));
        assertEquals("Auftrag ablehnen", matched("nicht annehmen", order));
        assertEquals(null, matched("ich will den auftrag annehmen", order));
        assertEquals("Ja", matched("ja bitte", "Ja", "Nein"));
        // "jammer" starts with "ja" but is not the whole word, so it matches nothing.
        assertEquals(null, matched("jammer", "Ja", "Nein"));
        // formatReplies joins the replies with "; ", puts "oder" before the last one and ends with
        // a question mark.
        assertEquals("Ja; Nein; oder Später?", MessageReplyDialog.formatReplies(waitingFor("Ja", "Nein", "Später").message));
    }

    @Test
    public void silenceAndUnclearRepliesAreAskedAgainTwiceThenItGivesUp() {
        MessageReplyDialog dialog = waitingFor("Ja", "Nein");
        // Silence costs one retry, and the dialog then repeats the replies and waits again.
        assertEquals(SAY_NO_REPLY_PLEASE_REPLY, dialog.handleReply(""));
        assertEquals(SAY_REPLIES, dialog.nextAfterSaying());
        assertEquals(WAIT_FOR_REPLY_SPEECH_RECOGNITION, dialog.nextAfterSaying());
        assertEquals(SAY_INVALID_REPLY_PLEASE_REPEAT, dialog.handleReply("vielleicht"));
        // These two calls repeat the replies and wait again, as after the first retry, so the next
        // unclear answer is the third failure.
        dialog.nextAfterSaying();
        dialog.nextAfterSaying();
        assertEquals(SAY_SORRY_TOO_STUPID, dialog.handleReply("vielleicht"));
    }
}
