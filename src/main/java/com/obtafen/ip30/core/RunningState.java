/*
 * Reads the service running state, the last error code and text, and the map license value from a
 * Cursor's current row into a RunningStateData. columns lists the names a query should request so
 * that readFrom finds each one.
 */
package com.obtafen.ip30.core;

import android.database.Cursor;

public class RunningState {

	public static class RunningStateData {

		public int runningState = 0;
		public String lastErrorCode;
		public int googleMapLicense;
		public String lastErrorText = "";
	}

	public RunningState() {
	}

	public void readFrom(Cursor cursor) {

		// The cursor must already be on a row. Before the first row or after the last, nothing is
		// read and data keeps its current values.
		if (cursor.isAfterLast() || cursor.isBeforeFirst()) {
			return;
		}

		int runningStateIndex = cursor.getColumnIndex("running_state");
		if (runningStateIndex >= 0) {
			data.runningState = cursor.getInt(runningStateIndex);
		}

		int lastIp30ErrorCodeIndex = cursor.getColumnIndex("last_ip30_error_code");
		// Each column is read only if present, and a null string leaves the previous value, so
		// lastErrorCode stays null until a row supplies one.
		if (lastIp30ErrorCodeIndex >= 0) {
			String l = cursor.getString(lastIp30ErrorCodeIndex);

			if (l != null) {
				data.lastErrorCode = l;
			}
		}

		int lastErrorTextIndex = cursor.getColumnIndex("last_error_text");
		if (lastErrorTextIndex >= 0) {
			String errorText = cursor.getString(lastErrorTextIndex);

			if (errorText != null) {
				data.lastErrorText = errorText;
			}
		}

		int googleMapLicenseIndex = cursor.getColumnIndex("google_map_license");
		if (googleMapLicenseIndex >= 0) {
			data.googleMapLicense = cursor.getInt(googleMapLicenseIndex);
		}
	}

	public RunningStateData data = new RunningStateData();

	public static final String[] columns = new String[] { "running_state",
		"last_ip30_error_code", "last_error_text",
		"google_map_license" };

}
