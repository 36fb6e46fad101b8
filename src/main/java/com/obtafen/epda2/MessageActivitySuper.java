/*
 * Shows one stored message, chosen by the "MessageId" intent extra, and lets the user answer it
 * with reply buttons or by voice before queuing the answer for sending. onCreate loads settings
 * and sounds, wires the buttons, starts text-to-speech, calls populateMessage and registers two
 * content observers. The message observer repopulates the view on each change, and the send
 * observer passes the queued request's progress to handleSendResult. When speech finishes,
 * voiceHandler advances the voice dialog, and speakPrompt turns each dialog step into speech, a
 * recognition request or a sent reply. Subclasses supply printReceipt, viewReceipt and
 * confirmOrder.
 */
package com.obtafen.epda2;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.auth.rpc.RpcXml;
import app.auth.rpc.Element.Node;

import com.obtafen.epda2.flow.MessageReplyDialog;
import com.obtafen.epda2.flow.ReplyViewModel;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.ip30.core.JobStatus;
import com.obtafen.ip30.core.MessageCp;
import com.obtafen.ip30.core.MessageDao;
import com.obtafen.ip30.core.SendMessageCp;
import com.obtafen.ip30.core.SendMessageStore;
import com.obtafen.ip30.core.VoiceActivity;
import com.obtafen.util.DataUtils;
import com.obtafen.util.TaskScheduler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract base class that implements order display and reply with optional
 * voice recognition. Subclasses take care of printing and viewing the receipt
 * and of confirming the order with its navigation address.
 *
 */
abstract public class MessageActivitySuper extends AppCompatActivity implements Observer
{
	/**
	 * Created only when settings.voiceControl is set, so every use checks it for null.
	 */
	TextToSpeech tts;
	private Debug debug = Debug.getInstance();
	/**
	 * Identifies what message to display. Set by intent in onCreate().
	 */
	String messageId = "";
	/**
	 * Parsed instance of received message.
	 */
	JobStatus message = null;
	/**
	 * XML data of the message payload.
	 */
	Node parsedMessage = null;

	/**
	 * Recreation of the received message, displayed on the electronic till
	 * receipt.
	 */
	Node receiptDoc = null;
	/**
	 * Timeout reference, is recreated on every message populate. One second
	 * timer that updates the timeout progress bar.
	 */
	TaskScheduler timer = null;
	/**
	 * Handler of the GUI thread, used by the content observers.
	 */
	private Handler handler = new Handler();
	/**
	 * Identifies the send request being processed. Set after the reply has
	 * been queued for sending.
	 */
	String pendingSendId = null;
	/**
	 * Shown while the reply is being transmitted.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * One reply option; hasBackground becomes true only when BgColor parses to a nonzero color.
	 */
	static class ReplyInfo {
		public String text = "";
		int backgroundColor = 0;
		boolean hasBackground = false;
	}

	/**
	 * Rebuilt by parseReplies on each populate and read by highlightSelectedReply.
	 */
	ArrayList<ReplyInfo> replies = new ArrayList<ReplyInfo>();


	/**
	 * Vibrates as feedback on reply button presses.
	 */
	Vibrator vibrator = null;
	/**
	 * Both observers are registered in onCreate and unregistered in onDestroy.
	 */
	MessageChangeObserver messageObserver = null;
	SendMessageObserver sendObserver = null;
	SoundPool soundPool = null;
	/**
	 * Sound ids come from SoundPool.load; playNotificationSound uses notificationSoundId only when
	 * it is above 0 and otherwise plays the default notification ringtone.
	 */
	int beepSoundId = 0;
	int notificationSoundId = 0;
	/**
	 * Loaded in onCreate before InitTextToSpeech and speak read voiceControl from it, so neither
	 * may run earlier.
	 */
	Settings.Data settings = null;
	Ringtone ringtone = null;

	/**
	 * speechPrompts drives the voice dialog when VoiceActivity reports voice input; otherwise
	 * speechController is advanced, and onCreate speaks its text changes.
	 */
	MessageReplyDialog speechPrompts = new MessageReplyDialog();
	ReplyViewModel speechController = new ReplyViewModel();

