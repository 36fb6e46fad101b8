package app.comm.usb;

import java.util.Arrays;

/** Bytes received ahead of the reader in raw mode, up to a fixed capacity. */
class ByteCache {
    private final byte[] buffer;
    private int count;

    ByteCache(int capacity) {
        buffer = new byte[capacity];
    }

    synchronized int available() {
        return count;
    }

    /** All cached bytes; the cache is empty afterwards. */
    synchronized byte[] read() {
        byte[] data = Arrays.copyOf(buffer, count);
        count = 0;
        return data;
    }

    synchronized void clear() {
        count = 0;
    }
}
