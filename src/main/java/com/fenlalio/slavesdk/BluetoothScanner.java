/*
 * Runs a Bluetooth discovery and reports each device address once to a listener. startScan
 * registers one receiver for the found and finished broadcasts and starts the adapter. The
 * receiver drops repeat addresses using a per-scan list. When discovery finishes, the receiver
 * unregisters itself, empties the list and notifies the listener, and stopScan does the same work
 * without that notification.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

class BluetoothScanner {

    /**
     * Devices already reported in the current scan; it is cleared at the end of each scan, so the
     * next scan reports them again.
     */
    private List<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
    private DiscoveryListener listener;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                boolean isDuplicate = false;
                for (int i = 0; i < discoveredDevices.size(); i++) {
                    // Addresses are compared without regard to case, so the same device seen twice
                    // is reported only once.
                    if (device.getAddress().equalsIgnoreCase(((BluetoothDevice) discoveredDevices.get(i)).getAddress())) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate) {
                    discoveredDevices.add(device);
                    if (listener != null) {
                        listener.onConnected(device);
                    }
                }
                return;
            }
            if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(intent.getAction())) {
                try {
                    // The catch covers the case where stopScan has already unregistered this
                    // receiver.
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                }
                discoveredDevices.clear();
                if (listener != null) {
                    listener.onDiscoveryFinished();
                }
            }
        }
    };

    /**
     * Gets each newly found device through onConnected, and a single onDiscoveryFinished call when
     * a scan ends by itself.
     */
    interface DiscoveryListener {

        void onConnected(BluetoothDevice device);

        void onDiscoveryFinished();
    }

    BluetoothScanner(Context context, DiscoveryListener listener) {
        this.context = context;
        this.listener = listener;
        // From API 18 the adapter comes from the BluetoothManager system service; older versions
        // use the default adapter.
        if (Build.VERSION.SDK_INT >= 18) {
            bluetoothAdapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    void startScan() {
        try {
            context.registerReceiver(discoveryReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
            context.registerReceiver(discoveryReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
        } catch (IllegalArgumentException e) {
        }
        bluetoothAdapter.startDiscovery();
    }

    void stopScan() {
        bluetoothAdapter.cancelDiscovery();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example after discovery has already finished and unregistered it.
            context.unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException e) {
        }
        discoveredDevices.clear();
    }
}
