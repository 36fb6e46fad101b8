/*
 * Keeps one payload with its store time; isFresh compares that time with the attached data's last
 * successful payment time, so setData must come first.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.DynamicalStorage;

public class CachedData {
    DynamicalStorage.Data data;
    byte[] payload = null;
    long timestamp = 0L;

    boolean hasTimestamp() {
        return this.timestamp > 0L;
    }

    // Fresh means stored within one minute after the last successful payment.
    boolean isFresh() {
        if (this.payload != null && this.payload.length > 0 && this.hasTimestamp()) {
            long elapsed = this.timestamp - this.data.lastSuccessfulPaymentTime;
            // Example: payment at 1_000 and store at 61_000 give elapsed 60_000, still fresh;
            // equal times give 0, not fresh.
            return elapsed > 0L && elapsed <= 60_000L;
        } else
            return false;
    }

    void store(long timestamp, byte[] payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }

    void setData(DynamicalStorage.Data data) {
        this.data = data;
    }
}
