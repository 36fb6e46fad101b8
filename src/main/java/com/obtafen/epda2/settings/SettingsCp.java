/*
 * Answers a query by reloading the settings and turning them into one cursor row. Answers an
 * update by reloading, applying the given columns to a copy, comparing the copy with what was
 * loaded and saving only when they differ. Both paths lock the one Settings instance and read or
 * replace its data field. toRow places values by position and applyValues matches column names as
 * strings, so a new setting needs an entry in each.
 */
package com.obtafen.epda2.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Exposes the settings that Settings keeps in the "preferences" file at SettingsContract.CONTENT_URI
 * as a one-row cursor with the SettingsContract.COLUMNS; booleans are 1 or 0. An update stores the
 * given columns and leaves the others as stored. Any other URI throws IllegalArgumentException.
 */
public class SettingsCp extends ContentProvider {

	/**
	 * Shared by query and update and guarded by synchronizing on it, since a provider can be
	 * called on several threads at once.
	 */
	private final Settings settings = new Settings();

	@Override
	public boolean onCreate() {
		return true;
	}

	private static int flag(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * MatrixCursor.addRow takes values by position, so this order must match
	 * SettingsContract.COLUMNS entry for entry. A swap puts values under the wrong names without
	 * any error.
	 */
	static Object[] toRow(Settings.Data d) {
		return new Object[]{
				d.deviceId, d.manualSimSerialNumber, d.phone,
				d.password, d.currency, d.vat1, d.vat2,
				d.nextStan, d.xmlReceiptHeader, d.serverId,
				d.btApi, flag(d.btWorkaround1), d.lastVat,
				d.printerName, d.cardReaderName, d.taximeterMac,
				d.taximeterDeviceName, flag(d.doNotUseTaximter),
				flag(d.manualTourBegin), flag(d.reverseBusySwitch),
				flag(d.voiceControl), flag(d.hideForeignDeviceButton),
				d.keepScreenOn, d.keepServicesAwake,
				flag(d.useIp30Messenger), flag(d.queryTip), flag(d.queryTourDestination),
				d.transactionLoggingSystem, flag(d.savePaper),
				d.privacyStatementAgreedVersion};
	}

	/**
	 * Copies the columns present in values; DeviceID is read from the device and is not stored.
	 */
	static void applyValues(ContentValues values, Settings.Data d) {
		// Keys matching no case fall through the switch and are ignored, so an update that names
		// only unknown columns changes nothing and returns 0.
		for (String key : values.keySet()) {
			switch (key) {
				case "ManualSimSerialNumber": d.manualSimSerialNumber = values.getAsString(key); break;
				case "Phone": d.phone = values.getAsString(key); break;
				case "Password": d.password = values.getAsString(key); break;
				case "Currency": d.currency = values.getAsString(key); break;
				case "Vat1": d.vat1 = values.getAsInteger(key); break;
				case "Vat2": d.vat2 = values.getAsInteger(key); break;
				case "NextStan": d.nextStan = values.getAsInteger(key); break;
				case "XmlReceiptHeader": d.xmlReceiptHeader = values.getAsString(key); break;
				case "ServerId": d.serverId = values.getAsString(key); break;
				case "BtApi": d.btApi = values.getAsInteger(key); break;
				// Any non-zero integer becomes true; for example, 2 is stored as true and reads
				// back as 1.
				case "BtWorkaround1": d.btWorkaround1 = values.getAsInteger(key) != 0; break;
				case "LastVat": d.lastVat = values.getAsInteger(key); break;
				case "PrinterName": d.printerName = values.getAsString(key); break;
				case "CardReaderName": d.cardReaderName = values.getAsString(key); break;
				case "TaximeterMac": d.taximeterMac = values.getAsString(key); break;
				case "TaximeterDeviceName": d.taximeterDeviceName = values.getAsString(key); break;
				case "DoNotUseTaximeter": d.doNotUseTaximter = values.getAsInteger(key) != 0; break;
				case "ManualTourBegin": d.manualTourBegin = values.getAsInteger(key) != 0; break;
				case "ReverseBusySwitch": d.reverseBusySwitch = values.getAsInteger(key) != 0; break;
				case "VoiceControl": d.voiceControl = values.getAsInteger(key) != 0; break;
				case "HideForeignDeviceButton": d.hideForeignDeviceButton = values.getAsInteger(key) != 0; break;
				// KeepScreenOn and KeepServicesAwake stay plain integers rather than flags, so
				// values other than 0 and 1 are kept as given.
				case "KeepScreenOn": d.keepScreenOn = values.getAsInteger(key); break;
				case "KeepServicesAwake": d.keepServicesAwake = values.getAsInteger(key); break;
				case "UseIp30Messenger": d.useIp30Messenger = values.getAsInteger(key) != 0; break;
				case "QueryTip": d.queryTip = values.getAsInteger(key) != 0; break;
				case "QueryTourDestination": d.queryTourDestination = values.getAsInteger(key) != 0; break;
				case "TransactionLoggingSystem": d.transactionLoggingSystem = values.getAsString(key); break;
				case "SavePaper": d.savePaper = values.getAsInteger(key) != 0; break;
				case "PrivacyStatementAgreedVersion": d.privacyStatementAgreedVersion = values.getAsInteger(key); break;
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.equals(SettingsContract.CONTENT_URI))
			throw new IllegalArgumentException(String.format("Wrong URL %s", uri.toString()));
		synchronized (settings) {
			// Reloads on every query so the row reflects the stored file, not an earlier in-memory
			// copy.
			settings.loadSettings(getContext());
			MatrixCursor cursor = new MatrixCursor(SettingsContract.COLUMNS, 1);
			cursor.addRow(toRow(settings.data));
			return cursor;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!uri.equals(SettingsContract.CONTENT_URI))
			throw new IllegalArgumentException(String.format("Wrong URL %s", uri.toString()));
		synchronized (settings) {
			// Reloading before applying keeps the columns absent from values at their stored
			// values rather than at a stale copy.
			settings.loadSettings(getContext());
			// The changes go to a clone so the loaded data stays intact for the comparison below.
			Settings.Data newData = settings.data.clone();
			applyValues(values, newData);
			// Observers hear only about real changes.
			if (newData.hasSameValues(settings.data))
				return 0;
			settings.data = newData;
			settings.saveSettings(getContext());
		}
		// Runs after the lock is released and only when data was saved; the 1 returned counts the
		// single changed row.
		getContext().getContentResolver().notifyChange(SettingsContract.CONTENT_URI, null);
		return 1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
