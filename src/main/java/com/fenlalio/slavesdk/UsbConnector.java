package com.fenlalio.slavesdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.fenlalio.slavesdk.e1.UsbDeviceDriver;
import com.fenlalio.slavesdk.e1.UsbDriver;
import com.fenlalio.slavesdk.e1.UsbReader;
import com.fenlalio.slavesdk.e1.UsbSerialPort;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Executors;

/**
 * Connects to the terminal over a USB serial port and splits the incoming data
 * into messages that start with a two-byte length.
 */
public class UsbConnector implements PaymentDevice {

    private static final String TAG = "d1";
    private static UsbConnector instance;
    /**
     * Holds the message being assembled, starting with its two length bytes. It starts at 4096
     * bytes and is grown by ensureCapacity.
     */
    private byte[] buffer;
    private UsbSerialPort usbPort;
    /**
     * Total message size, including the two length bytes, read from the head of the buffer. It is
     * 0 until those bytes have arrived.
     */
    private int expectedLength;
    /**
     * Number of bytes currently in buffer, always counted from the start of the current message.
     */
    private int receivedLength;
    private UsbReader usbReader;
    private boolean connected = false;
    private DeviceSelectedListener listener;
    private BroadcastReceiver grantReceiver;
    private StartupThread initThread = null;
    RequestHandler responses = null;
    boolean enabled = true;
    /**
     * Nothing sets this back to Unknown, so this instance asks for the USB permission at most
     * once.
     */
    private PermissionState permissionState = PermissionState.Unknown;

    /**
     * Initializes the response handler and sends the device discovery request.
     */
    private class StartupThread extends Thread {
        boolean stopRequested;

