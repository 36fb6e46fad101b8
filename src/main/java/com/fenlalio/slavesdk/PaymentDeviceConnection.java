/*
 * Keeps the single USB link to the payment device: it finds a connected peer, opens the transport,
 * sends packets and runs a background thread that reads length-prefixed replies and hands each
 * parsed MposResponse to a RequestHandler. reconnectAsync is the only method that opens the link,
 * on its own thread. connect calls it, and a failed write reaches it through connect after tearing
 * the link down. Opening the link builds a ListenerThread, whose constructor sends a
 * DeviceDiscovery status request before the read loop starts. Only getInstance and startListening
 * are synchronized; the other methods share connection, listenerThread and lastResponse across
 * threads without locking.
 */
package com.fenlalio.slavesdk;

import android.util.Log;

import app.comm.usb.CommFactory;
import app.comm.usb.CommLog;
import com.terminal.comm.core.AppInjector;
import com.terminal.comm.core.Transport;
import com.terminal.comm.core.error.CommException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PaymentDeviceConnection implements PaymentDevice {
    private static PaymentDeviceConnection instance;
    /**
     * Recreated on every reconnect and reset; after a successful connect, connection points to
     * this same transport.
     */
    private Transport deviceManager;
    private ListenerThread listenerThread = null;
    private Transport connection;
    private DeviceSelectedListener listener;
    private Transport.PeerInfo selectedDevice;

    /**
     * Created lazily by the listener and kept across packets; each reconnect clears it so the next
     * listener starts with a new handler.
     */
    RequestHandler lastResponse = null;

    /**
     * Only stored by setAutoReconnect and returned by isEnabled within this class.
     */
    boolean enabled = true;

    private PaymentDeviceConnection() {
        deviceManager = CommFactory.getInstance(PaymentSdk.getContext()).createUsbHost();

        CommLog.setDebugLevel(CommLog.DebugLevel.DEBUG_LEVEL_NONE);
    }

    private void cancelReceive() {
        try {
            Log.d("COMM LOG", "CANCEL RECEIVE");
            connection.cancelRecv();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectQuietly() {
        try {
            Log.d("COMM LOG", "DISCONNECT");
            if (connection != null) {
                connection.disconnect();
            }
            connection = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized PaymentDeviceConnection getInstance() {
        if(instance == null) {
            instance = new PaymentDeviceConnection();
        }
        return instance;
    }

    /**
     * Picks the first peer that reports itself connected. selectedDevice stays null when there are
     * no peers or none is connected, which makes reconnectAsync stop.
     */
    private void loadDevices() {
        ArrayList<Transport.PeerInfo> usbDevices;
        selectedDevice = null;
        usbDevices = deviceManager.getPeerDevices();
        if (usbDevices.size() == 0) {

            return;
        }

        for(int g = 0; g < usbDevices.size(); g++) {
            if(usbDevices.get(g).isConnected()) {
                selectedDevice = usbDevices.get(g);
                break;
            }
        }
    }

    /**
     * Synchronized so two callers cannot both see a null listenerThread and start two readers.
     */
    private synchronized void startListening() {
        if(listenerThread == null) {
            listenerThread = new ListenerThread();
            listenerThread.start();
        }
    }

    /**
     * Only the first length bytes are logged, and characters outside the allowed set are replaced
     * with '*'.
     */
    private void logResponse(byte[] data, int length) {
        final byte[] output = new byte[length];
        System.arraycopy(data, 0, output, 0, length);

        String message = "";
        try {
            message = new String(output, "UTF-8");
            message = message.replaceAll("[^\\dA-Za-z=><.,:;%#$&*-+!@^()\"{} ]","*");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.log("MPOS RESPONSE", message);
    }

    /**
     * Unlike reconnectAsync, this does not look for a device or connect again; it only drops the
     * link and state so a later connect starts from scratch.
     */
    private void resetConnection() {
        try {
            Log.d("COMM LOG", "RESET");
            connection.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnectQuietly();
        connection = null;
        listenerThread = null;
        lastResponse = null;
        deviceManager = CommFactory.getInstance(PaymentSdk.getContext()).createUsbHost();
    }

    private void stopListening() {
        try {
            Log.d("COMM LOG", "STOP LISTENING");
            listenerThread.stopRequested = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed send tears the link down and starts an asynchronous reconnect; the packet itself is
     * not sent again.
     */
    @Override
    public void write(byte[] packet) {
        try {
            Log.d("COMM LOG", "TRY SEND DATA");
            connection.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
            cancelReceive();
            stopListening();
            resetConnection();
            disconnectQuietly();
            connect();
        }
    }

    @Override
    public RequestHandler getHandler() {
        return lastResponse;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void connect() {
        reconnectAsync(null);
    }

    @Override
    public void handleEvent(DeviceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAutoReconnect(boolean autoReconnect) {
        this.enabled = autoReconnect;
    }

    @Override
    public boolean isConnected() {
        return connection == null ? false : connection.getState() == AppInjector.ConnectionState.CONNECTED;
    }

    /**
     * failureCallback runs only when connect throws CommException; finding no connected device
     * just returns without calling it.
     */
    public void reconnectAsync (final Runnable failureCallback) {
        final PaymentDeviceConnection thisInstance = this;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each teardown step has its own try, so a failure in cancelRecv or reset still
                // lets disconnect run.
                if(connection != null) {
                    try {
                        connection.cancelRecv();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        connection.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Setting the flag ends the old reader at its next loop check, and clearing
                // listenerThread below lets startListening create a new one.
                if (listenerThread != null) {
                    listenerThread.stopRequested = true;
                }

                connection = null;
                thisInstance.listenerThread = null;
                lastResponse = null;
                deviceManager = CommFactory.getInstance(PaymentSdk.getContext()).createUsbHost();


                    loadDevices();
                    if (selectedDevice == null) {
                        Log.d("COMM LOG", "PAX DEVICES NULL. RETURN.");
                        return;
                    }


                deviceManager.setNonBlocking(true);
                deviceManager.setDevice(selectedDevice.getDevice(), null, 0);
                // connection is assigned only after the transport is pointed at the selected
                // device, so other callers see null until then.
                connection = deviceManager;
                try {
                    Log.d("COMM LOG", "TRY TO CONNECT");
                    connection.connect();
                    // The listener is told before the reader starts, and always with a null
                    // argument.
                    if(listener != null)
                    {
                        listener.onDeviceSelected(null);
                    }
                    startListening();
                } catch (CommException e) {
                    e.printStackTrace();
                    Log.d("COMM LOG", "FAIL TO CONNECT");
                    if (connection != null) {
                        disconnectQuietly();
                    }
                    if (failureCallback != null) {
                        failureCallback.run();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Reads length-prefixed packets until stopRequested is set. Its constructor runs on the thread
     * that creates it, so the 350 ms pause and the first status request happen before start is
     * called.
     */
    private class ListenerThread extends java.lang.Thread {
        volatile boolean stopRequested;
        public ListenerThread() {
            stopRequested = false;
            try {
                if(lastResponse == null) {
                    lastResponse = new RequestHandler();
                }
                java.lang.Thread.sleep(350);
                AppFlags.socketReady = false;
                DeviceDiscovery deviceDiscovery = new DeviceDiscovery();
                deviceDiscovery.buildRequest();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            //read data from com port thread.
            Log.d("COMM LOG", "START LISTENING THREAD");
            byte[] data = new byte[4096];
            byte[] header = new byte[4096];
            // With no open link the thread asks for a reconnect and ends at once instead of
            // reading.
            if(connection == null) {
                connect();
                return;
            }
            connection.setTimeout(120000);
            int pos = 0;
            // Bytes read past a packet's end: the start of the next one.
            byte[] rest = new byte[0];
            while(!stopRequested) {
                try {
                    // Leftover bytes from the previous packet are used before the device is read
                    // again, so two packets arriving in one read are both parsed.
                    byte[] tmp = rest.length > 0 ? rest : connection.recvNonBlocking();
                    rest = new byte[0];
                    if(tmp.length > 0) {
                        // the first two bytes of a packet hold its length
                        System.arraycopy(tmp, 0, header, pos, Math.min(2 - pos, tmp.length));
                        System.arraycopy(tmp, 0, data, pos, tmp.length);
                        pos += tmp.length;
                        if(pos >= 2) {
                            // len is the two header bytes read as a four-digit hexadecimal number
                            // and counts the whole packet, header included. For example, a header
                            // rendered as "0040" gives len 64, so the packet is complete once pos
                            // reaches 64.
                            int len = Integer.parseInt(HexUtils.toHex(header).substring(0, 4), 16);
                            if(pos < len) {
                                // Remaining bytes are gathered for at most 5 seconds, and then
                                // whatever has arrived is parsed.
                                long deadline = System.currentTimeMillis() + 5000;
                                do {
                                    byte[] tmp2 = connection.recvNonBlocking();
                                    System.arraycopy(tmp2, 0, data, pos, tmp2.length);
                                    pos += tmp2.length;
                                } while (pos < len && System.currentTimeMillis() < deadline);
                            }
                            // Example: with len 64 and 70 bytes read, the last 6 become rest and
                            // pos drops to 64. Math.max keeps at least the 2 header bytes when len
                            // is below 2.
                            if (pos > len) {
                                rest = java.util.Arrays.copyOfRange(data, Math.max(len, 2), pos);
                                pos = Math.max(len, 2);
                            }

                            logResponse(data, pos);
                            MposResponse mposResponse = MposResponse.parse(data, 2, pos);

                            if(lastResponse == null) {
                                lastResponse = new RequestHandler();
                            }
                            lastResponse.handleRequest(mposResponse);
                            // Buffers and pos are reset so the next packet, or the leftover rest,
                            // starts at offset 0.
                            header = new byte[4096];
                            data = new byte[4096];
                            pos = 0;
                        }
                    } else {
                        java.lang.Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // A read that overruns the 4096-byte buffers, or any failure while receiving,
                    // parsing or handling, ends up here. The partial packet is dropped and reading
                    // goes on.
                    e.printStackTrace();
                    Log.d("COMM LOG", "CLEAN BUFFER");
                    header = new byte[4096];
                    data = new byte[4096];
                    pos = 0;
                }
            }
            Log.d("COMM LOG", "STOP LISTENING flag=" + stopRequested);
        }
    }
}
