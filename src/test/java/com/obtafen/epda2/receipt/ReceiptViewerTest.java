/*
 * Checks ReceiptActivity2 with a receipt in XML. Each Line element becomes one line of text, and
 * the line with the QRM appearance also becomes a QR image. Print starts PrintingService2 with the
 * same XML marked as a copy. A failed-print broadcast hides the progress bar and shows a toast.
 * With an idle time the screen closes itself, returning RESULT_CANCELED marked as automatic.
 * Without one, it counts down from about three minutes, and Close returns RESULT_OK. A printer
 * name of None hides the print button.
 */
package com.obtafen.epda2.receipt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtafen.epda2.PrintingService2;
import com.obtafen.epda2.R;
import com.obtafen.epda2.settings.SettingsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receipt viewer. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptViewerTest {

    /**
     * Three lines: a centred one, a plain one and one drawn as a QR code whose text also appears.
     */
    private static final String XML = "<ePay><Print><Line Align='C'>Taxi 12</Line><Line>Fahrpreis 12,50 EUR</Line>"
            + "<Line Appearance='QRM'>R-4711</Line></Print></ePay>";
    private final Context context = RuntimeEnvironment.getApplication();

    private static Activity show(Intent intent) {
        Activity activity = Robolectric.buildActivity(ReceiptActivity2.class, intent).setup().get();
        // Runs the work posted during setup before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The idle timer counts real time: waits for the fragment's one-second ticks. */
    private static void waitFor(Activity activity, long ms) throws InterruptedException {
        // Up to ms/100 rounds of a 100 ms real sleep and a looper idle, stopping early once the
        // activity finishes; 4000 ms gives at most 40 rounds.
        for (long i = 0; i < ms / 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsTextAndQrCodePrintsACopyAndClosesItselfWhenIdle() throws Exception {
        // An idle time of 1500 ms; the activity must finish within the 4000 ms wait below.
        Activity activity = show(ReceiptActivity2.Companion.createIntent(context, XML, 1500));
        // Each Line becomes one line of text ending in a newline, QR content included.
        assertEquals("Taxi 12\nFahrpreis 12,50 EUR\nR-4711\n", ((TextView) activity.findViewById(R.id.textViewReceiptText)).getText().toString());
        ImageView qr = activity.findViewById(R.id.imageViewQr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        activity.findViewById(R.id.buttonPrint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent print = shadowOf(activity).getNextStartedService();
        assertEquals(PrintingService2.class.getName(), print.getComponent().getClassName());
        assertEquals(XML, print.getStringExtra("XmlReceipt"));
        assertTrue(print.getBooleanExtra("Copy", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarPrinting).getVisibility());
        // The printing service's finish broadcast, reporting no success.
        context.sendBroadcast(new Intent("com.obtafen.epda2.printer2").putExtra("ServiceFinished", true).putExtra("Success", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarPrinting).getVisibility());
        assertEquals(context.getString(R.string.gui_the_receipt_could_not_be_printed), ShadowToast.getTextOfLatestToast());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAutoCloseNotification).getVisibility());
        waitFor(activity, 4000);
        assertTrue(activity.isFinishing());
        // Closing by the idle timer yields RESULT_CANCELED, and the result intent marks it
        // automatic.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(ReceiptActivity2.WasAutomaticallyClosed(shadowOf(activity).getResultIntent()));
    }

    @Test
    public void withoutIdleTimeItWaitsThreeMinutesNoPrinterHidesPrintAndCloseReturnsOk() throws Exception {
        ContentValues values = new ContentValues();
        values.put("PrinterName", "None");
        context.getContentResolver().update(SettingsContract.CONTENT_URI, values, null, null);

        Activity activity = show(ReceiptActivity2.CreateIntent(context, XML));
        // PrinterName None, set above through the settings provider, hides the print button.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPrint).getVisibility());
        waitFor(activity, 1200);
        assertFalse(activity.isFinishing());
        String left = ((TextView) activity.findViewById(R.id.textViewAutoCloseNotification)).getText().toString();
        // About a second into a three-minute (180 s) countdown; the pattern allows 150 to 179 s of
        // slack.
        assertTrue(left, left.matches("Schließt automatisch in 1[5-7]\\d s"));

        activity.findViewById(R.id.buttonClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Close returns RESULT_OK and is not marked automatic.
        assertFalse(ReceiptActivity2.WasAutomaticallyClosed(shadowOf(activity).getResultIntent()));
    }
}
