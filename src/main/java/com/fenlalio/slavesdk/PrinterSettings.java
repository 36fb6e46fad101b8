/*
 * One shared instance owns the current socket and its RequestHandler. setConnection replaces any
 * earlier link and starts a reader thread for the new socket. disconnect resets all link state.
 * Tasks reach the link through getInstance(), writing to outputStream and registering on
 * getHandler(). The reader and setConnection lock the same monitor, so a reader that ends cannot
 * tear down a newer link.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The Bluetooth link to the terminal: the connected socket, its output stream that tasks write
 * frames to, and a reader thread that sends a status request 350 ms after the connection, then
 * reassembles the terminal's frames ([2-byte big-endian length counting itself] then the body) and
 * hands each to the RequestHandler.
 */
class PrinterSettings {
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot create two
     * instances.
     */
    private static PrinterSettings instance;

    /**
     * Null while no link is open; BaseTask writes frames to it directly.
     */
    public OutputStream outputStream;
    /** The terminal has a printer (its status' PRINTER); false while no status has come. */
    boolean printerEnabled = false;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private DeviceSelectedListener listener;
    /**
     * Kept across connections, so a task registered on it still gets answers after a reconnect;
     * disconnect only clears its connected flag.
     */
    private final RequestHandler handler = new RequestHandler();

    static synchronized PrinterSettings getInstance() {
        if (instance == null) {
            instance = new PrinterSettings();
        }
        return instance;
    }

    synchronized void setConnection(BluetoothDevice device, BluetoothSocket socket) {
        // Closing the old socket makes the old reader's read fail, so that thread ends. Its final
        // check then sees a different socket and leaves this new link alone.
        disconnect();
        try {
            this.outputStream = socket.getOutputStream();
            this.device = device;
            this.socket = socket;
            new Reader(socket, socket.getInputStream()).start();
        } catch (IOException e) {
            Logger.log("Error", " Bluetooth link not opened");
            return;
        }
        // The listener is told only when both streams opened; on an IOException the method returns
        // first.
        if (listener != null) {
            listener.onDeviceSelected(device);
        }
    }

    synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.log("Error", " Error closing socket");
            }
        }
        // Fields are reset even when close threw, so isConnected reports false afterwards.
        socket = null;
        device = null;
        outputStream = null;
        printerEnabled = false;
        handler.connected = false;
    }

    /**
     * Only stores the listener that setConnection notifies with the selected device.
     */
    void sendCommand(DeviceSelectedListener listener) {
        this.listener = listener;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    RequestHandler getHandler() {
        return handler;
    }

    private class Reader extends Thread {
        private final BluetoothSocket link;
        private final InputStream input;

        Reader(BluetoothSocket link, InputStream input) {
            this.link = link;
            this.input = input;
        }

        @Override
        public void run() {
            try {
                // Nothing is read during this pause; bytes the terminal sends meanwhile wait in
                // the input stream.
                Thread.sleep(350);
                AppFlags.socketReady = false;
                new DeviceDiscovery().buildRequest();
                byte[] buffer = new byte[0];
                byte[] chunk = new byte[4096];
                int read;
                // A read of 0 or -1 ends the loop; a closed socket throws instead, which the outer
                // catch logs.
                while ((read = input.read(chunk)) > 0) {
                    int old = buffer.length;
                    buffer = Arrays.copyOf(buffer, old + read);
                    System.arraycopy(chunk, 0, buffer, old, read);
                    int length;
                    // For example, 0x00 0x07 followed by five body bytes gives length 7, so one
                    // 7-byte frame is cut off. If only 5 bytes have arrived, the loop waits for
                    // the next read. Several frames in one read are handled one after another.
                    while (buffer.length >= 2 && buffer.length >= (length = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff))) {
                        // A length of 0 or 1 cannot even cover its own two header bytes. The whole
                        // buffer is dropped, because no later frame boundary can be found.
                        if (length < 2) {
                            buffer = new byte[0];
                            break;
                        }
                        byte[] frame = Arrays.copyOf(buffer, length);
                        buffer = Arrays.copyOfRange(buffer, length, buffer.length);
                        // Each frame is caught on its own, so a bad frame is logged and the reader
                        // keeps going.
                        try {
                            handler.handleRequest(MposResponse.parse(frame, 2, length));
                        } catch (Exception e) {
                            Logger.log("Error", " Frame not handled: " + e);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log("Error", " Bluetooth link closed");
            }
            synchronized (PrinterSettings.this) {
                // Only the reader of the current socket disconnects; a reader replaced by
                // setConnection finds a different socket here.
                if (socket == link) {
                    disconnect();
                }
            }
        }
    }
}
