/*
 * Names where the settings live: a content provider URI and the column names that SettingsStore
 * passes as the projection when it loads settings.
 */
package com.obtafen.epda2.settings;

import android.net.Uri;

public class SettingsContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.obtafen.epda2.settings");
    /**
     * Passed as the projection in SettingsStore.loadSettings, which then looks up each value by
     * these same names, so renaming one here means renaming its lookup too.
     */
    public static final String[] COLUMNS = new String[]{
            "DeviceID", "ManualSimSerialNumber", "Phone",
            "Password", "Currency", "Vat1", "Vat2",
            "NextStan", "XmlReceiptHeader", "ServerId",
            "BtApi", "BtWorkaround1", "LastVat",
            "PrinterName", "CardReaderName", "TaximeterMac",
            "TaximeterDeviceName", "DoNotUseTaximeter",
            "ManualTourBegin", "ReverseBusySwitch",
            "VoiceControl", "HideForeignDeviceButton",
            "KeepScreenOn", "KeepServicesAwake",
            "UseIp30Messenger", "QueryTip", "QueryTourDestination",
            "TransactionLoggingSystem", "SavePaper",
            "PrivacyStatementAgreedVersion",};
}
