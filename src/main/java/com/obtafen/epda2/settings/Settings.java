/*
 * Keeps the app's configuration in a Data value object and moves it to and from the private
 * SharedPreferences file named preferences, alongside static helpers for the app version, the SIM
 * serial and the Android version. loadSettings replaces data with a fresh Data, runs two one-time
 * key migrations, then fills each field from its key with a fallback; saveSettings writes the same
 * keys back in one commit. deviceId is never stored: each load reads it from the telephony
 * service. Callers load, change fields of data, then save.
 */
package com.obtafen.epda2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class Settings {
    /**
     * Field initializers count only for a Data built directly; loadSettings uses its own
     * fallbacks, which differ for some fields, e.g. currency becomes EUR, btApi 2 and
     * taximeterDeviceName empty.
     */
    public static class Data implements Cloneable {
        public String deviceId = "";
        public String manualSimSerialNumber = "";
        public String phone = "";
        public String password = "";
        public String currency = "";
        /**
         * VAT rates are in hundredths of a percent: 1900 / 100 gives 19.
         */
        public int vat1 = 1900;
        public int vat2 = 700;			// 19 %, 7 %
        public int nextStan = 0;
        public String xmlReceiptHeader = "";
        public String serverId = "payco";
        public int btApi = 0;
        public boolean btWorkaround1 = false;
        public int lastVat = -1; // last VAT used
        public String printerName = "PORTI-SC30";
        public String cardReaderName = "";
        public String taximeterMac = "";
        public String taximeterDeviceName = "TaximeterDeviceName";
        public boolean doNotUseTaximter = false;
        public boolean manualTourBegin = false;
        public boolean reverseBusySwitch = true;
        public boolean voiceControl = false;
        public boolean hideForeignDeviceButton = false;
        public int keepScreenOn = 0;
        public int keepServicesAwake = 0;

        public boolean useIp30Messenger = true;
        public boolean queryTip = false;
        public boolean queryTourDestination = false;
        public String transactionLoggingSystem = "";
        public boolean savePaper = false;
        public int privacyStatementAgreedVersion = 0;

        /**
         * All fields are primitives or Strings, so the shallow copy from Object.clone is
         * independent of the source. Since Data implements Cloneable, the catch branch returning
         * null is not reached.
         */
        @Override
        public Data clone() {
            Data r;

            try {
                r = (Data) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }

            return r;
        }

        /**
         * Compares every field, Strings by equals, and stops at the first difference through the
         * short-circuit ands. Both objects must be non-null and this object's String fields must
         * be non-null; a null String in the argument just gives false.
         */
        public boolean hasSameValues(Data data) {
            boolean res;

            res = deviceId.equals(data.deviceId);
            res = res && manualSimSerialNumber.equals(data.manualSimSerialNumber);
            res = res && phone.equals(data.phone);
            res = res && password.equals(data.password);
            res = res && currency.equals(data.currency);
            res = res && (vat1 == data.vat1) && (vat2 == data.vat2);
            res = res && (nextStan == data.nextStan);
            res = res && xmlReceiptHeader.equals(data.xmlReceiptHeader);
            res = res && serverId.equals(data.serverId);
            res = res && (btApi == data.btApi);
            res = res && (btWorkaround1 == data.btWorkaround1);
            res = res && lastVat == data.lastVat;
            res = res && printerName.equals(data.printerName);
            res = res && cardReaderName.equals(data.cardReaderName);
            res = res && taximeterMac.equals(data.taximeterMac);
            res = res && taximeterDeviceName.equals(data.taximeterDeviceName);
            res = res && doNotUseTaximter == data.doNotUseTaximter;
            res = res && manualTourBegin == data.manualTourBegin;
            res = res && reverseBusySwitch == data.reverseBusySwitch;
            res = res && voiceControl == data.voiceControl;
            res = res && hideForeignDeviceButton == data.hideForeignDeviceButton;
            res = res && keepScreenOn == data.keepScreenOn;
            res = res && keepServicesAwake == data.keepServicesAwake;
            res = res && useIp30Messenger == data.useIp30Messenger;
            res = res && queryTip == data.queryTip;
            res = res && queryTourDestination == data.queryTourDestination;
            res = res && transactionLoggingSystem.equals(data.transactionLoggingSystem);
            res = res && savePaper == data.savePaper;
            res = res && privacyStatementAgreedVersion == data.privacyStatementAgreedVersion;

            return res;
        }

        /**
         * Before Android 10 the serial read from the device is used; from Android 10 on, the one
         * entered by hand is used.
         */
        public String getActiveSimSerial() {
            String res;

            if(isBeforeAndroid10())
                res = deviceId;
            else
                res = manualSimSerialNumber;
            return res;
        }

        public boolean isPrinterNone() {
            // Exact, case-sensitive match on the literal None; isPrinterDisabled relies on it.
            return printerName.equals("None");
        }

        public boolean needsPrivacyStatementAgreement() {
            // Any stored version other than 1, including the default 0, still needs an agreement.
            return privacyStatementAgreedVersion != 1;
        }

        public boolean isPrinterDisabled() {
            return isPrinterNone();
        }
    }

    /**
     * Replaced by loadSettings and written by saveSettings; holds defaults until the first load.
     */
    Data data = new Data();


    public static boolean isLastUsedAvcZero(Context context) {
        return getLastUsedAvc(context) == 0;
    }

    /**
     * storeVersionCode writes LastUsedAvc; 0 is the fallback when the key is absent, which
     * isLastUsedAvcZero tests.
     */
    public static int getLastUsedAvc(Context context) {
        int res;
        SharedPreferences sharedPref;

        sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        res = sharedPref.getInt("LastUsedAvc", 0);
        return res;
    }

    /**
     * Returns 0 when the package lookup throws, otherwise the integer versionCode from the
     * installed package.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm;
        PackageInfo pi;

        try {
            pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch(Exception e) {
            return 0;
        }

        return pi.versionCode;
    }

    /**
     * Returns an empty string when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        PackageManager pm;
        PackageInfo pi;

        try {
            pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch(Exception e) {
            return "";
        }

        return pi.versionName;
    }

    /**
     * Never returns null: a missing telephony service, a SecurityException or a null serial all
     * give an empty string, and the result is trimmed, so a value of only spaces also ends up
     * empty.
     */
    public static String getSimSerialNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String res;

        if(tm != null) {
            try {
                res = tm.getSimSerialNumber();
            } catch(SecurityException e) {
                res = null;
            }
        } else {
            res = null;
        }

        if(res == null) {
            res = "";
        }

        res = res.trim();

        return res;
    }

    public static boolean isBeforeAndroid10() {
        // API level 29 is Android 10.
        return Build.VERSION.SDK_INT < 29;
    }

    public static boolean isAndroid10OrLater() {
        return !isBeforeAndroid10();
    }

    public static void storeVersionCode(Context context) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor ed;

        sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        ed = sharedPref.edit();
        ed.putInt("LastUsedAvc", getVersionCode(context));
        // commit writes synchronously; its boolean result is not checked.
        ed.commit();
    }

    public void loadSettings(Context context) {
        SharedPreferences sharedPref;

        sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A fresh Data is built first and every field is then set from its key, so nothing from an
        // earlier load or unsaved edit survives.
        data = new Data();
        data.serverId = sharedPref.getString("ServerId", "payco");
        // Creates an empty Password entry the first time, so the key exists in the file after the
        // first load; data.password below still falls back to empty.
        if(!sharedPref.contains("Password")) {
            SharedPreferences.Editor ed;
            ed = sharedPref.edit();
            ed.putString("Password", "");
            ed.commit();
        }
        // One-time migration: the old TellTaximeterPrice value moves to VoiceControl, and the old
        // key is removed in the same commit. It runs before VoiceControl is read below, so the
        // moved value is loaded in this same call.
        if(sharedPref.contains("TellTaximeterPrice")) {
            SharedPreferences.Editor ed;
            boolean val = sharedPref.getBoolean("TellTaximeterPrice", false);
            ed = sharedPref.edit();
            ed.putBoolean("VoiceControl", val);
            ed.remove("TellTaximeterPrice");
            ed.commit();
        }
        data.manualSimSerialNumber = sharedPref.getString("ManualSimSerialNumber", "");
        data.phone = sharedPref.getString("Phone", "");
        data.password = sharedPref.getString("Password", "");
        data.currency = sharedPref.getString("Currency", "EUR");
        data.nextStan = sharedPref.getInt("NextStan", 0);
        data.xmlReceiptHeader = sharedPref.getString("XmlReceiptHeader", "");
        // Without a BtApi key, btApi becomes 2 whatever UseStandardBtApi holds; the next
        // saveSettings writes BtApi, so later loads take the stored value.
        if(!sharedPref.contains("BtApi")) {
            boolean useStandardBtApi;
            useStandardBtApi = sharedPref.getBoolean("UseStandardBtApi", false);
            data.btApi = 2;
        } else {
            data.btApi = sharedPref.getInt("BtApi", 2);
        }
        data.btWorkaround1 = sharedPref.getBoolean("BtWorkaround1", false);
        data.lastVat = sharedPref.getInt("LastVat", -1);
        data.vat1 = sharedPref.getInt("Vat1", 1900);
        data.vat2 = sharedPref.getInt("Vat2", 700);
        data.printerName = sharedPref.getString("PrinterName", "PORTI-SC30");
        data.cardReaderName = sharedPref.getString("CardReaderName", "");
        data.deviceId = getSimSerialNumber(context);
        data.taximeterMac = sharedPref.getString("TaximeterMac", "");
        data.taximeterDeviceName = sharedPref.getString("TaximeterDeviceName", "");
        data.doNotUseTaximter = sharedPref.getBoolean("DoNotUseTaximter", false);
        data.manualTourBegin = sharedPref.getBoolean("ManualTourBegin", false);
        data.reverseBusySwitch = sharedPref.getBoolean("ReverseBusySwitch", true);
        data.voiceControl = sharedPref.getBoolean("VoiceControl", false);
        // The key is spelled HideForeginDeviceButton here and in saveSettings; both must stay
        // identical or the stored value is not found.
        data.hideForeignDeviceButton = sharedPref.getBoolean("HideForeginDeviceButton", false);
        data.keepScreenOn = sharedPref.getInt("KeepScreenOn", 0);
        data.keepServicesAwake = sharedPref.getInt("KeepServicesAwake", 0);
        data.useIp30Messenger = sharedPref.getBoolean("UseIp30Messenger", true);
        data.queryTip = sharedPref.getBoolean("QueryTip", false);
        data.queryTourDestination = sharedPref.getBoolean("QueryTourDestination", false);
        data.transactionLoggingSystem = sharedPref.getString("TransactionLoggingSystem", "");
        data.savePaper = sharedPref.getBoolean("SavePaper", false);
        data.privacyStatementAgreedVersion = sharedPref.getInt("PrivacyStatementAgreedVersion", 0);
    }

    /**
     * Writes the persisted fields in one commit. deviceId is left out because it is read
     * from the device on every load.
     */
    public void saveSettings(Context context) {
        SharedPreferences.Editor ed;

        // All puts go into one editor, so nothing is written until the commit at the end, which
        // writes the whole set at once.
        ed = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        ed.putString("ServerId", data.serverId);
        ed.putString("ManualSimSerialNumber", data.manualSimSerialNumber);
        ed.putString("Phone", data.phone);
        ed.putString("Password", data.password);
        ed.putString("Currency", data.currency);
        ed.putInt("NextStan", data.nextStan);
        ed.putString("XmlReceiptHeader", data.xmlReceiptHeader);
        ed.putInt("BtApi", data.btApi);
        ed.putBoolean("BtWorkaround1", data.btWorkaround1);
        ed.putInt("LastVat", data.lastVat);
        ed.putInt("Vat1", data.vat1);
        ed.putInt("Vat2", data.vat2);
        ed.putString("PrinterName", data.printerName);
        ed.putString("CardReaderName", data.cardReaderName);
        ed.putString("TaximeterMac", data.taximeterMac);
        ed.putString("TaximeterDeviceName", data.taximeterDeviceName);
        ed.putBoolean("DoNotUseTaximter", data.doNotUseTaximter);
        ed.putBoolean("ManualTourBegin", data.manualTourBegin);
        ed.putBoolean("ReverseBusySwitch", data.reverseBusySwitch);
        ed.putBoolean("VoiceControl", data.voiceControl);
        ed.putBoolean("HideForeginDeviceButton", data.hideForeignDeviceButton);
        ed.putInt("KeepScreenOn", data.keepScreenOn);
        ed.putInt("KeepServicesAwake", data.keepServicesAwake);
        ed.putBoolean("UseIp30Messenger", data.useIp30Messenger);
        ed.putBoolean("QueryTip", data.queryTip);
        ed.putBoolean("QueryTourDestination", data.queryTourDestination);
        ed.putString("TransactionLoggingSystem", data.transactionLoggingSystem);
        ed.putBoolean("SavePaper", data.savePaper);
        ed.putInt("PrivacyStatementAgreedVersion", data.privacyStatementAgreedVersion);
        ed.commit();
    }
}
