/*
 * Runs on the main thread after a successful Bluetooth connect. It saves the device as the last
 * one, puts the dialog's list back, shows a connected toast and dismisses the dialog, and the
 * dismiss also stops scanning and the timeout.
 */
package com.fenlalio.slavesdk;

import android.view.View;
import android.widget.Toast;

class ConnectSuccessRunnable implements Runnable
{
    final DeviceConnectCallback callback;

    ConnectSuccessRunnable(DeviceConnectCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        try
        {
            callback.dialog.saveDevice(callback.device);
            callback.dialog.progressLayout.setVisibility(View.GONE);
            callback.dialog.devicesList.setVisibility(View.VISIBLE);
            Toast.makeText(callback.dialog.getContext(), callback.dialog.context.getString(StringResources.bt_device_has_been_connected), Toast.LENGTH_SHORT).show();
            callback.dialog.dismiss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
