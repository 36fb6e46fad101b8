/*
 * Drives the card-reader service, the card checks and the card-payment screens under Robolectric,
 * with CardReader.swipe feeding in the tracks. Before each test, attachReader attaches CardReader
 * to the application and collects every broadcast on the reader-service action into one shared
 * list. awaitEvent polls that list for an EventName code and then clears it. finish checks that
 * the service stopped itself and returns the last collected broadcast. The service tests wait for
 * event 1 before the first swipe and call finish only after event 4; the other tests build
 * CardChecker, PaymentCard and the entry-method and identity activities directly and check their
 * views and result codes.
 */
package com.obtafen.epda2;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.ImageView;

import com.obtafen.phone.CardReader;
import com.obtafen.phone.Speech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card reader, and the entry method and identity screens of the card payment, with the card checks. */
@RunWith(RobolectricTestRunner.class)
public class CardEntryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver in attachReader; awaitEvent clears it on a match,
     * so events collected before a wait are dropped once that wait succeeds.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void attachReader() {
        CardReader.attach(app);
        // Not exported, so only broadcasts from within the app are collected, and they arrive only
        // when the main looper is idled.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.obtafen.epda2.readerService"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Waits up to 500 rounds of 10 ms for a broadcast whose EventName equals code. Each round
     * idles the main looper first so queued broadcasts reach the receiver. An intent without
     * EventName reads as 0, so a code of 0 would match any such intent.
     */
    private Intent awaitEvent(int code) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getIntExtra("EventName", 0) == code) {
                    // Clearing drops every intent collected so far, not only the match, so the
                    // next wait sees only newer events.
                    broadcasts.clear();
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // The message carries the code, so a failure shows which event never came.
        throw new AssertionError("no event " + code);
    }

    /**
     * Precondition: the service has already stopped itself. Destroying it and idling delivers
     * anything still queued. The last intent collected since the previous wait is taken as the
     * finished result, and an empty list throws IndexOutOfBoundsException.
     */
    private Intent finish(ServiceController<ReaderService> service) {
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void readerServiceBroadcastsTheSwipedTracksEncryptedWithTheCallersKey() throws Exception {
        // The same read intent must be kept: getKey and getIv take the key and IV back out of it
        // to decrypt the tracks of the finished broadcast.
        Intent read = ReaderService.createReadIntent(app);
        ServiceController<ReaderService> service = Robolectric.buildService(ReaderService.class, read).create().startCommand(0, 1);
        awaitEvent(1);
        // The first track is empty; the second and third swiped tracks come back at indexes 1 and
        // 2 of getTracks.
        CardReader.swipe("", "4111111111111111=2512101", "0123=4567");
        awaitEvent(4);
        Intent finished = finish(service);
        assertTrue(finished.getBooleanExtra("Success", false));
        // There is no plain Track2 extra, so the tracks can only be read decrypted through
        // getTracks.
        assertFalse(finished.hasExtra("Track2"));
        String[] tracks = ReaderService.getTracks(finished, ReaderService.getKey(read), ReaderService.getIv(read));
        assertEquals("4111111111111111=2512101", tracks[1]);
        assertEquals("0123=4567", tracks[2]);
    }

    @Test
    public void aSwipeTheChecksRefuseAsksAgainOrEndsWithoutTracks() throws Exception {
        ServiceController<ReaderService> service = Robolectric.buildService(ReaderService.class, ReaderService.createReadIntent(app))
                .create().startCommand(0, 1);
        awaitEvent(1);
        // A swipe with an empty second track is answered with event 3, and the service keeps
        // running for another swipe.
        CardReader.swipe("", "", "0123=4567");
        awaitEvent(3);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // 4111111111111112 fails the Luhn check where 4111111111111111 passes, so this swipe ends
        // the read with Success false and without the Track2E extra.
        CardReader.swipe("", "4111111111111112=2512", "");
        awaitEvent(4);
        Intent finished = finish(service);
        assertFalse(finished.getBooleanExtra("Success", true));
        assertFalse(finished.hasExtra("Track2E"));
    }

    @Test
    public void cardCheckerRetriesOnceForUnknownCardsAndRefusesAWrongCheckDigit() {
        // One checker is reused, so its retry state carries over between calls: an unknown card
        // first gets TRY_ONCE_MORE with tryAgain set, and the same tracks succeed on the next
        // call.
        CardChecker checker = new CardChecker();
        checker.check("", "0123=4567");
        assertTrue(checker.getState().tryAgain);
        checker.check("", "0123=4567");
        assertTrue(checker.getState().success);
        checker.check("9912345678=2512", "");
        assertEquals(CardChecker.CheckResult.TRY_ONCE_MORE, checker.getState().result);
        checker.check("9912345678=2512", "");
        assertTrue(checker.getState().success);
        // 5500000000000005 fails Luhn: doubling the leading 5 gives 1, plus the second 5 and the
        // final 5 makes 11, not a multiple of 10; this refusal leaves tryAgain false.
        checker.check("5500000000000005=2612", "");
        assertEquals(CardChecker.CheckResult.WRONG_CHECK_NUMBER, checker.getState().result);
        assertFalse(checker.getState().tryAgain);
    }

    @Test
    public void paymentCardReadsExpiryAndAccountFromTheTracks() {
        PaymentCard card = new PaymentCard();
        card.setTrack1("5500000000000004=2612101");
        assertEquals(PaymentType.MASTERCARD, card.getCardType());
        // The track holds the expiry after '=' as 2612 (year then month), and getExpiry returns it
        // month first as 1226.
        assertEquals(1226, card.getExpiry());
        // For these tracks the asserts expect the last eight digits before '=' in track 2
        // (000012345678) as the institute number, and the first ten digits after it
        // (1234567890123) as the account number.
        card.setTrack1("6712345678=2512");
        card.setTrack2("000012345678=1234567890123");
        assertEquals(PaymentType.LASTSCHRIFT, card.getCardType());
        assertEquals("12345678", card.getInstituteNumber());
        assertEquals("1234567890", card.getAccountNumber());
        assertEquals(PaymentCard.ValidationResult.OK, card.validate());
    }

    @Test
    public void entryMethodShowsTheMaskedButtonsAndReturnsTheChosenCode() {
        // Mask 5 is binary 101; per the asserts it shows the Magnetic and Manual buttons and hides
        // Barcode, NFC and dictation. A click on Manual finishes the screen with result code 4.
        Intent intent = new Intent(app, EntryMethodActivity.class).putExtra("ButtonMask", 5);
        EntryMethodActivity activity = Robolectric.buildActivity(EntryMethodActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonMagnetic).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ButtonBarcode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonManual).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ButtonNfc).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonDictate).getVisibility());
        activity.findViewById(R.id.ButtonManual).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultCode());

        // Without a ButtonMask extra the screen finishes at once with result code 0.
        EntryMethodActivity none = Robolectric.buildActivity(EntryMethodActivity.class, new Intent(app, EntryMethodActivity.class)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(0, shadowOf(none).getResultCode());
    }

    @Test
    public void entryMethodByVoiceReturnsTheSpokenMethod() {
        // Voice control is switched on in the "preferences" file, and a recognizer activity is
        // registered for ACTION_RECOGNIZE_SPEECH, so dictation finds an app to start. The
        // ResolveInfo needs an activityInfo with a package and a name.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("VoiceControl", true).commit();
        Intent recognizer = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizerApp = new ResolveInfo();
        recognizerApp.activityInfo = new ActivityInfo();
        recognizerApp.activityInfo.packageName = "speech.recognizer";
        recognizerApp.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(recognizer, recognizerApp);
        Intent intent = new Intent(app, EntryMethodActivity.class).putExtra("ButtonMask", 7).putExtra("UseVoiceInput", true);
        ActivityController<EntryMethodActivity> controller = Robolectric.buildActivity(EntryMethodActivity.class, intent).setup();
        EntryMethodActivity activity = controller.get();
        activity.findViewById(R.id.buttonDictate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals(recognizer.getAction(), asked.intent.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Manuell bitte");
        // Result -1 is Activity.RESULT_OK; the spoken "Manuell bitte" gives code 4, the same as a
        // click on the Manual button.
        shadowOf(activity).receiveResult(asked.intent, -1, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultCode());
    }

    @Test
    public void entryMethodByVoiceListensOnTheMainThreadWhenTheEngineEndsThePromptOnItsOwn() throws Exception {
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("VoiceControl", true).commit();
        Speech.attach(app);
        Intent intent = new Intent(app, EntryMethodActivity.class).putExtra("ButtonMask", 7).putExtra("UseVoiceInput", true);
        EntryMethodActivity activity = Robolectric.buildActivity(EntryMethodActivity.class, intent).setup().get();
        activity.findViewById(R.id.buttonDictate).performClick();
        UtteranceProgressListener listener = shadowOf(activity.tts).getUtteranceProgressListener();
        activity.tts.setOnUtteranceProgressListener(null);
        // onDone is called on a separate thread. After join no recognizer has been started; the
        // start shows up only once the main looper is idled, so the listener hands the work over
        // to the main thread.
        Thread engine = new Thread(() -> listener.onDone(""));
        engine.start();
        engine.join();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void confirmIdentityShowsThePhotoAndReturnsTheAnswer() {
        // a 2 x 3 pixel PNG
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGM4IScHRAwoFABEDQYZFCZhYwAAAABJRU5ErkJggg==";
        // The photo goes base64-encoded in the Photo element of the ePay response in the RESPONSE
        // extra, and it shows as a 2 by 3 bitmap in the image view; Confirm returns result code 1.
        Intent intent = new Intent(app, ConfirmIdentityActivity.class)
                .putExtra("RESPONSE", "<ePay Result=\"0\"><Identity><Photo>" + png + "</Photo></Identity></ePay>");
        ConfirmIdentityActivity activity = Robolectric.buildActivity(ConfirmIdentityActivity.class, intent).setup().get();
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewPhoto)).getDrawable();
        assertEquals(2, photo.getBitmap().getWidth());
        assertEquals(3, photo.getBitmap().getHeight());
        activity.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());

        // The same intent is reused with a response that has no Photo element: the image view
        // stays empty, and Reject returns result code 0.
        intent.putExtra("RESPONSE", "<ePay Result=\"0\"><Identity></Identity></ePay>");
        ConfirmIdentityActivity without = Robolectric.buildActivity(ConfirmIdentityActivity.class, intent).setup().get();
        assertNull(((ImageView) without.findViewById(R.id.imageViewPhoto)).getDrawable());
        without.findViewById(R.id.buttonReject).performClick();
        assertEquals(0, shadowOf(without).getResultCode());
    }
}
