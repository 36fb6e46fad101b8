/*
 * TimeCounter whose now() reports the configured interval rather than clock time; restart resets
 * it to 60000 ms, while setIntervalMs keeps the new value.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.TimeCounter;

public class ConfigurableIntervalTimer extends TimeCounter {
    @Override
    protected long now() {
        return intervalMs;
    }

    @Override
    public void restart() {
        intervalMs = DEFAULT_INTERVAL;
        super.restart();
    }

    private static final int DEFAULT_INTERVAL = 60000;

    private int intervalMs = DEFAULT_INTERVAL;

    public void setIntervalMs(int newInterval) {
        intervalMs = newInterval;
        // Calls super.restart rather than restart, since the override would put the interval back
        // to the default.
        super.restart();
    }

}
