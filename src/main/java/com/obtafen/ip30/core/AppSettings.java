/*
 * Loads the app's stored preferences into a PreferenceValues snapshot and adds values that come
 * from the device rather than from storage: the SIM serial and a data path built from the storage
 * root. The static helpers return the SIM serial, the package version name and the storage root,
 * and loadPreferences uses two of them. PreferenceValues can be copied with clone and compared
 * field by field with isSameAs, so a caller can keep an old snapshot and detect changes after a
 * reload.
 */
package com.obtafen.ip30.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

public class AppSettings {

	/**
	 * Returns the SIM serial from the telephony service, or an empty string when it returns null,
	 * so the snapshot and isSameAs never see a null serial.
	 */
	public static String getSimSerialNumber(Context context) {
		
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String serial = telephonyManager.getSimSerialNumber();

		if (serial == null) {
			serial = "";
		}

		return serial;
	}

	public void loadPreferences(Context context) {

		SharedPreferences preferences = context.getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);

		// Assigns a new object instead of changing the old one, so a reference taken before this
		// call stays unchanged. Each missing key falls back to the same default as the field
		// initializer, and lastUpdate is never read here, so it stays -1.
		settings = new PreferenceValues();

		settings.useCustomPath = preferences.getBoolean(
				"UseCustomExternalDataPath", false);

		settings.customDataPath = preferences.getString(
				"CustomExternalDataPath", "");

		// This is not a stored value; it is rebuilt from the storage root on every load, e.g. on a
		// GT-I9000 it ends in /external_sd/edispo.
		settings.edispoPath = getStoragePath() + 
				"/edispo";

		settings.lastZoom = preferences.getInt("LastZoom", 14);

		settings.simSerial = getSimSerialNumber(context);
		
		settings.hideStatusButtons = preferences.getBoolean("HideStatusButtons", false);
		settings.enableReservation = preferences.getBoolean("EnableOrderReservation", false);
		settings.scmOnStatusClick = preferences.getBoolean("ScmOnStatusClick", false);
		
		settings.showCallButton = preferences.getBoolean("ShowCallButton", false);
	}

	/**
	 * Any failure while looking up the package is swallowed, and the method then returns an empty
	 * string.
	 */
	public static String getAppVersionName(Context context) {

		String versionName = "";
		
		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			versionName = i.versionName;
		}
		catch (Exception e) {
		}
		
		return versionName;
	}

	public static String getStoragePath() {

		String dir;
		// Both listed models get the external_sd folder under the external storage root, and every
		// other model gets the root itself.
		if (Build.MODEL.equals("GT-I9000")) {
			dir = Environment.getExternalStorageDirectory().getPath()
					+ "/external_sd";
		}
		else if (Build.MODEL.equals("GT-P1000")) {
			dir = Environment.getExternalStorageDirectory().getPath()
					+ "/external_sd";
		}
		else {
			dir = Environment.getExternalStorageDirectory().getPath();
		}

		return dir;
	}

	public static class PreferenceValues {
		public String simSerial = "";
		public String customDataPath = "";
		public String edispoPath = "";
		public boolean useCustomPath = false;
		public long lastUpdate = -1;
		public int lastZoom = 14;
		public boolean hideStatusButtons = false;
		public boolean enableReservation = false;
		public boolean scmOnStatusClick = false;
		public boolean showCallButton = false;

		@Override
		public PreferenceValues clone() {
			PreferenceValues v = new PreferenceValues();
			v.simSerial = simSerial;
			v.customDataPath = customDataPath;
			v.edispoPath = edispoPath;
			v.useCustomPath = useCustomPath;
			v.lastUpdate = lastUpdate;
			v.lastZoom = lastZoom;
			v.hideStatusButtons = hideStatusButtons;
			v.enableReservation = enableReservation;
			v.scmOnStatusClick = scmOnStatusClick;
			v.showCallButton = showCallButton;

			return v;
		}

		/**
		 * Compares every field, lastUpdate included. The string fields are compared with equals,
		 * so this object's strings must not be null.
		 */
		public boolean isSameAs(PreferenceValues r) {
			return simSerial.equals(r.simSerial)
					&& customDataPath.equals(r.customDataPath)
					&& edispoPath.equals(r.edispoPath)
					&& useCustomPath == r.useCustomPath
					&& lastUpdate == r.lastUpdate
					&& lastZoom == r.lastZoom
					&& hideStatusButtons == r.hideStatusButtons
					&& enableReservation == r.enableReservation
					&& scmOnStatusClick == r.scmOnStatusClick
					&& showCallButton == r.showCallButton;
		}
	}

	/**
	 * Holds the field defaults until loadPreferences replaces it with a freshly filled object.
	 */
	public PreferenceValues settings = new PreferenceValues();
}
