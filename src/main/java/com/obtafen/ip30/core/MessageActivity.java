/*
 * Shows one stored message, chosen by the MessageId intent extra, and lets the user reply, call,
 * navigate or handle a receipt. onCreate reads the feature settings, loads sounds, wires the
 * buttons and starts speech. populate then loads the row through MessageDao, parses its XML and
 * fills the text views, reply buttons, countdown bar and receipt. A reply click inserts a request
 * into SendMessageStore and keeps its id in pendingReply. Content observers on the message and
 * send authorities re-run populate or onSendResult whenever those providers change. Subclasses
 * supply speech enablement, status display, navigation, receipt display and printing, and the
 * three authorities.
 */
package com.obtafen.ip30.core;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.rpc.Element;
import app.auth.rpc.RpcXml;

import com.obtafen.util.DataUtils;
import com.obtafen.util.TaskScheduler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public abstract class MessageActivity extends AppCompatActivity implements Observer 
{
	/**
	 * Display data for one possible reply, built by parseReplies and matched by highlightReplied
	 * against the reply text shown on screen.
	 */
	static class ReplyStyle
	{
		
	    /**
	     * Defaults to an empty string so the equals test in highlightReplied never meets null when
	     * a reply has no Text.
	     */
	    public String text="";

	    //int RGB color
	    int backgroundColor =0 ;
	    /**
	     * Set only when the parsed BgColor is not Color.TRANSPARENT, so a color that fails to
	     * parse leaves the reply unhighlighted.
	     */
	    boolean hasBackgroundColor =false;
	}

	
	/**
	 * Decides whether InitTextToSpeech creates an engine at all; when false, tts stays null and
	 * StopSpeakingFsm and onDestroy skip it.
	 */
	protected abstract boolean IsSpeechEnabled();
	public abstract void showStatus();
	public abstract void startNavigation(String addressUri);
	/**
	 * Both receipt hooks receive the Receipt node from buildReceipt, and are called only when it
	 * is non-null.
	 */
	public abstract void showReceipt(Element.Node message);
	public abstract void printReceipt(Element.Node message);


	/**
	 * messagesAuthority backs MessageDao and the message observer, sendAuthority backs the
	 * outgoing reply store and its observer, and configAuthority backs the feature settings read
	 * in onCreate.
	 */
	private String messagesAuthority;
	private String sendAuthority;
	private String configAuthority;

	protected MessageActivity(String messagesAuthority, String sendAuthority, String configAuthority) {
		this.messagesAuthority = messagesAuthority;
		this.sendAuthority = sendAuthority;
		this.configAuthority = configAuthority;
	}

	// Intent parameters
	String messageId;

	// State
	JobStatus mMessage;
	/**
	 * Result of parsing mMessage.xml in populate; when it is null, replies, the receipt and
	 * navigation are unavailable.
	 */
	Element.Node parsedMessage;
	/**
	 * Rebuilt by buildReceipt on each populate; while null, the receipt layout stays hidden and
	 * the print and view handlers do nothing.
	 */
	Element.Node receipt;
	ArrayList<ReplyStyle> mReplyStyles;

	/**
	 * Shown by sendReply while pendingReply holds the id of the outstanding request, and dismissed
	 * by onSendResult once that request resolves.
	 */
	ProgressDialog sendDialog;

	// Status tracking
	String pendingReply;

	// Handlers
	private Handler contentHandler;

	/**
	 * Loaded once in onCreate from the config provider; it decides whether a custom notification
	 * sound is loaded.
	 */
	SettingsManager.Settings featureSettings;

	Vibrator vibrator;
	/**
	 * Drives the once-per-second reply countdown; each updateTimer call replaces it, and update
	 * compares against it by identity.
	 */
	TaskScheduler countdownTimer;

	SoundPool soundPool;
	int beepSoundId;
	/**
	 * Stays 0 unless a custom sound path is configured, which makes playNotificationSound fall
	 * back to the system notification ringtone.
	 */
	int notificationSoundId;
	Ringtone ringtone;

	TextToSpeech tts;
	UtteranceProgressListener speechListener;
	private Handler speechHandler;
	/**
	 * What onDone sends to speechHandler when an utterance finishes.
	 */
	final int SPEECH_ENDED = 100001;

	MessageActivity.SendMessageObserver sendObserver;
	MessageActivity.MessageObserver messageObserver;

	/**
	 * Request code that onActivityResult checks for speech recognition results.
	 */
	final int VOICE = 8;

	// finite state m.

	VoiceDialog fsm;

	/**
	 * The init callback runs asynchronously, so language selection and fsm.getSayReplyState can
	 * happen after onCreate has returned.
	 */
	void InitTextToSpeech() {

		if (this.IsSpeechEnabled()) {
			this.tts = new TextToSpeech(this.getApplicationContext(),
					new TextToSpeech.OnInitListener() {
						@Override
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS) {

								// Uses German when the device default language is German and
								// English otherwise; for example, a French default locale speaks
								// English.
								if (Locale.getDefault().getLanguage()
										.equals(Locale.GERMAN.getLanguage())) {
									tts.setLanguage(Locale.GERMAN);
								} else {
									tts.setLanguage(Locale.ENGLISH);
								}
								fsm.getSayReplyState();
							}
						}
					});

			// UtteranceProgressListener exists only from API 15, so older devices post no
			// end-of-speech message.
			if (Build.VERSION.SDK_INT >= 15) {
				speechListener = new UtteranceProgressListener() {
					@Override
					public void onDone(String arg0) {
						// Reports the finished utterance as SPEECH_ENDED through speechHandler,
						// which is bound to the thread that ran InitTextToSpeech.
						speechHandler.sendEmptyMessage(SPEECH_ENDED);
					}

					@Override
					public void onError(String arg0) {

					}

					@Override
					public void onStart(String arg0) {

					}

				};
				// Created before the listener is registered, so onDone never finds the handler
				// null.
				speechHandler = new Handler();
				tts.setOnUtteranceProgressListener(speechListener);
			}

		}
	}

	void StopSpeakingFsm() {
		if (tts != null) {
			tts.stop();
		}
	}

	/**
	 * Tries up to repeatTimes plays, each one initialDelay after the previous, and stops at the
	 * first that succeeds. SoundPool.play returns 0 when a sound cannot be played yet, for example
	 * while it is still loading.
	 */
	private void playSoundRepeatedly(final int soundId, final int priority, final int initialDelay,
			final int repeatTimes) {
		final android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			// Counts failed plays; it lives in the Runnable so that each playSoundRepeatedly call
			// keeps its own count.
			int attempts = 0;

			@Override
			public void run() {
				// repeat until played successfully
				if (!playSound(soundId, priority) && ++attempts < repeatTimes) {
					// Reposts the same Runnable. With a delay of 100 and 5 tries, plays happen at
					// about 100, 200, 300, 400 and 500 ms, stopping early at the first success.
					handler.postDelayed(this, initialDelay);
				}
			}
		}, initialDelay);
	}

	/**
	 * Lets the subclass show status, then closes this screen; used by the status menu item.
	 */
	protected void showStatusAndFinish() {
		showStatus();
		finish();
	}
	
	/**
	 * Hands the stored reply text to the dialog state machine only when a reply exists; called
	 * after each message change.
	 */
	void notifyReplied() {
		if (mMessage.replyText.length() > 0) {
			fsm.getStateForReply(mMessage.replyText);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Recognized text goes to the state machine only for RESULT_OK with a RecognizedText
		// extra. A cancel resets the machine to its initial state, and any other result code is
		// passed on with an empty string.
		if (requestCode == VOICE) {
			if (resultCode == RESULT_OK) {
				String thresholdStr = data.getStringExtra("RecognizedText");
				if (thresholdStr != null) {
					fsm.getStateForError(thresholdStr);
				}
			} else if (resultCode == RESULT_CANCELED) {
				fsm.getInitialState();
			} else {
				fsm.getStateForError("");
			}
		}
	}

    /**
     * Print receipt button is visible
     *
     */
    boolean IsReceiptAvailable()
    {
        // Requires a loaded row, parsed XML and a built receipt, and hides the receipt whenever
        // needsRdpReply is true.
        if(mMessage != null && parsedMessage != null && receipt != null && !mMessage.needsRdpReply(parsedMessage))
        {
            return true;
        }

        return false;
    }

	/**
	 * Rebuilds the receipt from scratch: one Line child per line of buildReceiptText, followed by
	 * an optional QRM line.
	 */
	void buildReceipt() {
		if (parsedMessage == null)
			return;
		
		this.receipt = new Element.Node();
		this.receipt.name = "Receipt";

		String text = buildReceiptText();

		Element.Node line = new Element.Node();
		line.name = "Line";

		if (text != null) {
			// Example: the text "Order 12\nMain St" yields two Line children, with those two
			// strings as their Text.
			String lines[] = text.split("\n");

			for (String ln : lines) {
				line.addAttribute("Text", ln, true);
				// Each iteration adds a clone of the reused node, so every child is a separate
				// object.
				receipt.addChild(line.clone(), false);
			}
		}

		String qrmText = parsedMessage.getValue("QRM");

		if (qrmText != null) {
			line = new Element.Node();
			line.name = "Line";

			line.addAttribute("Text", qrmText, true);
			// The Appearance value QRM sets this line apart from the plain text lines above it.
			line.addAttribute("Appearance", "QRM", true);

			receipt.addChild(line, false);
		}
	}

	void hideReplyButtons() {
		LinearLayout buttons = (LinearLayout) findViewById(ViewIds.linearLayoutReplyButtons);
		buttons.setVisibility(View.GONE);
	}

	/**
	 * Called once per scheduler tick through update. Remaining time is truncated to whole seconds,
	 * so 9400 ms gives 9; multiples of 3 beep, at 9, 6 and 3 seconds.
	 */
	void onTimerTick() {
		ProgressBar bar = (ProgressBar) findViewById(ViewIds.progressBarTimeLeft);
		long mm = mMessage.getRemainingMillis();
		int ss = (int) (mm / 1000);

		if (ss <= 0) {
			// Time elapsed. Cancel timer
			countdownTimer.cancel(123);

			// 0x20: timeout flag
			if ((mMessage.flags & 0x20) == 0) {
				// Sets and stores the timeout bit only once; a later call sees the bit set and
				// skips the database write.
				MessageDao dao = new MessageDao(this, messagesAuthority);
				mMessage.flags |= 0x20;
				dao.updateFlags(messageId, mMessage.flags);
			}
		} else if (ss % 3 == 0) {
			playBeep();
		}

		bar.setProgress(ss);
	}

	/**
	 * Restarts the countdown from the stored row. The bar and a repeating one-second task with id
	 * 123 appear only while time remains, no reply text exists and flag bit 8 is clear; otherwise
	 * the bar is hidden.
	 */
	void updateTimer() {
		if (countdownTimer != null) {
			countdownTimer.cancelAll();
		}
		countdownTimer = new TaskScheduler();
		ProgressBar bar = (ProgressBar) findViewById(ViewIds.progressBarTimeLeft);
		int secondsLeft = (int) (mMessage.getRemainingMillis() / 1000);

		if (secondsLeft > 0
				&& mMessage.replyText.length() == 0 && (mMessage.flags & 8) == 0) {
			// Progress counts the seconds left against replyTimeout as the maximum; for example,
			// 45 of 60 shows three quarters.
			bar.setMax(mMessage.featureSettings.replyTimeout);
			bar.setProgress(secondsLeft);

			countdownTimer = new TaskScheduler();
			// Registers this activity as the Observer, so each tick reaches update.
			countdownTimer.addObserver(this);
			countdownTimer.schedule(123, 1000, true);
			bar.setVisibility(View.VISIBLE);
		} else {
			if (countdownTimer != null) {
				countdownTimer.cancelAll();
			}
			bar.setVisibility(View.GONE);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only the current scheduler is honoured; ticks still arriving from a replaced one are
		// ignored.
		if (observable == countdownTimer) {
			onTimerTick();
		}
	}

	/**
	 * Starts navigation only for a replied message whose needsRdpReply is false and whose Text
	 * parses into a complete address. Otherwise it shows a toast naming the condition that failed.
	 */
	protected void navigateTo() {

		int errno = 0;

		if (mMessage.replyText.length() > 0) {
			if (mMessage.needsRdpReply(parsedMessage)) {
				errno = StringResourceIds.gui_order_not_confirmed;
			} else {

				String text = parsedMessage.getValue("Text");
				JobStatus.TextMessage tmsg = new JobStatus.TextMessage();
				// A missing Text is parsed as an empty string instead of null.
				tmsg.parse(text != null ? text : "");

				if (tmsg.isComplete()) {
					startNavigation(tmsg.toNavigationUri());
					// Closes this screen once the subclass has started navigation.
					finish();
					return;
				} else {
					errno = StringResourceIds.gui_not_enough_address_information;
				}
			}
		} else {
			errno = StringResourceIds.gui_order_not_replied;
		}

		// errno holds a string resource id, which makeText resolves to the message text.
		Toast toast = Toast.makeText(this, errno, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * One instance per reply button; the button's caption itself is sent as the reply text.
	 */
	class ReplyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Vibrates for 50 ms on every click, even when the click is then ignored.
			vibrator.vibrate(50);

			// Ignores clicks while an earlier reply awaits its result, so only one send request is
			// outstanding at a time.
			if (pendingReply != null)
				return;

			Button button = (Button) v;
			String title = button.getText().toString();

			sendReply(title);
		}
	}

	/**
	 * Rebuilds mReplyStyles from the PossibleReplies/Reply nodes; only replies with a non-empty
	 * BgColor get an entry.
	 */
	void parseReplies() {

		if (parsedMessage == null) {
			Logger2.logError("ip30", "ParseReplies, messaged is not parsed");
			return;

		}

		// Cleared first because populate runs again on every provider change.
		mReplyStyles.clear();

		Element.Node possibleReplies = parsedMessage.getChild("PossibleReplies");

		if (possibleReplies == null)
			return;

		ArrayList<Element.Node> replies = possibleReplies.getChildren("Reply");

		TextView replyTextView = (TextView) findViewById(ViewIds.textViewRepliedWith);

		for (Element.Node reply : replies) {
			ReplyStyle style = new ReplyStyle();
			String text = reply.getValue("Text");
			if (text != null)
				style.text = text;

			String colorString = reply.getValue("BgColor");
			if (colorString != null && colorString.length() > 0) {

				// Color.TRANSPARENT is passed as the fallback; text the helper cannot parse
				// therefore leaves hasBackgroundColor false.
				int color = DataUtils.parseColorOr(colorString, Color.TRANSPARENT);

				style.backgroundColor = color;

				if (style.backgroundColor != Color.TRANSPARENT)
					style.hasBackgroundColor = true;

				mReplyStyles.add(style);
			}

		}
	}

	/**
	 * Colors the replied-with view using the first style whose text equals the shown reply and
	 * that has a background color, and sets the text to black.
	 */
	void highlightReplied() {

		if (parsedMessage == null || parsedMessage.getChild("PossibleReplies") == null)
			return;

		ArrayList<Element.Node> replies = parsedMessage.getChildren("Reply");
		TextView replyTextView = (TextView) findViewById(ViewIds.textViewRepliedWith);
		String replyText = replyTextView.getText().toString();
		for (ReplyStyle style : mReplyStyles) {
			if (style.text.equals(replyText)) {
				if (style.hasBackgroundColor) {
					replyTextView.setBackgroundColor(style.backgroundColor);
					replyTextView.setTextColor(Color.BLACK);
					break;
				}
			}
		}
	}

	/**
	 * Builds one button per possible reply, emptying the layout first so repeated populate calls
	 * do not stack buttons. Without PossibleReplies the layout is emptied but its visibility is
	 * left unchanged.
	 */
	void showReplyButtons(Element.Node ipMessage) {

		Element.Node possibleReplies = ipMessage.getChild("PossibleReplies");

		LinearLayout layout = (LinearLayout) findViewById(ViewIds.linearLayoutReplyButtons);
		layout.removeAllViews();

		if (possibleReplies != null) {
			ArrayList<Element.Node> replies = possibleReplies.getChildren("Reply");

			if (replies == null)
				return;

			layout.setVisibility(View.VISIBLE);

			for (Element.Node reply : replies) {

				Button button = new Button(this);
				button.setText(reply.getValue("Text"));

				String colorString = reply.getValue("BgColor");
				if (colorString != null && colorString.length() > 0) {
					int color = DataUtils.parseColorOr(colorString, Color.TRANSPARENT);

					// MULTIPLY tints the button's existing background drawable rather than
					// replacing it.
					button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				}

				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				// An equal weight of 1.0 splits the layout evenly among the buttons; three replies
				// get a third each.
				button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				button.setGravity(Gravity.CENTER);
				button.setOnClickListener(new ReplyClickListener());
				layout.addView(button);
			}
		}
	}

	void playNotificationSound() {
		// Plays only when the launching intent asks for it. A loaded custom sound is retried up to
		// 5 times, 100 ms apart, since it may still be loading; without one, the default
		// notification ringtone plays.
		if (getIntent().getBooleanExtra("PlayNotificationSound", false)) {
			if (notificationSoundId > 0) {
				playSoundRepeatedly(notificationSoundId, 1, 100, 5);
			} else {
				ringtone = RingtoneManager.getRingtone(this,
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (ringtone != null) {
					ringtone.play();
				}
			}
		}
	}

	/**
	 * Returns true when SoundPool gives a nonzero stream id. It also returns false once onDestroy
	 * has released and nulled the pool, which ends any pending retries.
	 */
	boolean playSound(int beepId, int priority) {
		boolean result = false;
		float volume = getVolume();

		if (soundPool != null) {

			result = soundPool.play(beepId, volume, volume, priority, 0, 1f) != 0;
		}
		return result;
	}

	/**
	 * Countdown beep at priority 0; unlike playSound, it ignores the play result.
	 */
	void playBeep() {
		float volume = getVolume();

		if (soundPool != null) {
			soundPool.play(beepSoundId, volume, volume, 0, 0, 1f);
		}
	}

	/**
	 * On API 23 and later, a missing CALL_PHONE permission triggers a request under
	 * permissionCallbackId and returns without calling, and the rationale branch also returns.
	 * Only when neither applies, or below API 23, is ACTION_CALL started.
	 */
	void callNumber(String number, int permissionCallbackId) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (this.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				this.requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
						permissionCallbackId);
				return;
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				String title = getString(StringResourceIds.gui_call_permissions_rationale);

				alert.setCancelable(true).setMessage(title)
						.setNegativeButton(StringResourceIds.gui_close, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

				AlertDialog dlg = alert.create();
				dlg.show();
				return;
			}
		}

		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + number));
		try {
			startActivity(callIntent);
		} catch (SecurityException ex) {
			// Shown when the system refuses the call intent with a SecurityException.
			Toast toast = Toast.makeText(this, "Keine Anrufen sind zugelassen",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Ignores null or empty numbers and uses callback id 2 for the permission request.
	 */
	void callNumberFromButton(String number) {
		if (number != null && number.length() > 0) {
			callNumber(number, 2);
		}
	}

	void onPrintReceipt() {
		if (receipt != null) {
			printReceipt(receipt);
		}
	}

	void onViewReceipt() {
		if (receipt != null) {
			showReceipt(receipt);
		}
	}
	
	/**
	 * Ring stream volume as a fraction, used for both SoundPool channels; level 3 of a maximum of
	 * 7 gives about 0.43.
	 */
	float getVolume()
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		return actualVolume / maxVolume;
	}
	
	/**
	 * Returns null when no XML was parsed. Otherwise it returns the subject line, followed by
	 * either the address text with the hidden-order explanation or the plain Text value.
	 */
	String buildReceiptText() {

		String result = null;

		if (parsedMessage != null) {
			StringBuilder text = new StringBuilder();

			String subject = parsedMessage.getValue("Subject");

			if (subject != null) {
				text.append(subject + "\n");
			}

			if (mMessage.needsRdpReply(parsedMessage)) {
				String hiddenOrderText = mMessage.parseAddressText(parsedMessage)
						+ "\n"
						+ getString(StringResourceIds.gui_hidden_order_explanation);

				text.append(hiddenOrderText);
			} else {
				text.append(parsedMessage.getValue("Text"));
			}

			result = text.toString();
		}

		return result;
	}

	/**
	 * Reloads everything from the stored row. It runs from onCreate and from MessageObserver on
	 * every message-provider change, so each step resets view state rather than adding to it. A
	 * missing row is logged and the activity finishes.
	 */
	void populate() {
		MessageDao dao = new MessageDao(this, messagesAuthority);
		TextView replyView;
		String replyTextShown = "";

		mMessage = dao.findByMessageId(messageId);
		if (mMessage != null) {
			TextView tv = (TextView) findViewById(ViewIds.textViewCaption);
			// The timer starts from the row's remaining time before the XML is parsed, so it runs
			// even when parsing fails.
			updateTimer();

			parsedMessage = new RpcXml().parseItem(mMessage.xml);
			parseReplies();

			String sCalledNumber = null;

			if (parsedMessage != null) {

				String subject = parsedMessage.getValue("Subject");

				TextView tvFrom;
				tvFrom = (TextView) findViewById(ViewIds.textViewFrom);
				String from = DataUtils.abbreviateDefault(parsedMessage.getValue("FromClientID"));
				tvFrom.setText(String.format("%s: %s", getString(StringResourceIds.gui_from), from));

				tv = (TextView) findViewById(ViewIds.textViewCaption);
				tv.setText(subject);

				TextView tvTest = (TextView) findViewById(ViewIds.textViewText);

				if (mMessage.needsRdpReply(parsedMessage)) {
					String txt = mMessage.parseAddressText(parsedMessage) + "\n"
							+ getString(StringResourceIds.gui_hidden_order_explanation);
					tvTest.setText(txt);
				} else {
					String txt = parsedMessage.getValue("Text");
					tvTest.setText(txt);
					// A phone number is looked up only for messages shown as plain text; otherwise
					// the call button stays hidden.
					sCalledNumber = JobStatus.parseTelephone(this.parsedMessage);
				}

				// Reply buttons appear only while the message is unanswered and time remains.
				if ((mMessage.replyText.length() == 0)
						&& mMessage.getRemainingMillis() > 0
						&& (mMessage.replyText.length() == 0)) {
					showReplyButtons(parsedMessage);
				}

				if (mMessage.replyText.length() > 0) {
					replyTextShown = mMessage.replyText;
				} else {
					replyTextShown = "";
				}

				if (replyTextShown.length() > 0) {
					(findViewById(ViewIds.textViewRepliedWithLabel)).setVisibility(View.VISIBLE);
					replyView = (TextView) findViewById(ViewIds.textViewRepliedWith);
					replyView.setText(replyTextShown);
					replyView.setVisibility(View.VISIBLE);

					// Once a reply is stored, the buttons are hidden so the message cannot be
					// answered again from this screen.
					hideReplyButtons();

				} else {
					(findViewById(ViewIds.textViewRepliedWithLabel)).setVisibility(View.GONE);
					replyView = (TextView) findViewById(ViewIds.textViewRepliedWith);
					replyView.setVisibility(View.GONE);

					// See if we received a timeout
					if (mMessage.featureSettings.showTimeout) {
						// With showTimeout enabled, an unanswered message shows "Timeout" when its
						// time has run out or when onTimerTick has stored the timeout bit.
						if (mMessage.getRemainingMillis() <= 0 //time expired
								|| (mMessage.flags & 0x20) != 0 //timeout reached
										) {
							
							replyView.setText("Timeout");
							replyView.setVisibility(View.VISIBLE);
							hideReplyButtons();
						}
					}
				}
			}
			// Runs after the reply text view is filled, because it matches against that view's
			// text.
			highlightReplied();

			Button callButton = (Button) findViewById(ViewIds.buttonCall);
			if (sCalledNumber != null) {
				callButton.setText(sCalledNumber);
				callButton.setVisibility(View.VISIBLE);
			} else {
				callButton.setText("");
				callButton.setVisibility(View.GONE);
			}

			// Rebuilt before the availability check below, which needs the fresh receipt.
			buildReceipt();

			View receiptLayout = findViewById(ViewIds.layoutReceipt);

			if (IsReceiptAvailable()) {
				receiptLayout.setVisibility(View.VISIBLE);
			} else {
				receiptLayout.setVisibility(View.GONE);
			}
		} else {
			Logger2.logError("ip30", "MessageActivity.Populate mMessage=null");
			finish();
		}
	}

	/**
	 * Called on each send-provider change. When the pending row is gone or its flags equal 3, it
	 * dismisses the dialog and clears pendingReply so new clicks work. It then shows and speaks
	 * any error text and deletes the row.
	 */
	void onSendResult(SendMessageStore ss) {
		if (pendingReply == null)
			return;

		// Find send message record
		SendMessageStore.MessageRow messageRow = ss.getByRpcId(pendingReply);

		if (messageRow == null
		|| messageRow.message.flags == 3) {

			sendDialog.dismiss();
			pendingReply = null;

			if (messageRow != null) {
				if (messageRow.lastErrorText != null
						&& messageRow.lastErrorText.length() > 0) {
					Toast toast = Toast.makeText(this,
							String.format("%s!\n%s", getString(StringResourceIds.gui_error),
									messageRow.lastErrorText),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					fsm.getStateForSpeech(messageRow.lastErrorText);
				}
			}

			// Delete from pending replies.
			if (messageRow != null) {
				// Deleting triggers another change notification, but pendingReply is already null,
				// so that call returns at once.
				ss.deleteByRpcId(messageRow.rpcRequestId);
			}
		}
	}

	/**
	 * Queues the reply as a Message node with Text and ReplyToMessageID; the returned id, kept in
	 * pendingReply, is what onSendResult looks up. It needs sendDialog, which onCreate builds
	 * after populate.
	 */
	void sendReply(String replyText) {
		Element.Node reply = new Element.Node();
		reply.name = "Message";

		reply.addTextAttribute("Text", replyText, true);
		reply.addTextAttribute("ReplyToMessageID", mMessage.messageId, true);

		SendMessageStore ss = new SendMessageStore(this, sendAuthority);

		pendingReply = ss.insertRequest(reply);

		sendDialog.show();
	}

	/**
	 * Order matters here: settings load before sounds, messageId is read before populate, and
	 * sendDialog is built before any reply click can reach sendReply. Observers are registered
	 * last and removed in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.message_layout);

		// Indicamos a la factory de acceso al parser que use XmlPull (kxml
		// default).
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

		contentHandler = new Handler();
		mReplyStyles = new ArrayList<ReplyStyle>();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


		ContentProviderReader r = new ContentProviderReader(this, configAuthority);
		featureSettings= r.queryData();


		// Allows two simultaneous streams on the notification stream; loading is asynchronous,
		// which is why playNotificationSound retries.
		soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		beepSoundId = soundPool.load(this, RawIds.messagebeep, 1);

		if (featureSettings.useCustomNotificationSound) {
			// Loads the sound with priority 0 from the configured file path.
			notificationSoundId = soundPool.load(featureSettings.customNotificationSoundPath, 0);
		}

		Button closeButton = (Button) findViewById(ViewIds.buttonClose);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 0x10: closed flag
				if ((mMessage.flags & 0x10) == 0) {
					// Marks the message closed once and stores the flags before the screen closes.
					mMessage.flags |= 0x10;
					MessageDao dao = new MessageDao(MessageActivity.this, messagesAuthority);
					dao.updateFlags(messageId, mMessage.flags);
				}

				finish();
			}
		});

		Button callButton = (Button) findViewById(ViewIds.buttonCall);
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				btn.getText().toString();
				callNumberFromButton(btn.getText().toString());
			}
		});

		Button printButton = (Button) findViewById(ViewIds.buttonPrintReceipt);
		printButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPrintReceipt();
			}
		});

		Button viewReceiptButton = (Button) findViewById(ViewIds.buttonViewReceipt);
		viewReceiptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onViewReceipt();
			}
		});

		Intent intent = getIntent();
		messageId = intent.getStringExtra("MessageId");

		InitTextToSpeech();
		populate();
		playNotificationSound();

		sendDialog = new ProgressDialog(this);
		sendDialog.setTitle(getString(StringResourceIds.app_name));
		sendDialog.setMessage(getString(StringResourceIds.gui_transmitting_data_ppp));
		sendDialog.setButton(getString(StringResourceIds.gui_hide),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		ContentResolver cr = getContentResolver();
		messageObserver = new MessageObserver(contentHandler);

		// notifyForDescendants is true, so item URIs such as messages/<id> from inserts also reach
		// the observer.
		cr.registerContentObserver(MessageCp.authorityUri(messagesAuthority), true,
				messageObserver);

		sendObserver = new SendMessageObserver(contentHandler);

		cr.registerContentObserver(SendMessageCp.authorityUri(sendAuthority), true, sendObserver);

		fsm.getStateAfterStatus(mMessage);
	}

	@Override
	protected void onDestroy() {

		// Stops the countdown first, so no tick touches the views or the released pool.
		if (countdownTimer != null) {
			countdownTimer.cancelAll();
		}
		ContentResolver cr = getContentResolver();
		cr.unregisterContentObserver(this.messageObserver);
		cr.unregisterContentObserver(this.sendObserver);

		soundPool.release();
		// Nulling the pool turns later playSound and playBeep calls, such as pending retries, into
		// no-ops.
		soundPool = null;

		// Speech is stopped before shutdown releases the engine.
		StopSpeakingFsm();

		if (this.tts != null) {
			this.tts.shutdown();
		}

		super.onDestroy();
	}

	/**
	 * Runs on contentHandler from onCreate, so onChange updates views on that thread; self-changes
	 * are delivered too, such as the flag updates this activity writes.
	 */
	class MessageObserver extends ContentObserver {

		public MessageObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Repopulates before notifying, so notifyReplied sees the freshly loaded reply text.
			populate();
			notifyReplied();
			super.onChange(selfChange);
		}

	}

	/**
	 * Keeps its own SendMessageStore and reuses it for every onChange check of the pending reply.
	 */
	class SendMessageObserver extends ContentObserver {
		SendMessageStore sendRequest;

		public SendMessageObserver(Handler handler) {
			super(handler);
			sendRequest = new SendMessageStore(MessageActivity.this, sendAuthority);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			Logger2.logInfo("ip30", "Send message db changed.");

			onSendResult(this.sendRequest);

			super.onChange(selfChange);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.menu_message, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		// Navigate tries to start navigation, status shows the status and closes, and any other
		// item goes to the superclass.
		if (id == ViewIds.itemNavigateTo) {
			navigateTo();
			return true;
		} else if (id == ViewIds.itemStatus) {
			showStatusAndFinish();

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
