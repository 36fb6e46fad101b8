/*
 * Drives the main screen under Robolectric through the taximeter's record store. A record inserted
 * through TaximeterCpAdapter must appear on the first screen line and be spoken once. After the
 * green key it must be sent, removed from the store and added to the shift revenue. The second
 * test stores two already-synced trips before the screen opens and checks that a later trip is
 * still counted. PaymentServer is stopped after each test.
 */
package com.obtafen.epda2.main;

import android.app.Application;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.obtafen.epda2.R;
import com.obtafen.epda2.StorageDataSource;
import com.obtafen.phone.PaymentServer;
import com.obtafen.taximeter.TaximeterCp;
import com.obtafen.taximeter.TaximeterCpAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.obtafen.epda2.main.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Through the main screen: a trip record that the taximeter service stores is announced,
 * synchronised after the countdown, counted in the shift revenue and marked as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterRecordsTest {

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        PaymentServer.stop();
    }

    @Test
    public void aStoredTripIsAnnouncedSynchronisedCountedAndMarkedOnce() throws Exception {
        // The last two arguments set the VoiceControl setting to 1, so the stored price is also
        // spoken aloud.
        MainActivity main = StandIns.mainScreen(app, "8949020000123456789", "VoiceControl", "1");
        TextView line1 = main.findViewById(R.id.TextViewSchreenLine1);
        TextView line2 = main.findViewById(R.id.textViewSchreenLine2);

        TaximeterCpAdapter taximeter = new TaximeterCpAdapter(app);
        // Version 0, a price of 1250 and a running total of 1250; the screen renders the price as
        // 12,50 EUR.
        taximeter.insertRecord(System.currentTimeMillis(), TaximeterPaymentTest.trip(0, 1250, 1250));
        // Lets the main looper run the work the insert queued before the screen and the speech are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Taxameter 12,50 EUR", line1.getText().toString());
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // Exactly one utterance: the tour-costs format filled with 12 euros and 50 cents.
        assertEquals(List.of(main.getString(R.string.gui_tour_costs_format, 12, 50)), spoken);

        main.findViewById(R.id.ButtonGreen).performClick();
        // The sync completes asynchronously, so the test polls until the second line shows the
        // fare.
        await(() -> line2.getText().toString().equals("Fahrpreis: 12,50 EUR"));
        // The sent record has left the store, so no first record remains.
        assertNull(taximeter.findFirstRecord());
        assertEquals(1250, new StorageDataSource(app).read().taximeterShiftRevenue);

        // the records change again: nothing more is sent, and the price is not announced again
        int sent = PaymentServer.requests.size();
        // A further change notification, with nothing new stored; idling six seconds lets any
        // delayed main-looper task, such as a countdown, fire.
        app.getContentResolver().notifyChange(TaximeterCp.recordsUri(), null);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(sent, PaymentServer.requests.size());
        // Still only the one announcement from before the sync.
        assertEquals(1, spoken.size());
    }

    @Test
    public void aTripAfterTheMeterCounterWrappedIsCheckedAgainstTheTripJustBeforeIt() throws Exception {
        TaximeterCpAdapter taximeter = new TaximeterCpAdapter(app);
        // two sent trips of version 0, 256 trips apart: the meter's counter wrapped between them
        for (int total : new int[] {100000, 20000}) {
            byte[] sent = TaximeterPaymentTest.trip(0, 1500, total);
            taximeter.insertRecord(System.currentTimeMillis(), sent);
            // Marking both as synced leaves only the trip inserted after the screen opens to be
            // sent.
            taximeter.markSynced(sent);
        }
        MainActivity main = StandIns.mainScreen(app, "8949020000123456789");
        taximeter.insertRecord(System.currentTimeMillis(), TaximeterPaymentTest.trip(1, 1250, 21250));
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.ButtonGreen).performClick();
        // The revenue is only the new trip's 1250, with neither 1500 of the earlier trips.
        await(() -> new StorageDataSource(app).read().taximeterShiftRevenue == 1250);
    }
}
