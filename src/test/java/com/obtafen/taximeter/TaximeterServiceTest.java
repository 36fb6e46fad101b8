/*
 * Starts TaximeterService under Robolectric, drives the attached Taximeter with text commands and
 * checks what TaximeterCpAdapter reads back from the provider. Each step polls the adapter with
 * await because the service's updates arrive later, so a plain read right after a command could
 * still see the old state. Trips are checked as the fare totals of every cursor row, in row order.
 */
package com.obtafen.taximeter;

import android.app.Application;
import android.database.Cursor;

import com.obtafen.phone.Taximeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obtafen.epda2.main.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The taximeter's status and trips reach the taximeter provider through the service and its client. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TaximeterCpAdapter adapter = new TaximeterCpAdapter(app);

    @Test
    public void meterStatusAndTripsFillTheProvider() throws Exception {
        Taximeter.attach(app);
        ServiceController<TaximeterService> service = Robolectric.buildService(TaximeterService.class,
                TaximeterService.createStartIntent(app, null)).create().startCommand(0, 1);

        // Reading status or serial before the config turns valid could see a state the service has
        // not yet filled.
        await(() -> adapter.readState().config.isValid());
        TaximeterState state = adapter.readState();
        assertEquals(7, state.status);
        assertEquals("VERS 54.03.01", state.serial);
        // the busy contact, read reversed by the settings' default: closed while free
        assertTrue(state.config.isBusy());

        // Each busy command flips the contact: this one turns the read flag from true to false,
        // and the one after the first trip turns it back to true.
        Taximeter.command(Arrays.asList("taximeter", "busy"));
        await(() -> !adapter.readState().config.isBusy());

        Taximeter.command(Arrays.asList("taximeter", "trip", "1250", "3400"));
        Taximeter.command(Arrays.asList("taximeter", "busy"));
        Taximeter.command(Arrays.asList("taximeter", "trip", "2780", "7100"));
        // Both conditions are awaited together, because the second toggle and the two trips may
        // reach the provider at different times.
        await(() -> fares().size() == 2 && adapter.readState().config.isBusy());
        // Rows come back in the order the trips were sent, 1250 then 2780; the second trip numbers
        // are not checked here.
        assertEquals(Arrays.asList(1250, 2780), fares());
        assertEquals(4000, adapter.readFirstBlob().length);
        service.destroy();
    }

    /**
     * Decodes each row's payload as a TripRecord and keeps only its fare total; the try block
     * closes the cursor even when decoding throws.
     */
    private List<Integer> fares() {
        List<Integer> fares = new ArrayList<>();
        try (Cursor rows = adapter.queryAllCursor()) {
            while (rows.moveToNext()) fares.add(new TripRecord(TaximeterCpAdapter.readRecord(rows).payload).getFareTotal());
        }
        return fares;
    }
}
