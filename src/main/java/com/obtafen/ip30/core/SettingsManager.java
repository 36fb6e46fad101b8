/*
 * Loads and saves the service's settings in the private Ip30ServicePreferences store and holds the
 * current values in one Settings2 object. load replaces that object with the stored values, or
 * their defaults, and reads the SIM serial from the device. save writes back every field except
 * the SIM serial. clone() gives a separate copy whose fields can change without touching the
 * current settings.
 */
package com.obtafen.ip30.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

public class SettingsManager {
    public Settings2 settings = new Settings2();

    /**
     * These field defaults match the ones load falls back on: 200 and 300 for location sends, and
     * 10000 and 900 abroad.
     */
    public static class Settings2 {
        public String simSerial = "";
        public int sendLocationMinDistance = 200;
        public int sendLocationMaxTime = 300;
        public int sendLocationAbroadMinDistance = 10000;
        public int sendLocationAbroadMaxTime = 900;
        public boolean useCustomNotificationSound = false;
        public String customNotificationSoundPath = "";
        public int autoStatusChange = 0;
        public boolean enableShiftManagement = false;
        /**
         * Copies field by field; the two strings are shared, and since strings are immutable no
         * change can pass between the copies.
         */
        @Override
        public Settings2 clone() {
        	
            Settings2 settings = new Settings2();
            settings.simSerial = this.simSerial;
            settings.sendLocationMinDistance = sendLocationMinDistance;
            settings.sendLocationMaxTime = sendLocationMaxTime;
            settings.sendLocationAbroadMinDistance = sendLocationAbroadMinDistance;
            settings.sendLocationAbroadMaxTime = sendLocationAbroadMaxTime;
            settings.useCustomNotificationSound = useCustomNotificationSound;
            settings.customNotificationSoundPath = customNotificationSoundPath;
            settings.autoStatusChange = autoStatusChange;
            settings.enableShiftManagement = enableShiftManagement;
            return settings;
        }
    }
    
    public static String readSimSerial(Context context) {
        String simSerial = null;
        // The serial is read only on API level 28 and below; newer levels get an empty string
        // without asking.
        if (android.os.Build.VERSION.SDK_INT <= 28) {
            // "phone" is the value of Context.TELEPHONY_SERVICE.
            TelephonyManager telephony = (TelephonyManager) context.getSystemService("phone");
            // A SecurityException, such as when the phone permission is missing, is swallowed and
            // leaves the serial null, which becomes an empty string.
            try {
                simSerial = telephony.getSimSerialNumber();
            } catch (SecurityException e) {
            }
        }
        return simSerial != null ? simSerial : "";
    }
    
    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Ip30ServicePreferences", Context.MODE_PRIVATE);
        this.settings = new Settings2();
        // Keys must stay spelled exactly as written, Disntance included, because save uses the
        // same strings; changing only one side makes load fall back to its default.
        this.settings.sendLocationMinDistance = prefs.getInt("SendLocationMinDisntance", 200);
        this.settings.sendLocationMaxTime = prefs.getInt("SendLocationMaxTime", 300);
        this.settings.sendLocationAbroadMinDistance = prefs.getInt("SendLocationAbroadMinDisntance", 10000);
        this.settings.sendLocationAbroadMaxTime = prefs.getInt("SendLocationAbroadMaxTime", 900);
        this.settings.simSerial = readSimSerial(context);
        this.settings.useCustomNotificationSound = prefs.getBoolean("UseCustomNotificationSound", false);
        this.settings.customNotificationSoundPath = prefs.getString("CustomNotificationSoundPath", "");
        this.settings.autoStatusChange = prefs.getInt("AutoStatusChange", 0);
        this.settings.enableShiftManagement = prefs.getBoolean("EnableShiftManagement", false);
    }
    
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Ip30ServicePreferences", Context.MODE_PRIVATE).edit();
        editor.putInt("SendLocationMinDisntance", this.settings.sendLocationMinDistance);
        editor.putInt("SendLocationMaxTime", this.settings.sendLocationMaxTime);
        editor.putInt("SendLocationAbroadMinDisntance", this.settings.sendLocationAbroadMinDistance);
        editor.putInt("SendLocationAbroadMaxTime", this.settings.sendLocationAbroadMaxTime);
        editor.putBoolean("UseCustomNotificationSound", this.settings.useCustomNotificationSound);
        editor.putString("CustomNotificationSoundPath", this.settings.customNotificationSoundPath);
        editor.putInt("AutoStatusChange", this.settings.autoStatusChange);
        editor.putBoolean("EnableShiftManagement", this.settings.enableShiftManagement);
        // commit writes to storage before returning, on the calling thread.
        editor.commit();
    }
}
