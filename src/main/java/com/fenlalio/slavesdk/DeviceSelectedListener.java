/*
 * Callback interface that passes a chosen Bluetooth device to its implementer.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;

public interface DeviceSelectedListener {
    void onDeviceSelected(BluetoothDevice device);
}
