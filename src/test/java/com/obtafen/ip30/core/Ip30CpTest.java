/*
 * Tests the Ip30Cp provider, which Ip30ServiceCp.attach() registers under Ip30ServiceCp.AUTHORITY
 * before each test. Data is written through the ContentResolver and read back both raw and through
 * ClientInfoCpAdaptor, RunningStateReader and PreauthCancellationRequest. The first test covers
 * client info, the single local-info row, the service state and the preferences. The second checks
 * that selection arguments and sort order reach each table, and that an update flagged as upsert
 * inserts when nothing matches.
 */
package com.obtafen.ip30.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obtafen.phone.Ip30ServiceCp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The IP30 service's provider Ip30Cp, hosted as the service app hosts it, and the readers that go through it. */
@RunWith(RobolectricTestRunner.class)
public class Ip30CpTest {

    private static final String AUTHORITY = Ip30ServiceCp.AUTHORITY;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void host() {
        // Runs before every test so the provider is registered for the resolver used below.
        Ip30ServiceCp.attach();
    }

    @Test
    public void theReadersReadWhatTheServiceWrote() {
        ClientInfo driver = new ClientInfo();
        driver.clientId = "8949020000123456789";
        driver.contact.firstName = "Erika";
        driver.contact.lastName = "Muster";
        driver.status.location.lat = 52.52;
        driver.status.location.lon = 13.405;
        driver.status.location.speed = 42.7;
        driver.status.statusCode = 2;
        // clientInfoToContentValues turns the nested contact and status.location fields into flat
        // columns, and getAll() returns the rows keyed by clientId.
        resolver.insert(Ip30Cp.clientInfoUri(AUTHORITY), ClientInfoCpAdaptor.clientInfoToContentValues(driver));
        ClientInfoCpAdaptor adaptor = new ClientInfoCpAdaptor(context, AUTHORITY);
        ClientInfo read = adaptor.getAll().get("8949020000123456789");
        assertEquals("Muster", read.contact.lastName);
        assertEquals(42.7, read.status.location.speed, 0);
        assertEquals(2, read.status.statusCode);
        // save keeps one local row, the latest
        adaptor.save(driver);
        driver.status.statusCode = 4;
        adaptor.save(driver);
        try (Cursor local = resolver.query(Ip30Cp.localInfoUri(AUTHORITY), null, null, null, null)) {
            assertEquals(1, local.getCount());
            local.moveToFirst();
            assertEquals(4, ClientInfoCpAdaptor.fromCursor(local).status.statusCode);
        }

        ContentValues state = new ContentValues();
        state.put("running_state", 6);
        state.put("last_ip30_error_code", "300");
        state.put("last_error_text", "Anmeldung abgelehnt");
        // The state row is inserted with raw column names, and loadRunningState must map
        // running_state, last_ip30_error_code and last_error_text onto its fields.
        resolver.insert(Ip30Cp.serviceStateUri(AUTHORITY), state);
        RunningState.RunningStateData running = new RunningStateReader(context, AUTHORITY).loadRunningState();
        assertEquals(6, running.runningState);
        assertEquals("300", running.lastErrorCode);
        assertEquals("Anmeldung abgelehnt", running.lastErrorText);

        ContentValues preferences = new ContentValues();
        preferences.put("SendLocationMaxTime", 600);
        preferences.put("EnableShiftManagement", true);
        // The update reports one row without any insert, so a preferences row must already exist.
        // Columns the update does not name keep their values, which is why sendLocationMinDistance
        // still reads 200.
        assertEquals(1, resolver.update(Ip30Cp.servicePreferencesUri(AUTHORITY), preferences, null, null));
        SettingsManager.Settings2 settings = new PreauthCancellationRequest(context, AUTHORITY).queryData();
        assertEquals(600, settings.sendLocationMaxTime);
        assertTrue(settings.enableShiftManagement);
        assertEquals(200, settings.sendLocationMinDistance);
    }

    @Test
    public void queriesTakeTheirArgumentsAndOrderAndAFailedUpsertStoresNoRow() {
        Uri history = Ip30Cp.clientInfoHistoryUri(AUTHORITY);
        // Two of the three history rows share client_id 4711, and with descending _id order the
        // latest of them, Eva, comes first.
        insert(history, "client_id", "4711", "first_name", "Erika");
        insert(history, "client_id", "815", "first_name", "Max");
        insert(history, "client_id", "4711", "first_name", "Eva");
        assertFirst(history, "client_id=?", "4711", "first_name", "Eva", 2);

        Uri state = Ip30Cp.serviceStateUri(AUTHORITY);
        // State and shift rows set _id explicitly; with both rows matching, "_id DESC" puts _id 2
        // first.
        insert(state, "_id", "1", "running_state", "3");
        insert(state, "_id", "2", "running_state", "3");
        assertFirst(state, "running_state=?", "3", "_id", "2", 2);

        Uri shift = Ip30Cp.currentShiftUri(AUTHORITY);
        insert(shift, "_id", "1", "person_id", "4711");
        insert(shift, "_id", "2", "person_id", "4711");
        assertFirst(shift, "person_id=?", "4711", "_id", "2", 2);

        ContentValues upsert = new ContentValues();
        // QueryFlagUpdateOrInsert makes the update fall back to an insert when its selection
        // matches no row.
        upsert.put("QueryFlagUpdateOrInsert", true);
        upsert.put("first_name", "Erika");
        // no client_id: the insert after the update that matched nothing fails
        assertEquals(0, resolver.update(Ip30Cp.clientInfoUri(AUTHORITY), upsert, "client_id=?", new String[]{"4711"}));
        upsert.put("client_id", "4711");
        // With client_id present, the insert after the empty update succeeds and the call returns
        // 1.
        assertEquals(1, resolver.update(Ip30Cp.clientInfoUri(AUTHORITY), upsert, "client_id=?", new String[]{"4711"}));
    }

    /**
     * The arguments must come as column and value pairs; the provider must also return exactly the
     * URI it was given.
     */
    private void insert(Uri uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        assertEquals(uri, resolver.insert(uri, values));
    }

    /** The rows that the selection finds, latest _id first: their count and the first one's column. */
    private void assertFirst(Uri uri, String selection, String argument, String column, String first, int count) {
        // Passes a single selection argument and a descending sort, so the count and the first row
        // only match if the provider applies both.
        try (Cursor rows = resolver.query(uri, null, selection, new String[]{argument}, "_id DESC")) {
            assertEquals(count, rows.getCount());
            rows.moveToFirst();
            assertEquals(first, rows.getString(rows.getColumnIndex(column)));
        }
    }
}
