/*
 * Keeps one Settings2 and moves its eight values between three forms: ContentValues updates, a
 * cursor row read back, and a one-row MatrixCursor built for callers. Keys and column names are
 * the same in all three and must match columnNames exactly. Booleans travel through cursors as the
 * integers 0 and 1. A value missing from an update or a cursor leaves its field unchanged, so
 * partial input merges into the current settings.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import com.obtafen.ip30.core.SettingsManager.Settings2;

public class SettingsStore {

	public Settings2 settings = new Settings2();

	/**
	 * Each key is applied only when present and convertible. getAsInteger and getAsBoolean return
	 * null otherwise, so an absent or unconvertible value keeps the old setting.
	 */
	public static void applyValues(ContentValues values, Settings2 s) {

		Integer SendLocationMinDisntance = values.getAsInteger("SendLocationMinDisntance");
		if (SendLocationMinDisntance != null) {
			s.sendLocationMinDistance = SendLocationMinDisntance;
		}

		Integer SendLocationMaxTime = values.getAsInteger("SendLocationMaxTime");
		if (SendLocationMaxTime != null) {
			s.sendLocationMaxTime = SendLocationMaxTime;
		}

		Integer SendLocationAbroadMinDisntance = values.getAsInteger("SendLocationAbroadMinDisntance");
		if (SendLocationAbroadMinDisntance != null) {
			s.sendLocationAbroadMinDistance = SendLocationAbroadMinDisntance;
		}

		Integer SendLocationAbroadMaxTime = values.getAsInteger("SendLocationAbroadMaxTime");
		if (SendLocationAbroadMaxTime != null) {
			s.sendLocationAbroadMaxTime = SendLocationAbroadMaxTime;
		}

		Boolean UseCustomNotificationSound = values.getAsBoolean("UseCustomNotificationSound");
		if (UseCustomNotificationSound != null) {
			s.useCustomNotificationSound = UseCustomNotificationSound;
		}

		// A path that is present replaces the old one even when it is empty; only a missing key
		// keeps the old path.
		if (values.getAsString("CustomNotificationSoundPath") != null) {
			s.customNotificationSoundPath = values.getAsString("CustomNotificationSoundPath");
		}
		
		Integer AutoStatusChange = values.getAsInteger("AutoStatusChange");
		if (AutoStatusChange != null) {
			s.autoStatusChange = AutoStatusChange;
		}
		
		Boolean EnableShiftManagement = values.getAsBoolean("EnableShiftManagement");
		if (EnableShiftManagement != null) {
			s.enableShiftManagement = EnableShiftManagement;
		}
	}

	public static void readSettings(Cursor settingsCursor, Settings2 s) {

		// The cursor must already be on a row. Before the first row or after the last, nothing is
		// changed.
		if (settingsCursor.isAfterLast() || settingsCursor.isBeforeFirst()) {
			return;
		}

		int sendLocationMinDistanceIndex = settingsCursor.getColumnIndex("SendLocationMinDisntance");
		if (sendLocationMinDistanceIndex >= 0) {
			s.sendLocationMinDistance = settingsCursor.getInt(sendLocationMinDistanceIndex);
		}

		int sendLocationMaxTimeIndex = settingsCursor.getColumnIndex("SendLocationMaxTime");
		if (sendLocationMaxTimeIndex >= 0) {
			s.sendLocationMaxTime = settingsCursor.getInt(sendLocationMaxTimeIndex);
		}

		int s1Index = settingsCursor.getColumnIndex("SendLocationAbroadMinDisntance");
		if (s1Index >= 0) {
			s.sendLocationAbroadMinDistance = settingsCursor.getInt(s1Index);
		}

		int s2Index = settingsCursor.getColumnIndex("SendLocationAbroadMaxTime");
		if (s2Index >= 0) {
			s.sendLocationAbroadMaxTime = settingsCursor.getInt(s2Index);
		}

		int s3Index = settingsCursor.getColumnIndex("UseCustomNotificationSound");
		if (s3Index >= 0) {
			// Any nonzero integer counts as true, which matches the 1 or 0 that toCursor writes.
			s.useCustomNotificationSound = settingsCursor.getInt(s3Index) != 0;
		}

		int s4Index = settingsCursor.getColumnIndex("CustomNotificationSoundPath");
		if (s4Index >= 0) {
			// Unlike applyValues, a null stored in this column is copied through as null.
			s.customNotificationSoundPath = settingsCursor.getString(s4Index);
		}
		
		int s5Index = settingsCursor.getColumnIndex("AutoStatusChange");
		if (s5Index >= 0) {
			s.autoStatusChange = settingsCursor.getInt(s5Index);
		}
		
		int s6Index = settingsCursor.getColumnIndex("EnableShiftManagement");
		if (s6Index >= 0) {
			s.enableShiftManagement = settingsCursor.getInt(s6Index) != 0;
		}
	}

	/**
	 * Builds one row in columnNames order and moves onto it, so readSettings can read the result
	 * directly. s and settings refer to the same object.
	 */
	public Cursor toCursor() {

		MatrixCursor settingsCursor = 
		    new MatrixCursor(columnNames, 0);

		Settings2 s = settings;

		settingsCursor.addRow(new Object[] {
				s.sendLocationMinDistance, s.sendLocationMaxTime,
				settings.sendLocationAbroadMinDistance, settings.sendLocationAbroadMaxTime,
				s.useCustomNotificationSound ? 1 : 0,
				settings.customNotificationSoundPath,
				settings.autoStatusChange,
				s.enableShiftManagement ? 1 : 0
				});
		
		settingsCursor.moveToFirst();

		return settingsCursor;
	}

	/**
	 * The order must match the row built in toCursor, because MatrixCursor maps values to columns
	 * by position.
	 */
	public static final String[] columnNames = new String[] { 
		"SendLocationMinDisntance", "SendLocationMaxTime",
		"SendLocationAbroadMinDisntance", "SendLocationAbroadMaxTime",
		"UseCustomNotificationSound", "CustomNotificationSoundPath",
		"AutoStatusChange", "EnableShiftManagement"
	};
	
	/**
	 * Merges only the keys present in values into the held settings.
	 */
	public void update(ContentValues values) {

		SettingsStore.applyValues(values, settings);
	}

}
