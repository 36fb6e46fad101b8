/*
 * Pairs a byte array with a timestamp; it counts as usable only when the array is non-empty and
 * the timestamp is positive. set stores the given array reference itself.
 */
package com.obtafen.epda2.main;

public final class TimestampedData {
    byte[] data = null;
    long timestamp = 0L;

    boolean hasTimestamp() {
        return timestamp > 0;
    }

    boolean hasData() {
        return data != null && data.length > 0 && hasTimestamp();
    }

    boolean isUsable() {
        return hasData();
    }

    void set(long timestamp, byte[] data) {
        this.timestamp = timestamp;
        this.data = data;
    }
}
