/*
 * Lets an action through at most once per 60 seconds of wall-clock time. tryAcquire fails while
 * suspended, or until a minute has passed since the last success, markNow or suspend. The
 * constructor calls markNow, so the first success comes a minute after creation.
 */
package com.obtafen.ip30.core;

import java.util.Calendar;

public class ThrottleGate {

    private long lastTimeMs;
    boolean suspended;

    public ThrottleGate() {

        lastTimeMs = 0;
        suspended = false;
        reset();
        markNow();
    }


    public boolean tryAcquire() {

        long nowMs;

        if(suspended)
            return false;

        nowMs = Calendar.getInstance().getTimeInMillis();

        // Example: after reset() lastTimeMs is 0, so the difference is huge and the next call
        // passes at once.
        if((nowMs - lastTimeMs) < 60*1000) {
            return false;
        }
        lastTimeMs = nowMs;

        return true;
    }


    public void reset() {
        lastTimeMs = 0;
    }


    void markNow() {

        lastTimeMs = Calendar.getInstance().getTimeInMillis();
    }


    public void resume() {
        suspended = false;
    }


    public void suspend() {

        suspended = true;
        lastTimeMs = Calendar.getInstance().getTimeInMillis();
    }
}