        /**
         * All the work happens here rather than in run(), on the thread that constructs the
         * object. It waits 350 ms, clears AppFlags.socketReady and builds the discovery request.
         */
        public StartupThread() {
            try {
                if (responses == null)
                    responses = new RequestHandler();

                Thread.sleep(350);
                AppFlags.socketReady = false;
                new DeviceDiscovery().buildRequest();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void run() {

        }
    }

    private UsbConnector() {
        buffer = new byte[4096];
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public synchronized static UsbConnector getInstance() {
        if (instance == null)
            instance = new UsbConnector();

        return instance;
    }

    /**
     * Finds a supported USB device, asks for the USB permission if needed, opens the serial port
     * and starts reading messages from it.
     * @param callback run when the connection fails
     */
    private void connectUsb(final Runnable callback) {

        // Runs on a new thread so that finding and opening the device never blocks the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsbManager manager = (UsbManager) PaymentSdk.getContext().getSystemService(Context.USB_SERVICE);


                if (manager.getDeviceList().isEmpty()) {
                    Log.e(TAG, "connection failed: device not found");
                    if (callback != null)
                        callback.run();
                    return;
                }

                //check d1 Serial
                UsbDevice device = null;

                // Only the first supported device found in the map is used.
                for (UsbDevice dev : manager.getDeviceList().values()) {
                    if (UsbDeviceFilter.isSupported(dev)) {
                        device = dev;
                        break;
                    }
                }

                if (device == null) {
                    if (callback != null)
                        callback.run();
                    return;
                }

                UsbDriver driver = new UsbDeviceDriver(device);
                // Only the driver's first port is used.
                usbPort = driver.getPorts().get(0);

                UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
                // The answer arrives as the GRANT_USB broadcast registered in startConnect, which
                // calls connectUsb again. The callback is not run on this path.
                if (connection == null &&
                        permissionState == PermissionState.Unknown &&
                        !manager.hasPermission(driver.getDevice())) {
                    permissionState = PermissionState.Requested;
                    PendingIntent intent = PendingIntent.getBroadcast(PaymentSdk.getContext(), 0, new Intent("com.fenlalio.slavesdk.GRANT_USB"), 0);
                    manager.requestPermission(driver.getDevice(), intent);
                } else if (connection == null) {
                    Log.e(TAG, !manager.hasPermission(driver.getDevice()) ?
                            "connection failed: permission denied" :
                            "connection failed: open failed");
                    if (callback != null)
                        callback.run();
                } else {
                    try {
                        usbPort.open(connection);
                        // 115200 baud, 8 data bits, 1 stop bit and parity value 0.
                        usbPort.setParameters(115200, 8, 1, 0);
                        usbReader = new UsbReader(usbPort, new UsbReader.ReadCallback() {

                            // Rebuilds messages from frames of any size. Each message starts with
                            // a two-byte big-endian length that counts those two bytes too.
                            // Example: a 14-byte frame starting 00 0A holds a 10-byte message with
                            // 8 payload bytes. Those 10 bytes are dispatched, and the last 4 are
                            // fed back in as the start of the next message.
                            @Override
                            public void onNewData(byte[] previousFrame) {
                                synchronized (UsbConnector.this) {
                                if (UsbConnector.this.receivedLength < 2) { // The buffer doesn't yet contain the message's two length bytes.
                                    int lengthExpandByte = 2; // Number of bytes holding the message length.
                                    ensureCapacity(UsbConnector.this.receivedLength + previousFrame.length);
                                    System.arraycopy(previousFrame, 0, UsbConnector.this.buffer, UsbConnector.this.receivedLength, previousFrame.length); // Append the frame to the buffer.
                                    UsbConnector.this.receivedLength += previousFrame.length; // Increase the byte counter by the size of the frame.
                                    if (UsbConnector.this.receivedLength < lengthExpandByte) {
                                        // The message length is not yet read, so waiting for more frames to arrive.
                                        return;
                                    }

                                    String firstBytes = HexUtils.toHex(Arrays.copyOf(UsbConnector.this.buffer, lengthExpandByte)).substring(0, 4); // Hex form of the two length bytes at the start of the buffer.
                                    UsbConnector.this.expectedLength = Integer.parseInt(firstBytes, 16); // The expected length, read as a hex number.
                                    if (UsbConnector.this.expectedLength < lengthExpandByte) { // The length cannot even cover its own two bytes, so the data is dropped.
                                        resetBuffer();
                                        return;
                                    }
                                    if (UsbConnector.this.receivedLength == UsbConnector.this.expectedLength) { // We've received the full message.
                                        dispatchResponse();
                                        resetBuffer();
                                    } else if (UsbConnector.this.receivedLength > UsbConnector.this.expectedLength) { // The next bytes belong to the next message
                                        dispatchResponse();

                                        // The excess is copied out before resetBuffer replaces the
                                        // array.
                                        byte[] next = Arrays.copyOfRange(UsbConnector.this.buffer, UsbConnector.this.expectedLength, UsbConnector.this.receivedLength);
                                        resetBuffer();

                                        onNewData(next); // We've received more than expected, so the rest of the bytes are read as the next message.
                                    }
                                } else { // The message length bytes are already in the buffer.
                                    int remainingBytes = Math.min(UsbConnector.this.expectedLength - UsbConnector.this.receivedLength, previousFrame.length); // Take no more than the bytes still missing from the current message.
                                    ensureCapacity(UsbConnector.this.receivedLength + remainingBytes);
                                    System.arraycopy(previousFrame, 0, UsbConnector.this.buffer, UsbConnector.this.receivedLength, remainingBytes); // Write the necessary bytes in the buffer in the appropriate place
                                    UsbConnector.this.receivedLength += remainingBytes; // Increment byte counter
                                    // remainingBytes is capped above, so receivedLength never
                                    // passes expectedLength in this branch.
                                    if (UsbConnector.this.receivedLength == UsbConnector.this.expectedLength) { // The number of possessed bytes is equal to the expected one(the length of the message), that mean that we possess the entire message
                                        dispatchResponse(); // Application logic
                                        resetBuffer(); // Reset the buffer to get ready for the next message
                                        if (remainingBytes < previousFrame.length)
                                            onNewData(Arrays.copyOfRange(previousFrame, remainingBytes, previousFrame.length));
                                    } else if (UsbConnector.this.receivedLength > UsbConnector.this.expectedLength) { // That means that we've read more than expected; we process the excess bytes as a new message
                                        dispatchResponse();

                                        byte[] next = Arrays.copyOfRange(UsbConnector.this.buffer, UsbConnector.this.expectedLength, UsbConnector.this.receivedLength); // Copy the additional bytes to a new array
                                        resetBuffer(); // Reset the buffer to get ready for the next message
                                        onNewData(next); // And process them as a new message
                                    }
                                }
                                }
                            }

                            @Override
                            public void onRunError(Exception e) {

                            }
                        });
                        // Reading runs on its own single-thread executor, so frames reach
                        // onNewData on that thread.
                        Executors.newSingleThreadExecutor().submit(usbReader);
                        Log.e(TAG, "connected");
                        // connected is set only once the port is open and reading has started.
                        connected = true;
                        if (listener != null) {
                            // The listener is notified with a null argument.
                            listener.onDeviceSelected(null);
                        }
                        // Only the first successful connection starts it; see startInitThread.
                        startInitThread();


                    } catch (IOException e) {
                        // A failed open or parameter setup leaves connected false and is reported
                        // through the callback.
                        e.printStackTrace();
                        connection.close();
                        if (callback != null)
                            callback.run();
                    }

                }
            }
        }).start();

    }
    /**
     * Starts the initialization thread once.
     */
    private synchronized void startInitThread() {
        // initThread is never cleared, so the discovery request is built only for this instance's
        // first connection, not after reconnects.
        if (initThread == null) {
            initThread = new StartupThread();
            initThread.start();
        }
    }