	/**
	 * Read from the "StartSilent" extra; when true, onCreate does not start the voice dialog.
	 */
	private boolean startSilent = false;

	/**
	 * Plays a sound after a delay, retrying until it could be played.
	 *
	 * @param resId
	 *            Sound id loaded into the sound pool.
	 * @param shots
	 *            Priority passed to the sound pool.
	 * @param interval
	 *            Delay before playing in ms
	 * @param repeat
	 *            Maximum number of attempts.
	 */
	private void playSoundRetry(final int resId, final int shots,
			final int interval, final int repeat) {
		// The new Handler binds to the calling thread's looper. After one wait of interval ms, the
		// attempts run back to back with no delay between them. For example, with 100 and 5 there
		// is a single 100 ms wait, then up to five play calls, stopping at the first that returns
		// nonzero.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				for (int i = 0; i < repeat; i++)
					if (playSound(resId, shots))
						break;
			}
		}, interval);
	}

	/**
	 * Null or empty numbers are ignored; ACTION_CALL dials at once rather than opening the dialer.
	 */
	void onCallClicked(String number) {
		if (number != null && number.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
		}


	}

	/**
	 * receiptDoc stays null until buildReceipt has run with a parsed payload, so the button does
	 * nothing before that.
	 */
	void onPrintReceiptClicked() {
		if (receiptDoc != null)
			printReceipt(receiptDoc);
	}

	void onViewReceiptClicked() {
		if (receiptDoc != null)
			viewReceipt(receiptDoc);
	}

	public abstract void viewReceipt(Node doc);

	/**
	 * populateMessage uses this to show or hide layoutReceipt; messages that need an RDP reply
	 * never offer a receipt.
	 */
	boolean hasReceipt() {
		return message != null && parsedMessage != null && receiptDoc != null
				&& !message.needsRdpReply(parsedMessage);
	}

	/**
	 * messageCp selects the provider for MessageDao and MessageCp; sendCp selects it for
	 * SendMessageStore and SendMessageCp.
	 */
	protected MessageActivitySuper(final String messageCp, String sendCp) {
		this.messageCpKey = messageCp;
		this.sendMessageCpKey = sendCp;
	}

	private final String messageCpKey;
	private final String sendMessageCpKey;
	UtteranceProgressListener utteranceListener;

	/**
	 * Repopulates the view when the message database changes.
	 */
	class MessageChangeObserver extends ContentObserver {
		public MessageChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		/**
		 * populateMessage finishes the activity and leaves message null when the row is gone, so
		 * the summary is spoken only if the message was still found.
		 */
		@Override
		public void onChange(boolean selfChange) {
			populateMessage();
			if (message != null)
				speakReplySummary();
			super.onChange(selfChange);
		}
	}

	class SendMessageObserver extends ContentObserver {
		/**
		 * One store per observer, built with sendMessageCpKey, which is already set because the
		 * observer is created in onCreate.
		 */
		SendMessageStore messageSender = new SendMessageStore(
				MessageActivitySuper.this, sendMessageCpKey);

		public SendMessageObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			debug.logDebug("ePOS-ip30", "Send message db changed.");
			// Returns at once unless a reply is pending, so unrelated send-store changes are
			// ignored.
			handleSendResult(messageSender);
			super.onChange(selfChange);
		}
	}

	/**
	 * onInit runs asynchronously; it picks German when the device language is German and English
	 * otherwise, then speaks the first dialog step. onDone fires off the UI thread, so it only
	 * posts 100001 to voiceHandler, which advances the dialog on the UI thread.
	 */
	void InitTextToSpeech() {
		if (settings.voiceControl) {
			tts = new TextToSpeech(getApplicationContext(),
					new TextToSpeech.OnInitListener() {
						@Override
						public void onInit(int status) {

							if (status == TextToSpeech.SUCCESS) {

								if (Locale.getDefault().getLanguage()
										.equals(Locale.GERMAN.getLanguage()))
									tts.setLanguage(Locale.GERMAN);
								else
									tts.setLanguage(Locale.ENGLISH);
								speakPrompt(speechPrompts.sayMessage());
								speechController.buildSaying();
							}
						}
					});
			utteranceListener = new UtteranceProgressListener() {
				@Override
				public void onStart(String s) {

				}

				@Override
				public void onDone(String s) {
					voiceHandler.sendEmptyMessage(100001);
				}

				@Override
				public void onError(String s) {
				}
			};
		}

	}

	/**
	 * Does nothing when TTS was never created because voice control is off.
	 */
	void StopSpeakingFsm() {
		if (tts != null) {
			tts.stop();
		}
	}

	/**
	 * Request code 8 is matched in onActivityResult; the prompt text is shown to the user through
	 * EXTRA_PROMPT.
	 */
	void VoiceToTextForFsm(String text){
		Intent voiceEdit = new Intent(this, VoiceActivity.class);
		voiceEdit.putExtra(RecognizerIntent.EXTRA_PROMPT, text);
		this.startActivityForResult(voiceEdit,8);
	}

	/**
	 * Requires a non-null message and speaks only once an answer is already recorded in
	 * pendingAnswer.
	 */
	void speakReplySummary() {
		if (message.pendingAnswer.length() > 0) {
			if( VoiceActivity.isVoiceInputAvailable(MessageActivitySuper.this) )
			    speakPrompt(speechPrompts.onReplySuccess(message.pendingAnswer));
			else
				speechController.onReplySent();
		}
	}


	/**
	 * Builds a "Receipt" node with one "Line" child per text line. For example, "Order\n2x A"
	 * gives two Line nodes. An optional QRM value is then appended as a Line with Appearance
	 * "QRM". receiptDoc is left unchanged when there is no parsed payload.
	 */
	void buildReceipt() {
		if( parsedMessage != null ) {
			Node child;
			receiptDoc = new Node();
			receiptDoc.name = "Receipt";

			// Append one line node per line of the receipt text
			child = new Node();
			child.name = "Line";
			String receiptText = getReceiptText();

			// Split text into individual lines.

			String[] lines;
			if( receiptText != null ) {
				lines = receiptText.split("\n");
				for( String line: lines ) {
					child.addAttribute("Text", line, true);
					// The same child is rewritten on each pass, so each appended line must be its
					// own clone.
					receiptDoc.addChild(child.clone(), false);
				}
			}

			// Unpack extra QRM element and append to receipt.
			String value = parsedMessage.getValue("QRM");
			if ( value != null ) {
				child = new Node();
				child.name = "Line";
				child.addAttribute("Text", value, true);
				child.addAttribute("Appearance", "QRM", true);
				receiptDoc.addChild(child, false);
			}
		}
	}

	void hideReplyButtons() {
		LinearLayout replyButtons = (LinearLayout) findViewById(R.id.linearLayoutReplyButtons);
		replyButtons.setVisibility(View.GONE);
	}

	/**
	 * Updates the progress bar with remaining time to reply.
	 */
	void updateTimer() {
		// Cancels the previous scheduler so repeated populates don't stack tick tasks.
		if (timer != null)
			timer.cancelAll();
		timer = new TaskScheduler();
		ProgressBar timeProgress = ((ProgressBar) findViewById(R.id.progressBarTimeLeft));
		int visibility = View.GONE;
		// Integer division truncates, so 4500 ms gives 4 s and anything under 1000 ms gives 0,
		// which counts as no time left.
		int remainingSeconds = (int) (message.getRemainingMillis() / 1000);

		// Has no timeout value, already replied or expired, do not set timer.
		if ((remainingSeconds <= 0) || (message.pendingAnswer.length() > 0)
				|| ((message.state & 8) != 0)) {
			if (timer != null)
				timer.cancelAll();
		} else {
			// Has remaining time, set step to one second
			timeProgress.setMax(message.settings.priority);
			timeProgress.setProgress(remainingSeconds);

			timer = new TaskScheduler();
			timer.addObserver(this);
			// Repeats every 1000 ms under TIMER_TICK_ID; ticks reach update() through the observer
			// added above.
			timer.schedule(TIMER_TICK_ID, 1000, true);
			visibility = View.VISIBLE;
		}

		timeProgress.setVisibility(visibility);
	}

    /**
     * Finishes only when the message is answered, needs no RDP reply and its Text parses into a
     * complete address, whose navigation URI goes to confirmOrder. Every other case shows a
     * centered toast with the reason and keeps the activity open.
     */
    protected void replyAndFinish()
    {
		String status;
        if (message.pendingAnswer.length() > 0) {
			if( message.needsRdpReply(parsedMessage) ) {
				status = getString(R.string.gui_order_not_confirmed);
			} else {
				// Confirm order using text information
				String text = parsedMessage.getValueOrDefault("Text", "");
				JobStatus.TextMessage addr = new JobStatus.TextMessage();
				addr.parse(text);
				if( addr.isComplete() ) {
					String uri = addr.toNavigationUri();
					confirmOrder(uri);
					this.finish();
					return;
				} else {
                    status = getString(R.string.gui_not_enough_address_information);
                }
			}
        } else {
            status = getString(R.string.gui_order_not_replied);
        }
		Toast toast = Toast.makeText(this,status, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public abstract void confirmOrder(String uri);

	/**
	 * Clears the list first so no stale replies survive a missing payload. A Reply is added only
	 * when its BgColor is non-empty. A BgColor that parses to 0 still adds the entry, but with
	 * hasBackground false.
	 */
	void parseReplies() {
		Node repliesNode;
		ReplyInfo replyInfo;
		ArrayList<Node> children;
		String value;

		if( parsedMessage == null ) {
			debug.logInfo("ePOS-ip30", "ParseReplies, messaged is not parsed");
			replies.clear();
			return;
		}
		replies.clear();

		repliesNode = parsedMessage.getChild("PossibleReplies");
		if( repliesNode == null )
			return;
		children = repliesNode.getChildren("Reply");
		TextView repliedWith = ((TextView) this
				.findViewById(R.id.textViewRepliedWith));
		for (Node child : children) {
			replyInfo = new ReplyInfo();
			value = child.getValue("Text");
			if (value != null)
				replyInfo.text = value;
			value = child.getValue("BgColor");
			if (value != null && value.length() > 0) {
				replyInfo.backgroundColor = DataUtils.parseColorOr(value, 0);
				if (replyInfo.backgroundColor != 0)
					replyInfo.hasBackground = true;
				replies.add(replyInfo);
			}
		}
	}

	/**
	 * Plays the beep sound loaded from R.raw.messagebeep.
	 */
	void playBeep() {
		// Uses the ring-stream volume ratio for both channels; does nothing after onDestroy has
		// nulled the pool.
		float vol = getVolume();

		if (soundPool != null)
			soundPool.play(beepSoundId, vol, vol, 0, 0, 1f);
	}

	/**
	 * Plays the notification sound if the starting intent requests it.
	 */
	void playNotificationSound() {
		// The extra defaults to false, so callers must ask for the sound explicitly.
		boolean do_play = getIntent().getBooleanExtra("PlayNotificationSound", false);
		if (!do_play) return;
		if( notificationSoundId > 0 )
			playSoundRetry(notificationSoundId, 1, 100, 5);
		else {
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			ringtone = RingtoneManager.getRingtone(this, uri);
			if (ringtone != null) ringtone.play();
		}
	}

	/**
	 * @param resId
	 *            Sound id loaded into the sound pool.
	 * @param shots
	 *            Priority passed to the sound pool.
	 * @return true when sound played
	 */
	boolean playSound(int resId, int shots) {
		// shots is passed as the stream priority. SoundPool.play returns 0 on failure, so false
		// means nothing played, for example because the sample is not loaded yet or the pool is
		// gone.
		float vol = getVolume();
		return soundPool != null
				&& (soundPool.play(resId, vol, vol, shots, 0, 1f) != 0);
	}

	/**
	 * Populates the message details view
	 */
	void populateMessage() {
		// A fresh DAO is built on each populate, and the message is looked up by the id taken from
		// the intent.
		MessageDao md = new MessageDao(this, messageCpKey);
		message = md.findByMessageId(messageId);
		if (message == null) {
			debug.logInfo("ePOS-ip30", "MessageActivity.Populate mMessage=null");
			this.finish();
			return;
		}

		{
			TextView tv = ((TextView) this.findViewById(R.id.textViewCaption));
			// Runs before the payload is parsed because the timer needs only the message row.
			updateTimer();

			RpcXml rpc = new RpcXml();
			// The XML payload is stored in message.number. If parsing yields null, the text views
			// are not refreshed, there are no replies, and no receipt is built.
			parsedMessage = rpc.parseItem(message.number);
			parseReplies();
		}
		String phoneNumber = null;
		if( parsedMessage != null ) {
			((TextView) findViewById(R.id.textViewFrom)).setText(String.format(
					"%s: %s", getString(R.string.gui_from),
					DataUtils.abbreviateDefault(parsedMessage.getValue("FromClientID"))));
			((TextView) findViewById(R.id.textViewCaption)).setText(parsedMessage.getValue("Subject"));
			TextView tv = (TextView) findViewById(R.id.textViewText);
			// Messages needing an RDP reply show address text plus an explanation and set no phone
			// number, which hides the call button.
			if( message.needsRdpReply(parsedMessage) ) {
				String s = message.parseAddressText(parsedMessage);
				s += "\n" + getString(R.string.gui_hidden_order_explanation);
				tv.setText(s);
			} else {
				tv.setText(parsedMessage.getValue("Text"));
				phoneNumber = JobStatus.parseTelephone(parsedMessage);
			}
			// Reply buttons appear only while the message is unanswered and time remains.
			if( (message.pendingAnswer.length() == 0)
			&&   (message.getRemainingMillis() > 0)
			&&   (message.pendingAnswer.length() == 0) )
				addReplyButtons(parsedMessage);
			if( message.pendingAnswer.length() > 0 ) {
				((TextView) this.findViewById(R.id.textViewRepliedWithLabel)).setVisibility(View.VISIBLE);
				TextView repliedWithTV = (TextView) this.findViewById(R.id.textViewRepliedWith);
				repliedWithTV.setText(message.pendingAnswer);
				repliedWithTV.setVisibility(View.VISIBLE);
				hideReplyButtons();
			} else {
				((TextView) this.findViewById(R.id.textViewRepliedWithLabel)).setVisibility(View.GONE);
				TextView repliedWithTV = (TextView) this.findViewById(R.id.textViewRepliedWith);

				repliedWithTV.setVisibility(View.GONE);
				// Shows "Timeout" only when settings.enabled is set and either no time is left or
				// bit 0x20, set by onTimerTick, is present.
				if( message.settings.enabled ) {
					if( (message.getRemainingMillis() <= 0) || ((message.state & 0x20) != 0) )
					{
						repliedWithTV.setText("Timeout");
						repliedWithTV.setVisibility(View.VISIBLE);
						hideReplyButtons();
					}
				}
			}
		}
		// Runs after textViewRepliedWith has been filled, because the highlight compares reply
		// texts against it.
		highlightSelectedReply();
		{ // Prepare for calling.
			Button callTo = (Button) findViewById(R.id.buttonCall);
			if (phoneNumber != null) {
				callTo.setText(phoneNumber);
				callTo.setVisibility(View.VISIBLE);
			} else {
				callTo.setText("");
				callTo.setVisibility(View.GONE);
				}
		}
		// Must come before hasReceipt, which reads receiptDoc.
		buildReceipt();

		View layout = findViewById(R.id.layoutReceipt);
		if( hasReceipt() )
			layout.setVisibility(View.VISIBLE);
		else
			layout.setVisibility(View.GONE);
	}

	public abstract void printReceipt(Node doc);

	/**
	 * Displays whether sending the message succeeded or failed.
	 *
	 * @param messageSender
	 *            Database access to the send requests.
	 */
	void handleSendResult(SendMessageStore messageSender) {
		// Without a pending request, changes to the send store are ignored.
		if (pendingSendId == null)
			return;
		// A missing row counts as finished, so the dialog is dismissed and pendingSendId cleared
		// without a toast. A row with flags 1, for example, returns here and keeps the dialog
		// open.
		SendMessageStore.MessageRow result = messageSender
				.getByRpcId(pendingSendId);
		// Nothing to do until the request reaches status 3
		if (result != null && result.message.flags != 3)
			return;
		progressDialog.dismiss();
		pendingSendId = null;

		if (result != null) {
			if (result.lastErrorText != null && result.lastErrorText.length() > 0) {
				Toast toast = Toast
						.makeText(
								this,
								String.format("%s!\n%s",
										getString(R.string.gui_error),
										result.lastErrorText), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if( VoiceActivity.isVoiceInputAvailable(MessageActivitySuper.this) )
					speakPrompt(speechPrompts.onReplyFailed(result.lastErrorText));
				else
					speechController.onReplyFailed(result.lastErrorText);

			}
			// Removes the finished request row from the send store after the result has been
			// shown.
			messageSender.deleteByRpcId(result.rpcRequestId);
		}
	}

	/**
	 * Maps each dialog result to speaking a text, launching recognition or sending the matched
	 * reply; results not listed do nothing. Every spoken prompt flushes the queue, so it replaces
	 * any speech still pending.
	 */
	void speakPrompt(MessageReplyDialog.ReplyResult p){
		String message;
        switch (p){
			case SAY_MESSAGE_TEXT:
				message = speechPrompts.displayText;
				speak(message, true);
				break;
			case SAY_REPLIES:
				message = speechPrompts.replyOptionsText;
				speak(message, true);
				break;
			case SAY_NO_REPLY_PLEASE_REPLY:
				message = "Keine Antwort erkannt.";
				speak(message, true);
				break;
			case SAY_INVALID_REPLY_PLEASE_REPEAT:
				message = "Antwort unklar. Bitte Wiederholen.";
				speak(message, true);
				break;
			case SAY_SORRY_TOO_STUPID:
				message = "Antwort unklar. Spracheinngabe wird unterbrochen.";
				speak(message, true);
				break;
			case SAY_REPLY_FAILED:
				message = "Fehler beim Versenden der Antwort.\n" + speechPrompts.replyText;
                speak(message, true);
				break;
			case SAY_MESSAGE_SUCCESSFULLY_REPLIED:
				// The local variable shadows the field, so the answer is read through
				// this.message.
				message = "Auftrag erfolgreich beantwortet.\nDie Antwort war " +
						this.message.pendingAnswer;
				speak(message, true);
				break;
			case WAIT_FOR_REPLY_SPEECH_RECOGNITION:
				VoiceToTextForFsm(speechPrompts.replyOptionsText);
				break;
			case SEND_REPLY:
				if(speechPrompts.getMatchedReply() != null)
					sendReply(speechPrompts.getMatchedReply());
				break;
			default:
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void speak(String message, boolean bFlush){
		// Does nothing unless voice control is on and TTS exists. The listener is attached before
		// each utterance, and the empty utterance id is passed to its callbacks.
		if(settings.voiceControl&&tts != null){
			tts.setOnUtteranceProgressListener(utteranceListener);
			int flush;
			if(bFlush)
				flush = TextToSpeech.QUEUE_FLUSH;
			else
				flush = TextToSpeech.QUEUE_ADD;
			tts.speak(message, flush, null, "");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 8:
			if (resultCode == RESULT_OK) {
				String answer = data.getStringExtra("RecognizedText");
				if( answer == null )
					return;
				speakPrompt(speechPrompts.handleReply(answer));
			} else if(resultCode == RESULT_CANCELED) {
				speakPrompt(speechPrompts.cancel());
			} else if (resultCode == 1) {
				speakPrompt(speechPrompts.handleReply(""));
			}
			break;
		}

	}


	static final int TIMER_TICK_ID = 123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ip30_message_layout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbarMessage));

		startSilent = getIntent().getBooleanExtra("StartSilent", false);
		// Makes SAX-based XML parsing in this process use the xmlpull SAX2 driver.
		System.setProperty("org.xml.sax.driver",
				"org.xmlpull.v1.sax2.Driver");
		vibrator = (Vibrator) getSystemService("vibrator");
		{
			SettingsStore settingsStore = new SettingsStore(this);
			settings = settingsStore.loadSettings();
		}
		// A pool of up to two simultaneous streams on the notification stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		beepSoundId = soundPool
				.load(this, R.raw.messagebeep, 1);

		((Button) findViewById(R.id.buttonClose))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sets bit 0x10 only once and stores it through MessageDao before closing.
						if ((message.state & 0x10) == 0) {
							message.state |= 0x10;
							new MessageDao(MessageActivitySuper.this,
									messageCpKey).updateFlags(messageId,
									message.state);
						}
						finish();
					}
				});
		((Button) findViewById(R.id.buttonCall))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String s = ((Button)view).getText().toString();
						// The button text is the phone number that populateMessage put there.
						onCallClicked(((Button)view).getText().toString());
					}
				});
		((Button) findViewById(R.id.buttonPrintReceipt))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onPrintReceiptClicked();
					}
				});
		((Button) findViewById(R.id.buttonViewReceipt))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onViewReceiptClicked();

					}

				});
		((Button) findViewById(R.id.buttonNavigate))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						replyAndFinish();
					}
				});


		messageId = getIntent().getStringExtra("MessageId");
		InitTextToSpeech();
		populateMessage();
		playNotificationSound();

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.app_name));
		progressDialog.setMessage(getString(R.string.gui_transmitting_data_ppp));
		// The Hide button only dismisses the dialog; pendingSendId stays set, so further replies
		// are blocked until the result arrives.
		progressDialog.setButton(getString(R.string.gui_hide),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		ContentResolver cr = getContentResolver();
		messageObserver = new MessageChangeObserver(handler);
		Uri messageUri = MessageCp.authorityUri(messageCpKey);
		// Watching descendants means a change to any message under the authority repopulates the
		// view.
		cr.registerContentObserver(messageUri, true,
				messageObserver);
		sendObserver = new SendMessageObserver(handler);
		cr.registerContentObserver(SendMessageCp.contentUri(sendMessageCpKey), true,
				sendObserver);
		// The voice dialog starts only when not silent and the message was found.
		if(!startSilent && message != null) {
			if(VoiceActivity.isVoiceInputAvailable(MessageActivitySuper.this))
				speakPrompt(speechPrompts.start(message));
			else
				speechController.start(message);
		}

		// Observed with the activity's lifecycle; each non-empty text is spoken with a flush.
		speechController.getText().observe(this, new androidx.lifecycle.Observer<String>() {
            @Override
            public void onChanged(final String text) {
                if(!text.isEmpty()){
                    speak(text,true);
                }
            }
        });
	}

	@Override
	protected void onDestroy() {
		if (timer != null)
			timer.cancelAll();
		ContentResolver cr = getContentResolver();
		cr.unregisterContentObserver(messageObserver);
		cr.unregisterContentObserver(sendObserver);
		soundPool.release();
		soundPool = null;
		StopSpeakingFsm();
		if (tts != null) {
			tts.shutdown();
		}

		super.onDestroy();
	}


	/**
	 * Advances the voice dialog once an utterance has been spoken.
	 */
	private Handler voiceHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 100001){
				if(VoiceActivity.isVoiceInputAvailable(MessageActivitySuper.this))
					speakPrompt(speechPrompts.nextAfterSaying());
				else
					speechController.advance();
			}
		}
	};
	/**
	 * Queues a reply to the message for sending and shows the progress dialog
	 * until the result arrives.
	 */
	void sendReply(String text) {

		// Builds a "Message" node holding the reply Text and ReplyToMessageID taken from
		// message.message.
		Node replyNode = new Node();

		replyNode.name = "Message";
		replyNode.addTextAttribute("Text", text, true);
		replyNode.addTextAttribute("ReplyToMessageID", message.message, true);
		SendMessageStore smd = new SendMessageStore(this, sendMessageCpKey);
		// The id returned by insertRequest blocks further button replies and lets handleSendResult
		// match the result.
		pendingSendId = smd.insertRequest(replyNode);
		progressDialog.show();
	}

	/**
	 * Paints the first reply whose text equals the shown answer and that has a background. For
	 * example, answer "Yes" with a green "Yes" reply gives a green background and black text.
	 */
	void highlightSelectedReply() {
		if (parsedMessage == null || parsedMessage.getChild("PossibleReplies") == null)
			return;
		ArrayList<Node> children = parsedMessage
				.getChildren("Reply");
		TextView repliedWith = ((TextView) this
				.findViewById(R.id.textViewRepliedWith));
		String repliedText = repliedWith.getText().toString();
		for (ReplyInfo replyInfo : replies) {
			if (replyInfo.text.equals(repliedText)
					&& replyInfo.hasBackground) {
				repliedWith.setBackgroundColor(replyInfo.backgroundColor);
				repliedWith.setTextColor(Color.BLACK);
				break;
			}
		}
	}

	/**
	 * Appends buttons to reply with.
	 */
	void addReplyButtons(Node messageNode) {

		Node repliesNode = messageNode.getChild("PossibleReplies");
		LinearLayout buttonPanel = (LinearLayout) this
				.findViewById(R.id.linearLayoutReplyButtons);
		// Clears the panel first so repopulating doesn't duplicate buttons.
		buttonPanel.removeAllViews();
		if( repliesNode != null ) {
		    ArrayList<Node> replies = repliesNode.getChildren("Reply");
		    if (replies != null) {
			buttonPanel.setVisibility(View.VISIBLE);
			for (Node reply : replies) {
			    Context appStyledContext = new ContextThemeWrapper(this,
					    R.style.Ip30MAnswerButton);
			    Button b = new AppCompatButton(
					    appStyledContext);
			    b.setText(reply.getValue("Text"));
			    String value = reply.getValue("BgColor");
			    if ( value != null && value.length() > 0 ) {
					ViewCompat.setBackgroundTintList(b,
							ColorStateList.valueOf(DataUtils.parseColorOr(value,0)));
					b.setTextColor(Color.BLACK);
				}
			    // A weight of 1.0 on every button makes them share the row equally, so three
			    // replies get a third each.
			    b.setLayoutParams(new LayoutParams(
					    LayoutParams.MATCH_PARENT,
					    LayoutParams.MATCH_PARENT, 1.0f));
			    b.setGravity(Gravity.CENTER);
			    b.setOnClickListener(new ReplyClickListener());
			    buttonPanel.addView(b);
			}
		    }
		}
	}


	@Override
	public void update(Observable observable, Object data) {
		// Only ticks from the current scheduler with a loaded message are handled; stale
		// schedulers are ignored.
		if (observable == timer && message != null)
			onTimerTick();
	}

	/**
	 * Called on every timer tick; marks the message as timed out once no time
	 * is left and beeps every third second before.
	 */
	void onTimerTick() {
		// With 9 s left it beeps, with 8 s it does not, and at 0 it stops the tick and sets bit
		// 0x20 once. The timeout bit is also stored through MessageDao.
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarTimeLeft);
		int secondsLeft = (int) (message.getRemainingMillis() / 1000);
		if (secondsLeft <= 0) {
			timer.cancel(TIMER_TICK_ID);
			if ((message.state & 0x20) == 0) {
				message.state |= 0x20;
				new MessageDao(this, messageCpKey).updateFlags(messageId,
						message.state);
			}
		} else if (secondsLeft % 3 == 0)
			playBeep();
		pb.setProgress(secondsLeft);
	}


	/**
	 * Ring-stream volume scaled to 0..1; for example, 5 of 7 gives about 0.71.
	 */
	float getVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return (float) audioManager
				.getStreamVolume(AudioManager.STREAM_RING)
				/ (float) audioManager
						.getStreamMaxVolume(AudioManager.STREAM_RING);
	}

	class ReplyClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			// Vibrates for 50 ms on every press, even when the press is then ignored.
			vibrator.vibrate(50);

			if (pendingSendId != null) // Still processing reply to message
				return;
			String replyText = button.getText().toString();
			sendReply(replyText);
		}
	}

	/**
	 * Puts the Subject line first, then either the address text with the hidden-order explanation
	 * or the Text value. For example, Subject "Order" and Text "2x A" give "Order\n2x A". Returns
	 * null when there is no parsed payload.
	 */
	String getReceiptText() {
		if (parsedMessage != null) {
			StringBuilder builder = new StringBuilder();
			String value;
			value = parsedMessage.getValue("Subject"); // Put subject first.
			if (value != null) {
				builder.append(value + "\n");
			}
			if (message.needsRdpReply(parsedMessage)) {
				String s = message.parseAddressText(parsedMessage);
				s += "\n"
						+ getString(R.string.gui_hidden_order_explanation);
				builder.append(s);
			} else
				builder.append(parsedMessage.getValue("Text"));
			return builder.toString();
		}
		return null;
	}

}
