/*
 * Reads an incoming job message aloud, offers its reply options and matches the driver's spoken
 * answer to one of them. start parses the message from the session, and sayMessage builds
 * displayText. nextAfterSaying is called after each spoken output and picks the next step.
 * handleReply checks recognized speech against the reply patterns, and onReplySuccess or
 * onReplyFailed report how sending went. Each call returns a ReplyResult naming the caller's next
 * action, and texts to speak or show are left in the public fields displayText, replyOptionsText
 * and replyText.
 */
package com.obtafen.epda2.flow;

import app.auth.rpc.Element.Node;
import app.auth.rpc.RpcXml;
import com.obtafen.epda2.TimeCounter;
import com.obtafen.ip30.core.JobStatus;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MessageReplyDialog extends TimeCounter {

    private JobStatus session;

    /**
     * Last utterance passed to matchReply.
     */
    private String messageText;
    /**
     * Text of the last matched reply option; the caller reads it through getMatchedReply after
     * SEND_REPLY.
     */
    private String matchedReply;

    enum ReplyState {
        UNSET,
        INITIAL,
        SAYING_MESSAGE,
        SAYING_POSSIBLE_REPLIES,
        WAITING_FOR_REPLY,
        PROCESS_REPLY,
        SAYING_NO_REPLY_PLEASE_REPLY,
        SAYING_INVALID_REPLY_PLEASE_REPEAT,
        SAYING_SORRY_TOO_STUPID,
        SAYING_MESSAGE_SUCCESSFULLY_REPLIED,
        SAYING_REPLY_FAILED,

        STOPPED
    }
    private ReplyState state = ReplyState.UNSET;
    /**
     * Answers allowed while in WAITING_FOR_REPLY; start resets it to 3.
     */
    private int remainingAttempts = 3;

    public enum ReplyResult {
        NONE,
        INITIALIZED,
        SAY_MESSAGE_TEXT, // message subject, lines of text
        SAY_REPLIES, // reply options
        WAIT_FOR_REPLY_SPEECH_RECOGNITION, // wait until the driver has provided his response by means of speech
        SEND_REPLY, // send the matched reply
        ENTER_MANUALLY,
        SAY_INVALID_REPLY_PLEASE_REPEAT, // announce that the reply was not recognized and ask to try again
        SAY_NO_REPLY_PLEASE_REPLY, // announce that the reply was not given and ask to try again
        SAY_SORRY_TOO_STUPID, // announce that the reply was not recognized after the driver has repeatedly failed
        SAY_MESSAGE_SUCCESSFULLY_REPLIED,
        SAY_REPLY_FAILED,
        CANCEL
    }

    RpcXml addressDialog = new RpcXml();

    Node message = null;

    public String displayText, replyText, replyOptionsText;

    /**
     * Builds the regexes used with String.matches, which must match the whole lowercased
     * utterance. The two fixed replies accept only the listed phrases, e.g. "den auftrag annehmen"
     * or "annehmen" but not "bitte annehmen". Any other reply is quoted literally and wrapped in
     * .* so it may appear anywhere, with lookarounds that require its ends to sit at a word
     * boundary or a non-word character.
     */
    public static String[] replyPatterns(String reply) {
        switch(reply.toLowerCase()) {
            case "auftrag annehmen":
                return new String[] { "(den )?auftrag annehmen", "annehmen" };
            case "auftrag ablehnen":
                return new String[] { "(den )?auftrag ablehnen", "ablehnen", "nicht annehmen", "(den )?auftrag nicht annehmen" };
            default:
                return new String[] { ".*(?=\\b\\w|\\W)" + Pattern.quote(reply.toLowerCase()) + "(?<=\\w\\b|\\W).*" };
        }
    }

    /**
     * Returns an empty array when the message has no PossibleReplies node or no Reply children;
     * otherwise the replies keep their order in the document.
     */
    static String[] getReplyTexts(Node message) {
        ArrayList<String> replies = new ArrayList<String>();
        Node possibleReplies = message.getChild("PossibleReplies");
        if (possibleReplies != null) {
            ArrayList<Node> texts = possibleReplies.getChildren("Reply");
            if (texts != null) {
                for (Node n: texts) {
                    replies.add(n.getValue("Text"));
                }
            }
        }
        return replies.toArray(new String[0]);
    }

    /**
     * Joins the options for speech. Ja, Nein and Später give "Ja; Nein; oder Später?", a single
     * option gives "Ja?", and no options give an empty string, which nextAfterSaying uses to skip
     * the options prompt.
     */
    public static String formatReplies(Node message) {
        String[] replies = getReplyTexts(message);
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< replies.length; i++) {
            if (i>0) sb.append(i<replies.length-1?"; " :"; oder ");
            sb.append(replies[i]);
        }
        if (sb.length()>0) sb.append("?");
        return sb.toString();
    }

    public static boolean hasNoReplies(Node message) {
        // A null message returns false here.
        return message != null && getReplyTexts(message).length == 0;
    }

    /**
     * Reports a fixed 30000 as the current time to the inherited TimeCounter.
     */
    @Override
    protected long now() {
        return 30000L;
    }

    public ReplyResult cancel() {
        state = ReplyState.STOPPED;
        stop();
        return ReplyResult.CANCEL;
    }

    public String getMatchedReply() {
        return matchedReply;
    }

    /**
     * Resets the attempts and calls stop on the inherited counter. If message ends up null,
     * sayMessage stops the dialog.
     */
    public ReplyResult start(JobStatus session) {
        state = ReplyState.INITIAL;
        this.session = session;
        message = addressDialog.parseItem(session.number);
        remainingAttempts = 3;
        stop();
        return ReplyResult.INITIALIZED;
    }

    /**
     * Accepted in any active state; only UNSET and STOPPED ignore it.
     */
    public ReplyResult onReplySuccess(String reply) {
        switch (state) {
            case UNSET:
            case STOPPED:
                return ReplyResult.NONE;
            default:
                state = ReplyState.SAYING_MESSAGE_SUCCESSFULLY_REPLIED;
                return ReplyResult.SAY_MESSAGE_SUCCESSFULLY_REPLIED;
        }
    }

    public ReplyResult sayMessage() {
        switch (state) {
            case INITIAL:
                // displayText takes one of three forms. With no reply options it holds the subject
                // and full text. When session.needsRdpReply is false it holds a header plus the
                // first two text lines. Otherwise it holds a header plus the address the session
                // parses.
                if (message != null) {
                    if (hasNoReplies(message)) {
                        // no reply options
                        displayText = "Neue Nachricht.\n" + message.getValue("Subject") + "\n" + message.getValue("Text");
                    } else if (!session.needsRdpReply(message)) {
                        String theSubject = message.getValue("Subject");
                        if (theSubject.toLowerCase().contains("auftrag")) {
                            displayText = "Neuer Auftrag.";
                        } else {
                            displayText = theSubject;
                        }
                        // Splits on LF or CRLF. A subject without "auftrag" and the text "A\nB\nC"
                        // give the subject, then A, then B, each on its own line.
                        String[] lines = message.getValueOrDefault("Text", "").split("\\r?\\n");
                        displayText += "\n";
                        for (int i = 0; i < Math.min(lines.length, 2); i++) {
                            // The first two lines, one a line.
                            displayText += (i > 0 ? "\n" : "") + lines[i];
                        }
                    } else {
                        String theSubject = message.getValue("Subject");
                        if (theSubject.toLowerCase().contains("auftrag")) {
                            displayText = "Neuer versteckte Auftrag.";
                        } else {
                            displayText = theSubject;
                        }
                        String address = session.parseAddressText(message);
                        if (address != null) {
                            displayText += "\n" + address;
                        }
                    }
                    state = ReplyState.SAYING_MESSAGE;
                    return ReplyResult.SAY_MESSAGE_TEXT;
                } else {
                    state = ReplyState.STOPPED;
                    return ReplyResult.NONE;
                }
            default:
                return ReplyResult.NONE;
        }
    }

    /**
     * Options are tried in order, and within each option each pattern in turn. The first match
     * sets matchedReply, and later options are not tried.
     */
    boolean matchReply(String messageText) {
        this.messageText = messageText;
        for (String reply: getReplyTexts(message)) {
            for (String pattern: replyPatterns(reply)) {
                if (this.messageText.toLowerCase().matches(pattern)) {
                    matchedReply = reply;
                    return true;
                }
            }
        }
        return false;
    }

    public ReplyResult onReplyFailed(String reply) {
        // Stored before the state check, so it is set even when the call is ignored.
        replyText = reply;
        switch (state) {
            case UNSET:
            case STOPPED:
                return ReplyResult.NONE;
            default:
                state = ReplyState.SAYING_REPLY_FAILED;
                return ReplyResult.SAY_REPLY_FAILED;
        }
    }

    public ReplyResult nextAfterSaying() {
        switch (state) {
            case SAYING_MESSAGE:
                 String reply = session.pendingAnswer;
                // Options are offered only when no answer is pending, the session still has time
                // left and formatting yields text. The assignment inside the condition fills
                // replyOptionsText; because of short-circuiting, it stays unchanged when an
                // earlier test fails.
                if (reply.length()==0 && session.getRemainingMillis() > 0  && (replyOptionsText = formatReplies(message)).length() > 0) {
                    state = ReplyState.SAYING_POSSIBLE_REPLIES;
                    return ReplyResult.SAY_REPLIES;
                } else {
                    state = ReplyState.STOPPED;
                    return ReplyResult.NONE;
                }
            case SAYING_POSSIBLE_REPLIES:
                state = ReplyState.WAITING_FOR_REPLY;
                return ReplyResult.WAIT_FOR_REPLY_SPEECH_RECOGNITION;
            // Both re-prompts go back to repeating the options already stored in replyOptionsText,
            // and then to waiting again.
            case SAYING_NO_REPLY_PLEASE_REPLY:
            case SAYING_INVALID_REPLY_PLEASE_REPEAT:
                state = ReplyState.SAYING_POSSIBLE_REPLIES;
                return ReplyResult.SAY_REPLIES;
            case SAYING_REPLY_FAILED:
                state = ReplyState.STOPPED;
                return ReplyResult.NONE;
            case SAYING_MESSAGE_SUCCESSFULLY_REPLIED:
                state = ReplyState.STOPPED;
                return ReplyResult.NONE;
            case WAITING_FOR_REPLY:
            case PROCESS_REPLY:
            default:
                return ReplyResult.NONE;
        }
    }

    public ReplyResult handleReply(String reply) {
        switch (state) {
            case WAITING_FOR_REPLY: {
                // Every answer, empty or not, uses one attempt. Starting from 3, the third answer
                // that matches nothing leads to SAY_SORRY_TOO_STUPID instead of a re-prompt.
                remainingAttempts--;
                if (reply == null || reply.length()==0 || !matchReply(reply)) {
                    if (remainingAttempts > 0) {
                        // A missing or empty answer gets a different prompt from an answer that
                        // matched no option.
                        if (reply == null || reply.length()==0) {
                            state = ReplyState.SAYING_NO_REPLY_PLEASE_REPLY;
                            return ReplyResult.SAY_NO_REPLY_PLEASE_REPLY;
                        } else {
                            state = ReplyState.SAYING_INVALID_REPLY_PLEASE_REPEAT;
                            return ReplyResult.SAY_INVALID_REPLY_PLEASE_REPEAT;
                        }
                    } else {
                        state = ReplyState.SAYING_SORRY_TOO_STUPID;
                        return ReplyResult.SAY_SORRY_TOO_STUPID;
                    }
                } else {
                    state = ReplyState.PROCESS_REPLY;
                    return ReplyResult.SEND_REPLY;
                }
            }
            default:
                return ReplyResult.NONE;
        }
    }

}