    /**
     * Logs the buffered message and passes it to the response handler.
     */
    private void dispatchResponse() {
        // All receivedLength bytes are logged, but only the first expectedLength bytes are parsed,
        // with the payload starting at offset 2.
        logResponse(buffer, receivedLength);
        byte[] frame = Arrays.copyOf(buffer, expectedLength);
        MposResponse response = MposResponse.parse(frame, 2, expectedLength);

        // Created lazily in case a message arrives before StartupThread has set it.
        if (responses == null)
            responses = new RequestHandler();

        responses.handleRequest(response);

    }
    /**
     * Logs the first bytes of the buffer as text, masking unexpected characters.
     */
    private void logResponse(byte[] buffer, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, 0, bytes, 0, length);
        String text = "";

        try {
            text = new String(bytes, "UTF-8");
            text = text.replaceAll("[^\\dA-Za-z=><.,:;%#$&*-+!@^()\"{} ]", "*");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.log("MPOS RESPONSE", text);
    }

    private void ensureCapacity(int size) {
        // Grows to exactly the size needed. A message longer than 4096 bytes keeps the larger
        // array until the next reset.
        if (buffer.length < size)
            buffer = Arrays.copyOf(buffer, size);
    }

    private synchronized void resetBuffer() {
        expectedLength = 0;
        receivedLength = 0;
        // A fresh array is allocated, so copies taken before the reset stay intact.
        buffer = new byte[4096];
    }

    private void stopListening() {
        try {
            Log.d(TAG, "STOP LISTENING");
            // initThread is null before the first connection; the exception this causes is caught
            // below.
            initThread.stopRequested = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onStop() {
    }

    private void disconnectUsb() {
        connected = false;
        if (usbReader != null)
            usbReader.stop();
        usbReader = null;
        try {
            if (usbPort != null)
                usbPort.close();
        } catch (IOException e) {

        }
        usbPort = null;
    }

    @Override
    public void write(byte[] frame) {
        try {
            // Waits up to 2000 ms. Any failure tears down the port and starts a new connect with
            // no failure callback.
            usbPort.write(frame, 2000);
        } catch (Exception ex) {
            ex.printStackTrace();
            onStop();
            stopListening();
            resetBuffer();
            disconnectUsb();
            connectUsb(null);
        }
    }

    @Override
    public RequestHandler getHandler() {
        return responses;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void connect() {
        startConnect(null);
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
        return connected;
    }

    public void startConnect(final Runnable callback) {

        IntentFilter filter;
        // Each call replaces the previous receiver with its own. On GRANT_USB it records the answer
        // and retries the connect.
        if (grantReceiver != null)
            PaymentSdk.getContext().unregisterReceiver(grantReceiver);
        grantReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.fenlalio.slavesdk.GRANT_USB")) {
                    permissionState = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? PermissionState.Granted : PermissionState.Denied;
                    connectUsb(callback);
                }
            }
        };
        filter = new IntentFilter("com.fenlalio.slavesdk.GRANT_USB");
        PaymentSdk.getContext().registerReceiver(grantReceiver, filter);

        // While a permission request is pending, the connect waits for the broadcast instead.
        if (permissionState != PermissionState.Requested) {
            connectUsb(callback);
        }
    }


    /**
     * Requested is set only in connectUsb. Granted and Denied are set only from the broadcast.
     */
    private enum PermissionState {
        Unknown,
        Requested,
        Granted,
        Denied
    }

}
