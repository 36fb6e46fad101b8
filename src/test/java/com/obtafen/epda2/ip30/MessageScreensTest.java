/*
 * Covers the message screens through the two content providers. Two messages are stored with
 * MessageDao before each test, and replies are read back from SendMessageStore's pending rows.
 * Tests open Ip30MessagesActivity, or Ip30MessageActivity with a message ID, click rows and
 * buttons, and check the provider, the started intents, toasts or the text-to-speech shadow. Voice
 * answers go through a real VoiceActivity: recognise takes the intent the caller started, answers
 * its speech recognition request and hands the result back, so both activities' result paths run.
 * The last test queues a dictated free message from SendMessageToTowerActivity.
 */
package com.obtafen.epda2.ip30;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtafen.epda2.PrintingService2;
import com.obtafen.epda2.R;
import com.obtafen.epda2.SendMessageToTowerActivity;
import com.obtafen.epda2.receipt.ReceiptActivity2;
import com.obtafen.ip30.core.JobStatus;
import com.obtafen.ip30.core.MessageDao;
import com.obtafen.ip30.core.SendMessageStore;
import com.obtafen.ip30.core.VoiceActivity;
import com.obtafen.phone.Speech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message list, one message with its replies by button and by voice, its receipt, and a free message to dispatch. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    final Application app = RuntimeEnvironment.getApplication();
    final MessageDao messages = new MessageDao(app, "com.obtafen.epda2.messages");
    final SendMessageStore queue = new SendMessageStore(app, "com.obtafen.epda2.send_messages");

    @Before
    public void twoMessages() {
        Speech.attach(app);
        // Message 1 has an order subject and two text lines, and message 2 has an info subject;
        // both offer the same two replies.
        store("1", "Auftrag", "Abholung Bahnhof\nHauptstr. 5");
        store("2", "Info", "Bitte melden");
    }

    static String item(String name, String content) {
        return "<Item Name=\"" + name + "\">" + content + "</Item>";
    }

    /** A message as the messenger service stores a fetched one. */
    void store(String id, String subject, String text) {
        // Fills the JobStatus fields that the messenger service fills: message holds the ID, label
        // holds the subject, and number holds the whole markup with two possible replies, the
        // first with a background colour. insertReplace is also used later to change message 2 in
        // place.
        JobStatus message = new JobStatus();
        message.message = id;
        message.flags = 1;
        message.state = 2;
        message.lastTime = System.currentTimeMillis();
        message.settings.priority = 120;
        message.settings.enabled = true;
        message.settings.label = subject;
        message.number = item("Message", item("ID", id) + item("FromClientID", "Zentrale") + item("Subject", subject) + item("Text", text)
                + item("PossibleReplies", item("Reply", item("Text", "Auftrag annehmen") + item("BgColor", "#00FF00"))
                + item("Reply", item("Text", "Auftrag ablehnen"))));
        messages.insertReplace(app.getContentResolver(), message);
    }

    Activity open(String id, boolean silent) {
        // Tests that check speech pass false for StartSilent and also set VoiceControl.
        Intent intent = new Intent(app, Ip30MessageActivity.class).putExtra("MessageId", id).putExtra("StartSilent", silent);
        return Robolectric.buildActivity(Ip30MessageActivity.class, intent).setup().get();
    }

    /** Runs the VoiceActivity that the caller started, with the recogniser's answer (null: cancelled), and hands its result back. */
    void recognise(Activity caller, String text) {
        // The caller must have started VoiceActivity for a result; that intent is run in a real
        // VoiceActivity, which must in turn start the platform recognition request.
        Intent voiceIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(VoiceActivity.class.getName(), voiceIntent.getComponent().getClassName());
        Activity voice = Robolectric.buildActivity(VoiceActivity.class, voiceIntent).setup().get();
        Intent recognition = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognition.getAction());
        // A null text returns RESULT_CANCELED with no data; otherwise the text is the single entry
        // of EXTRA_RESULTS.
        shadowOf(voice).receiveResult(recognition, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text == null ? null : new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text))));
        assertTrue(voice.isFinishing());
        // VoiceActivity's own result code and intent are forwarded, so the caller sees what
        // VoiceActivity made of the recognition.
        shadowOf(caller).receiveResult(voiceIntent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
    }

    String queuedText() {
        List<SendMessageStore.MessageRow> pending = queue.getPending();
        // Reads the last pending row, the most recently queued request, or null when nothing is
        // pending.
        return pending.isEmpty() ? null : pending.get(pending.size() - 1).message.number;
    }

    @Test
    public void listShowsNewestFirstOpensAMessageAndDeletesOneAfterAsking() {
        Activity list = Robolectric.buildActivity(Ip30MessagesActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listViewMessages);
        // populateItems creates the adapter's row views, so getChildAt returns them.
        shadowOf(rows).populateItems();
        // Message 2, stored second, is in row 0.
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewId)).getText().toString());
        // The first-line column shows only the first line of the text, followed by "..." because
        // more lines follow.
        assertEquals("Abholung Bahnhof...", ((TextView) rows.getChildAt(1).findViewById(R.id.textViewFirstLine)).getText().toString());

        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Ip30MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("MessageId"));

        rows.getChildAt(0).performLongClick();
        // The second entry of the long-click menu asks for confirmation. Nothing is deleted until
        // the positive button is pressed, as the count of 2 shows.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("2"));
        assertEquals(2, messages.queryAll(null).getCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is seen only after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertNull(messages.findByMessageId("2"));
        assertEquals(1, messages.queryAll(null).getCount());
    }

    @Test
    public void aMessageWithoutTextIsListedAndReadOut() {
        JobStatus message = messages.findByMessageId("2");
        // Message 2 is rewritten without a Text item, so its list row shows an empty first line.
        message.number = item("Message", item("ID", "2") + item("Subject", "Info")
                + item("PossibleReplies", item("Reply", item("Text", "Verstanden"))));
        messages.insertReplace(app.getContentResolver(), message);
        ListView rows = Robolectric.buildActivity(Ip30MessagesActivity.class).setup().get().findViewById(R.id.listViewMessages);
        shadowOf(rows).populateItems();
        assertEquals("", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewFirstLine)).getText().toString());

        ContentValues voice = new ContentValues();
        voice.put("VoiceControl", 1);
        app.getContentResolver().update(Uri.parse("content://com.obtafen.epda2.settings"), voice, null, null);
        open("2", false);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        // Read aloud, a message without text is only its subject followed by a newline.
        assertEquals("Info\n", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
    }

    @Test
    public void messageShowsItsTextAndAButtonQueuesTheReply() {
        Activity screen = open("1", true);
        assertEquals("Abholung Bahnhof\nHauptstr. 5", ((TextView) screen.findViewById(R.id.textViewText)).getText().toString());
        LinearLayout buttons = screen.findViewById(R.id.linearLayoutReplyButtons);
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        // The queued request carries the clicked reply's text and the ID of the message it
        // answers.
        assertTrue(queuedText().contains("<Item Name=\"Text\">Auftrag annehmen</Item>"));
        assertTrue(queuedText().contains("<Item Name=\"ReplyToMessageID\">1</Item>"));
        // While the first reply is still pending, a second click adds no row.
        buttons.getChildAt(1).performClick(); // a reply is pending: no second one
        assertEquals(1, queue.getPending().size());
    }

    @Test
    public void aShownMessageThatIsTrimmedAwayClosesItsScreen() {
        Activity screen = open("1", true);
        // Trimming the store to one message removes message 1, and its open screen finishes once
        // the change has been delivered on the main looper.
        messages.trimTo(1);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedSendShowsTheServersErrorAndDropsTheRow() {
        Activity screen = open("2", true);
        ((LinearLayout) screen.findViewById(R.id.linearLayoutReplyButtons)).getChildAt(1).performClick();
        SendMessageStore.MessageRow row = queue.getPending().get(0);
        ContentValues answer = new ContentValues();
        // Writing processing_type 3 and an error text to the request's row makes the screen toast
        // "Fehler!" with that text and remove the row.
        answer.put("processing_type", 3);
        answer.put("last_error_text", "Auftrag vergeben");
        app.getContentResolver().update(Uri.parse("content://com.obtafen.epda2.send_messages/messages"), answer, "_id=" + row.id, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Fehler!\nAuftrag vergeben", ShadowToast.getTextOfLatestToast());
        assertNull(queue.getByRpcId(row.rpcRequestId));
    }

    @Test
    public void messageIsReadOutAndASpokenReplyIsQueued() {
        ContentValues voice = new ContentValues();
        voice.put("VoiceControl", 1);
        app.getContentResolver().update(Uri.parse("content://com.obtafen.epda2.settings"), voice, null, null);
        // After text-to-speech init, the screen speaks the order's heading and text, then the
        // replies joined as formatReplies does.
        Activity screen = open("1", false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Neuer Auftrag.\nAbholung Bahnhof\nHauptstr. 5", "Auftrag annehmen; oder Auftrag ablehnen?"), shadowOf(tts).getSpokenTextList());
        // "Taxi" matches neither reply, so the screen asks for a repeat and starts VoiceActivity
        // again, which the second recognise call uses.
        recognise(screen, "Taxi");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Antwort unklar. Bitte Wiederholen."));
        // The reply's fixed words inside a longer phrase still match, and the reply is queued.
        recognise(screen, "den Auftrag annehmen");
        assertTrue(queuedText().contains("<Item Name=\"Text\">Auftrag annehmen</Item>"));
    }

    @Test
    public void printSendsTheReceiptToThePrintServiceAndViewShowsIt() {
        Activity screen = open("1", true);
        ((Button) screen.findViewById(R.id.buttonPrintReceipt)).performClick();
        // Printing starts PrintingService2 with the receipt XML in XmlReceipt, one Line element
        // for the subject and for each text line.
        Intent print = shadowOf(app).getNextStartedService();
        assertEquals(PrintingService2.class.getName(), print.getComponent().getClassName());
        String xml = print.getStringExtra("XmlReceipt");
        assertTrue(xml, xml.contains(">Auftrag</Line>") && xml.contains(">Abholung Bahnhof</Line>") && xml.contains(">Hauptstr. 5</Line>"));
        ((Button) screen.findViewById(R.id.buttonViewReceipt)).performClick();
        // Viewing starts ReceiptActivity2 with the same XML the print service got.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReceiptActivity2.class.getName(), view.getComponent().getClassName());
        assertEquals(xml, view.getStringExtra("XmlReceipt"));
    }

    @Test
    public void aDictatedFreeMessageIsQueuedAndAnEmptyOneIsNot() {
        // With DirectVoiceToTower set, the screen starts dictation as soon as it opens, which the
        // first recognise call answers.
        Intent direct = new Intent(app, SendMessageToTowerActivity.class).putExtra("DirectVoiceToTower", true);
        Activity tower = Robolectric.buildActivity(SendMessageToTowerActivity.class, direct).setup().get();
        // A cancelled recognition queues nothing.
        recognise(tower, null);
        assertNull(queuedText());
        // The dictate button starts recognition again. An empty text then gives a toast and leaves
        // the screen open.
        tower.findViewById(R.id.buttonDictate).performClick();
        recognise(tower, "");
        assertFalse(tower.isFinishing());
        assertEquals("Die Nachricht ist leer.", ShadowToast.getTextOfLatestToast());
        assertNull(queuedText());
        tower = Robolectric.buildActivity(SendMessageToTowerActivity.class, direct).setup().get();
        recognise(tower, "Bin in zehn Minuten frei");
        // The queued request is a Message item holding only a Text item, with a newline after each
        // closing tag, and the screen finishes once it is queued.
        assertEquals("<Item Name=\"Message\"><Item Name=\"Text\">Bin in zehn Minuten frei</Item>\n</Item>\n", queuedText());
        assertTrue(tower.isFinishing());
    }
}
