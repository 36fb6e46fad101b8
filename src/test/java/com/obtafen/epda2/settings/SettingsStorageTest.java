/*
 * Checks that SettingsStore saves and loads the settings row through the settings content provider
 * under Robolectric. The first test starts from the defaults and saves a whole Settings.Data. It
 * then changes the two VAT values with a separate update and checks that the other fields survive.
 * The second test counts ContentObserver notifications on SettingsContract.CONTENT_URI caused by
 * repeated identical updates.
 */
package com.obtafen.epda2.settings;

import android.content.Context;
import android.database.ContentObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings row behind content://com.obtafen.epda2.settings, through SettingsStore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

    /**
     * The first assertions expect default values, so no settings row may carry over into a test
     * from another one.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedSettingsComeBackAndSingleUpdatesKeepTheRest() {
        SettingsStore store = new SettingsStore(context);
        Settings.Data data = store.loadSettings();
        assertEquals("PORTI-SC30", data.printerName);
        assertEquals(1900, data.vat1);
        assertTrue(data.useIp30Messenger);

        data.printerName = "SPP-R210";
        data.serverId = "boncard";
        data.doNotUseTaximter = true;
        data.hideForeignDeviceButton = true;
        data.transactionLoggingSystem = "Fiskaly";
        store.saveSettings(data);
        // updateVat runs after saveSettings, so the next load must show both the saved fields and
        // the new VAT values 2000 and 1000, with vat1 no longer at its default of 1900.
        store.updateVat(2000, 1000);

        Settings.Data loaded = store.loadSettings();
        assertEquals("SPP-R210", loaded.printerName);
        assertEquals("boncard", loaded.serverId);
        assertTrue(loaded.doNotUseTaximter);
        assertTrue(loaded.hideForeignDeviceButton);
        assertEquals("Fiskaly", loaded.transactionLoggingSystem);
        assertEquals(2000, loaded.vat1);
        assertEquals(1000, loaded.vat2);
    }

    @Test
    public void observersHearOnlyRealChanges() {
        // A one-element array lets the anonymous observer raise the count, which a plain local int
        // would not allow.
        int[] changes = {0};
        context.getContentResolver().registerContentObserver(SettingsContract.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        SettingsStore store = new SettingsStore(context);
        // Two writes of the same value 5 expect a single notification, so the second, unchanged
        // write must not notify.
        store.updateNextStan(5);
        store.updateNextStan(5);
        // Idling the main looper runs any notification callbacks that are still pending, so the
        // count is complete before it is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        assertEquals(5, store.loadSettings().nextStan);
    }
}
