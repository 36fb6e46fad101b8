/*
 * Replacement (stubs/lib) for the USB serial driver library's reader, which no registry serves: run
 * on a thread, it reads the port until stopped and hands each chunk that arrives to its callback.
 */
package com.fenlalio.slavesdk.e1;

import java.io.IOException;
import java.util.Arrays;

public class UsbReader implements Runnable {

    public interface ReadCallback {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final ReadCallback callback;
    private volatile boolean running = true;

    public UsbReader(UsbSerialPort port, ReadCallback callback) {
        this.port = port;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int count = port.read(buffer, 200);
                if (count > 0) {
                    callback.onNewData(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            if (running) {
                callback.onRunError(e);
            }
        }
    }

    public void stop() {
        running = false;
    }
}
