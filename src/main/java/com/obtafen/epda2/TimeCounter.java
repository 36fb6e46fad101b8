/*
 * Measures wall-clock time with pause and resume, and compares it with a reference that the
 * subclass supplies through now(). While not paused, elapsed time is counted from startTime; while
 * paused, it is the value saved in accumulated. running is a separate flag, set only by restart
 * and cleared by stop, and the time math never reads it.
 */
package com.obtafen.epda2;

public abstract class TimeCounter
{
    private long startTime;
    private boolean running = false;
    private long accumulated = 0;
    /**
     * A new counter starts paused, so elapsed returns 0 until resume or restart.
     */
    private boolean paused = true;

    public void stop()
    {
        running = false;
    }

    public boolean isRunning()
    {
        return running;
    }

    protected abstract long now();

    public long remaining()
    {
        return now() - elapsed();
    }

    public long elapsed()
    {
        if (paused) return accumulated;
        return System.currentTimeMillis() - startTime;
    }

    public void pause()
    {
        accumulated = elapsed();
        paused = true;
    }

    public void start()
    {
        startTime = System.currentTimeMillis();
        accumulated = 0;
    }

    public void resume()
    {
        paused = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * Rounds the same value remaining returns to whole seconds, half away from zero. For example,
     * 1500 ms gives 2, 1499 gives 1, and -1500 gives -2.
     */
    public int getElapsedSeconds()
    {
        long ms = now() - elapsed();
        int elapsedSeconds = (int)(ms / 1000);
        ms %= 1000;
        if ((elapsedSeconds >= 0) && (ms >= 500)) elapsedSeconds++;
        if ((ms < 0) && (ms <= -500)) elapsedSeconds--;
        return elapsedSeconds;
    }

    /**
     * Unlike start, this also unpauses and sets running.
     */
    public void restart()
    {
        startTime = System.currentTimeMillis();
        running = true;
        accumulated = 0;
        paused = false;
    }
}
