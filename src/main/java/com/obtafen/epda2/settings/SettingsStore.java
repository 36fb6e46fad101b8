/*
 * Reads and writes the app settings through the content provider at SettingsContract.CONTENT_URI,
 * mapping its columns to and from a Settings.Data object. loadSettings queries once and copies
 * each column it finds into a fresh Data, so a field keeps its default when its column is absent
 * or the query returns no cursor. saveSettings writes every field in one update, while the
 * single-purpose update methods write only one or two columns and leave the rest alone. Booleans
 * travel as the integers 1 and 0 and are read back with a nonzero test. Every write passes a null
 * selection, leaving the choice of rows to the provider.
 */
package com.obtafen.epda2.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SettingsStore {
    /**
     * Source of the ContentResolver used by every read and write; kept for the lifetime of the
     * store.
     */
    private final Context context;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Always returns a Data object: when the query returns null, every read is skipped and the
     * caller gets the defaults of a new Settings.Data.
     */
    public Settings.Data loadSettings() {
        Settings.Data d = new Settings.Data();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(SettingsContract.CONTENT_URI, SettingsContract.COLUMNS, null, null, null);
        if (c != null) {
            // All values are read from this single first row.
            c.moveToFirst();
            // Each value is read only when getColumnIndex finds its column (index 0 or more), so a
            // provider that omits a column leaves that field unchanged instead of failing.
            int index = c.getColumnIndex("ServerId");
            if (index >= 0)
                d.serverId = c.getString(index);
            index = c.getColumnIndex("ManualSimSerialNumber");
            if (index >= 0)
                d.manualSimSerialNumber = c.getString(index);
            index = c.getColumnIndex("DeviceID");
            if (index >= 0)
                d.deviceId = c.getString(index);
            index = c.getColumnIndex("Phone");
            if (index >= 0)
                d.phone = c.getString(index);
            index = c.getColumnIndex("Password");
            if (index >= 0)
                d.password = c.getString(index);
            index = c.getColumnIndex("Currency");
            if (index >= 0)
                d.currency = c.getString(index);
            index = c.getColumnIndex("Vat1");
            if (index >= 0)
                d.vat1 = c.getInt(index);
            index = c.getColumnIndex("Vat2");
            if (index >= 0)
                d.vat2 = c.getInt(index);
            index = c.getColumnIndex("NextStan");
            if (index >= 0)
                d.nextStan = c.getInt(index);
            index = c.getColumnIndex("XmlReceiptHeader");
            if (index >= 0)
                d.xmlReceiptHeader = c.getString(index);
            index = c.getColumnIndex("BtApi");
            if (index >= 0)
                d.btApi = c.getInt(index);
            index = c.getColumnIndex("BtWorkaround1");
            // Integer flags become booleans by a nonzero test, e.g. a stored 1 or 2 gives true and
            // 0 gives false.
            if (index >= 0)
                d.btWorkaround1 = c.getInt(index) != 0;
            index = c.getColumnIndex("LastVat");
            if (index >= 0)
                d.lastVat = c.getInt(index);
            index = c.getColumnIndex("PrinterName");
            if (index >= 0)
                d.printerName = c.getString(index);
            index = c.getColumnIndex("CardReaderName");
            if (index >= 0)
                d.cardReaderName = c.getString(index);
            index = c.getColumnIndex("TaximeterMac");
            if (index >= 0)
                d.taximeterMac = c.getString(index);
            index = c.getColumnIndex("TaximeterDeviceName");
            if (index >= 0)
                d.taximeterDeviceName = c.getString(index);
            index = c.getColumnIndex("DoNotUseTaximeter");
            if (index >= 0)
                d.doNotUseTaximter = c.getInt(index) != 0;
            index = c.getColumnIndex("ManualTourBegin");
            if (index >= 0)
                d.manualTourBegin = c.getInt(index) != 0;
            index = c.getColumnIndex("ReverseBusySwitch");
            if (index >= 0)
                d.reverseBusySwitch = c.getInt(index) != 0;
            index = c.getColumnIndex("VoiceControl");
            if (index >= 0)
                d.voiceControl = c.getInt(index) != 0;
            index = c.getColumnIndex("HideForeignDeviceButton");
            if (index >= 0)
                d.hideForeignDeviceButton = c.getInt(index) != 0;
            // KeepScreenOn and KeepServicesAwake are read as plain ints, not booleans, so any
            // stored number comes back unchanged.
            index = c.getColumnIndex("KeepScreenOn");
            if (index >= 0)
                d.keepScreenOn = c.getInt(index);
            index = c.getColumnIndex("KeepServicesAwake");
            if (index >= 0)
                d.keepServicesAwake = c.getInt(index);
            index = c.getColumnIndex("UseIp30Messenger");
            if (index >= 0)
                d.useIp30Messenger = c.getInt(index) != 0;
            index = c.getColumnIndex("QueryTip");
            if (index >= 0)
                d.queryTip = c.getInt(index) != 0;
            index = c.getColumnIndex("QueryTourDestination");
            if (index >= 0)
                d.queryTourDestination = c.getInt(index) != 0;
            index = c.getColumnIndex("TransactionLoggingSystem");
            if (index >= 0)
                d.transactionLoggingSystem = c.getString(index);
            index = c.getColumnIndex("SavePaper");
            if (index >= 0)
                d.savePaper = c.getInt(index) != 0;
            index = c.getColumnIndex("PrivacyStatementAgreedVersion");
            if (index >= 0)
                d.privacyStatementAgreedVersion = c.getInt(index);
            // Closed once the last column is copied; the cursor is not used after this point.
            c.close();
        }
        return d;
    }

    /**
     * Writes only the privacy column, so the other settings stay as they are.
     */
    public void updatePrivacyStatementAgreedVersion(int agreedVersion) {
        ContentValues values = new ContentValues();
        values.put("PrivacyStatementAgreedVersion", agreedVersion);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }

    /**
     * Writes every Data field in a single update; string fields that are null are put as null
     * values. The order of the puts does not matter because ContentValues is keyed by column name.
     */
    void saveSettings(Settings.Data d) {
        ContentValues values = new ContentValues();
        values.put("ServerId", d.serverId);
        values.put("DeviceID", d.deviceId);
        values.put("ManualSimSerialNumber", d.manualSimSerialNumber);
        values.put("Phone", d.phone);
        values.put("Password", d.password);
        values.put("Currency", d.currency);
        values.put("Vat1", d.vat1);
        values.put("Vat2", d.vat2);
        values.put("NextStan", d.nextStan);
        values.put("XmlReceiptHeader", d.xmlReceiptHeader);
        values.put("BtApi", d.btApi);
        // Stored as 1 or 0, the encoding that loadSettings turns back into a boolean with its
        // nonzero test.
        if (d.btWorkaround1)
            values.put("BtWorkaround1", 1);
        else
            values.put("BtWorkaround1", 0);
        values.put("LastVat", d.lastVat);
        values.put("PrinterName", d.printerName);
        values.put("CardReaderName", d.cardReaderName);
        values.put("TaximeterMac", d.taximeterMac);
        values.put("TaximeterDeviceName", d.taximeterDeviceName);
        if (d.doNotUseTaximter)
            values.put("DoNotUseTaximeter", 1);
        else
            values.put("DoNotUseTaximeter", 0);
        if (d.manualTourBegin)
            values.put("ManualTourBegin", 1);
        else
            values.put("ManualTourBegin", 0);
        if (d.reverseBusySwitch)
            values.put("ReverseBusySwitch", 1);
        else
            values.put("ReverseBusySwitch", 0);
        if (d.voiceControl)
            values.put("VoiceControl", 1);
        else
            values.put("VoiceControl", 0);
        if (d.hideForeignDeviceButton)
            values.put("HideForeignDeviceButton", 1);
        else
            values.put("HideForeignDeviceButton", 0);
        // Put as ints to match loadSettings, which reads these two columns with getInt and does
        // not convert them to booleans.
        values.put("KeepScreenOn", d.keepScreenOn);
        values.put("KeepServicesAwake", d.keepServicesAwake);
        if (d.useIp30Messenger)
            values.put("UseIp30Messenger", 1);
        else
            values.put("UseIp30Messenger", 0);
        if (d.queryTip)
            values.put("QueryTip", 1);
        else
            values.put("QueryTip", 0);
        if (d.queryTourDestination)
            values.put("QueryTourDestination", 1);
        else
            values.put("QueryTourDestination", 0);
        values.put("TransactionLoggingSystem", d.transactionLoggingSystem);
        if (d.savePaper)
            values.put("SavePaper", 1);
        else
            values.put("SavePaper", 0);
        values.put("PrivacyStatementAgreedVersion", d.privacyStatementAgreedVersion);

        // All columns go to the provider in one update call rather than one call per field.
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }

    /**
     * Single-column write; unlike saveSettings, it leaves every other column untouched.
     */
    public void updateLastVat(int lastVat) {
        ContentValues values = new ContentValues();
        values.put("LastVat", lastVat);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }

    /**
     * Package-private, like saveSettings, updatePassword and updatePhone, so only code in the
     * settings package can call it.
     */
    void updateManualSimSerialNumber(String manualSimSerialNumber) {
        ContentValues values = new ContentValues();
        values.put("ManualSimSerialNumber", manualSimSerialNumber);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }

    /**
     * Stores the value exactly as given; nothing is incremented here, so the caller supplies the
     * next number.
     */
    public void updateNextStan(int nextStan) {
        ContentValues values = new ContentValues();
        values.put("NextStan", nextStan);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }

    void updatePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("Password", password);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }

    void updatePhone(String phone) {
        ContentValues values = new ContentValues();
        values.put("Phone", phone);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }

    /**
     * Both VAT values go into one update, so they are written together rather than in two separate
     * calls.
     */
    public void updateVat(int vat1, int vat2) {
        ContentValues values = new ContentValues();
        values.put("Vat1", vat1);
        values.put("Vat2", vat2);

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(SettingsContract.CONTENT_URI, values, null, null);
    }
}
