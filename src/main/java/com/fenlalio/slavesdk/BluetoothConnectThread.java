/*
 * Opens a connection to one Bluetooth device on its own thread. The constructor creates an RFCOMM
 * socket for the fixed SPP_UUID. run() stops discovery, connects, and on success gives the device
 * and socket to PrinterSettings before telling the listener.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

class BluetoothConnectThread extends Thread {
    private ConnectListener listener;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothSocket socket = null;

    private static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    BluetoothConnectThread(BluetoothDevice device, ConnectListener listener) {
        this.device = device;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;

        try {
            // If creation throws, socket stays null and run() returns early without connecting or
            // calling the listener.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        bluetoothAdapter.cancelDiscovery();

        if (socket == null) {
            // The socket could not be created, so there is nothing to connect.
            return;
        }

        try {
            // connect() blocks this thread until it succeeds or fails. On failure the socket is
            // closed and run() returns without calling the listener, so a failure produces no
            // callback.
            socket.connect();
        } catch (IOException connectException) {
            try {
                socket.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            return;
        }

        // On API level 17 the connection is stored and the listener is called even if
        // isConnected() reports false.
        if (socket.isConnected() || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            PrinterSettings.getInstance().setConnection(device, socket);
            if (listener != null) {
                listener.onConnected(device);
            }
        }
    }

    interface ConnectListener {
        void onConnected(BluetoothDevice device);
    }
}
