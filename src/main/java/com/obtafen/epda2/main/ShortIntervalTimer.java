/*
 * TimeCounter whose now() reports a fixed 3000; it counts as expired when getElapsedSeconds() is
 * negative.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.TimeCounter;

public class ShortIntervalTimer extends TimeCounter {
    @Override
    protected long now() {
        return 3000;
    }

    boolean isExpired() {
        return getElapsedSeconds() < 0;
    }
}
