/*
 * Abstract countdown: subclasses supply the total in milliseconds, start() stamps the wall clock,
 * and getRemaining() returns that total minus the time since the stamp, going negative once the
 * total is passed. Before any start(), elapsed reads 0.
 */
package com.obtafen.ip30.core;

public abstract class CountdownTimer {

    private boolean running = false;
    private long startTime;
    private long elapsedBase = 0;
    private boolean stopped = true;

    /**
     * Clears only the enabled flag; getElapsed keeps counting from the last start.
     */
    public void disable() {
        Logger2.logInfo("ip30-countdown", "Disable()");
        running = false;
    }
    public boolean isEnabled() { return running;}

    protected abstract long getTotalTime();
    public long getRemaining() {
        return getTotalTime() - getElapsed();
    }

    public long getElapsed() {
        if (stopped) {
            return elapsedBase;
        }
        return System.currentTimeMillis() - startTime;
    }

    public void start() {
        Logger2.logInfo("ip30-countdown", "Start()");
        startTime = System.currentTimeMillis();
        running = true;
        elapsedBase = 0;
        stopped = false;
    }
}
