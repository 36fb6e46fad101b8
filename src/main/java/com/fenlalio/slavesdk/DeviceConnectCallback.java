/*
 * Connect listener given to BluetoothConnectThread; on success it posts a ConnectSuccessRunnable
 * to the main looper, so the dialog's views change on the UI thread.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

class DeviceConnectCallback implements BluetoothConnectThread.ConnectListener
{
    final BluetoothDeviceDialog dialog;
    final BluetoothDevice device;

    DeviceConnectCallback(BluetoothDeviceDialog dialog, BluetoothDevice device)
    {
        this.dialog = dialog;
        this.device = device;
    }

    @Override
    public void onConnected(BluetoothDevice device)
    {
        // ConnectSuccessRunnable uses the device stored at construction, not this parameter.
        try
        {
            new Handler(Looper.getMainLooper()).post(new ConnectSuccessRunnable(this));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
