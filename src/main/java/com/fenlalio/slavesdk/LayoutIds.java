/*
 * Copies the SDK's layout resource ids from the app's generated R class into package-visible
 * constants.
 */
package com.fenlalio.slavesdk;

import com.obtafen.epda2.R;

/**
 * The SDK's layouts (src/main/res/layout).
 */
class LayoutIds {
    static final int activity_operation = R.layout.activity_operation;
    static final int receipt_dialog = R.layout.receipt_dialog;
    static final int e_receipt_dialog = R.layout.e_receipt_dialog;
    static final int bluetooth_devices_dialog = R.layout.bluetooth_devices_dialog;
    static final int device_item = R.layout.device_item;
}
