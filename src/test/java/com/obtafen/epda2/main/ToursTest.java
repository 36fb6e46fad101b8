/*
 * Checks tours from the main screen. Before each test the QueryTourDestination setting is set to 1
 * through the settings provider, so starting a tour opens the destination picker. Only then is
 * MainActivity built, so it starts with that setting. The picked destination is reported as a
 * Status intent to SimpleIp30Service and shown as tour info. That info survives a rebuilt activity
 * and is cleared by a confirmed cancel. The last test reads the tour entry stored in Room once the
 * fragment displays it.
 */
package com.obtafen.epda2.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obtafen.epda2.R;
import com.obtafen.epda2.destinations.DestinationsActivity;
import com.obtafen.epda2.ip30.SimpleIp30Service;
import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.epda2.tour.TourDb;
import com.obtafen.epda2.tour.TourEntry;
import com.obtafen.phone.Taximeter;
import com.obtafen.taximeter.TaximeterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tour started with a destination, reported, restored after a restart and cancelled; the tour recording in Room. */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;

    @Before
    public void mainScreen() {
        ContentValues settings = new ContentValues();
        settings.put("QueryTourDestination", 1);
        app.getContentResolver().update(SettingsContract.CONTENT_URI, settings, null, null);
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    String tourInfo() {
        return ((TextView) main.get().findViewById(R.id.textViewTourInfo)).getText().toString();
    }

    /** The next status report the app handed to SimpleIp30Service. */
    Intent statusReport() {
        Intent service;
        // Skips every started service that is not SimpleIp30Service or has no Status extra; if the
        // queue runs out, service is null and the loop throws instead of waiting.
        do service = shadowOf(app).getNextStartedService();
        while (!SimpleIp30Service.class.getName().equals(service.getComponent().getClassName()) || !service.hasExtra("Status"));
        return service;
    }

    /** The app closed and started again. */
    void restart() {
        // Ends the whole lifecycle and builds a new activity, so anything shown afterwards must
        // come from stored state.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void aTourBegunWithThePickedDestinationIsReportedRestoredAfterARestartAndCancelled() {
        main.get().findViewById(R.id.buttonStartTour).performClick();
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(DestinationsActivity.class.getName(), picker.getComponent().getClassName());
        // Returns the picker's result as if destination 2, Flughafen, had been chosen.
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(DestinationsActivity.DESTINATION_ID, "2").putExtra(DestinationsActivity.DESTINATION_TEXT, "Flughafen"));
        Intent report = statusReport();
        // Status 1 while the tour runs; the cancel below reports 0.
        assertEquals(1, report.getIntExtra("Status", -1));
        assertEquals("2", report.getStringExtra("DestinationId"));
        assertEquals("Flughafen", report.getStringExtra("DestinationTEXT"));
        assertTrue(tourInfo().startsWith("Tour seit "));
        String begun = tourInfo();

        restart();
        assertEquals(begun, tourInfo());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.buttonCancelTour).getVisibility());

        main.get().findViewById(R.id.buttonCancelTour).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, statusReport().getIntExtra("Status", -1));
        assertEquals("", tourInfo());
        // the backup a cancelled tour leaves restores none
        restart();
        assertEquals("", tourInfo());
        // The cancel button is INVISIBLE rather than GONE when no tour runs.
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.buttonCancelTour).getVisibility());
    }

    @Test
    public void theMeterTurningBusyBeginsATourWithThePickedDestination() throws Exception {
        Taximeter.attach(app);
        ServiceController<TaximeterService> meter = Robolectric.buildService(TaximeterService.class,
                TaximeterService.createStartIntent(app, null)).create().startCommand(0, 1);
        Thread.sleep(1000);
        // The meter turning busy makes the main screen request the destination picker; the test
        // waits for that request.
        Taximeter.command(Arrays.asList("taximeter", "busy"));
        StandIns.await(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        // The service is no longer needed once the picker has been requested.
        meter.destroy();
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(DestinationsActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(DestinationsActivity.DESTINATION_ID, "3").putExtra(DestinationsActivity.DESTINATION_TEXT, "Messe"));
        assertEquals("3", statusReport().getStringExtra("DestinationId"));
        assertTrue(tourInfo().startsWith("Tour seit "));
    }

    /** The tour recorded last, once the fragment shows it (Room is read off the main thread). */
    TourEntry recorded(String expected) throws Exception {
        // Waits until the fragment's text contains the expected field, then reads the current
        // entry on another thread, because Room rejects queries on the main thread by default.
        TextView info = main.get().findViewById(R.id.TextViewTourInfo);
        StandIns.await(() -> info.getText().toString().contains(expected));
        return Executors.newSingleThreadExecutor().submit(TourDb.getInstance(app).tourDao()::getCurrent).get();
    }

    @Test
    public void theTourFragmentRecordsTheBeginAndTheCancelWithItsReason() throws Exception {
        main.get().findViewById(R.id.ButtonStartTour).performClick();
        // An open tour shows an end time of -1.
        TourEntry begun = recorded("endTimeMs=-1");
        assertTrue(begun.getStartTimeMs() > 0);
        main.get().findViewById(R.id.ButtonCancelTour).performClick();
        // The cancel shows end reason 3 on the same entry: same id and start time, and an end time
        // no earlier than the start.
        TourEntry cancelled = recorded("endReason=3");
        assertEquals(begun.getId(), cancelled.getId());
        assertTrue(cancelled.getEndTimeMs() >= begun.getStartTimeMs());
        assertEquals(begun.getStartTimeMs(), cancelled.getStartTimeMs());
    }
}
