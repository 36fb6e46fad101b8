/*
 * Writes through ActivityTimestamps and StorageDataSource and reads the values back, through the
 * activity provider or the stored preferences.
 */
package com.obtafen.epda2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The last-activity times and the dynamical storage, through their providers. */
@RunWith(RobolectricTestRunner.class)
public class SmallStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lastActivityTimesAreStoredOncePerName() {
        ActivityTimestamps timestamps = new ActivityTimestamps(context);
        // A name never recorded reads as 0.
        assertEquals(0, timestamps.getLastTime("Ip30ServiceCheckLocation"));
        long before = System.currentTimeMillis();
        timestamps.recordActivity("Ip30ServiceCheckLocation");
        timestamps.recordActivity("Ip30ServiceCheckLocation");
        assertTrue(timestamps.getLastTime("Ip30ServiceCheckLocation") >= before);
        // Recording the same name twice leaves one row, holding a time no earlier than before.
        try (Cursor rows = context.getContentResolver().query(ActivityContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        // a row without a name is dropped
        ContentValues nameless = new ContentValues();
        nameless.put("Time", 5L);
        // This row has a Time but no name, so the count stays at 1.
        context.getContentResolver().insert(ActivityContract.CONTENT_URI, nameless);
        try (Cursor rows = context.getContentResolver().query(ActivityContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void dynamicalStorageKeepsEachValueAndReportsOnlyChanges() {
        StorageDataSource storage = new StorageDataSource(context);
        assertFalse(storage.read().hasDriverId());
        assertTrue(storage.writePaymentTime(1700000000000L));
        assertTrue(storage.writeShiftRevenue(4250));
        assertTrue(storage.writeDriverId(17));
        // Each write returns true when it changes the stored value, and false when the value is
        // already stored.
        assertFalse(storage.writeDriverId(17));
        DynamicalStorage.Data data = storage.read();
        assertEquals(1700000000000L, data.lastSuccessfulPaymentTime);
        assertEquals(4250, data.taximeterShiftRevenue);
        assertEquals(17, data.lastDriverId);
    }

    @Test
    public void theFirstWriteAfterARestartKeepsTheOtherStoredValues() {
        // stored by the app's previous process
        context.getSharedPreferences("dynamical_storage", 0).edit().putInt("TaximeterShiftRevenue", 4030).putInt("LastDriverId", 17).commit();
        StorageDataSource storage = new StorageDataSource(context);
        // This first write must merge into the existing values rather than replace them, which the
        // two reads below confirm.
        assertTrue(storage.writePaymentTime(1700000000000L));
        assertEquals(4030, storage.read().taximeterShiftRevenue);
        assertEquals(17, storage.read().lastDriverId);
    }
}
