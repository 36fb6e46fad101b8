/*
 * Reports expiry against a stored reference time, either when the calendar day changes or after
 * more than an hour, as byDay selects; reset restarts the clock in hourly mode.
 */
package com.obtafen.epda2.main;

import java.util.Date;

public final class DailyExpiry {
    private static final int ONE_HOUR_MS = 3_600_000;
    private long lastTime;

    private boolean byDay;

    public final boolean isExpired() {
        long currentTime = System.currentTimeMillis();
        if (this.byDay) {
            Date now = new Date( currentTime );
            Date last = new Date( this.lastTime );
            // Fields are read in the local time zone, so crossing midnight expires even a minute
            // later.
            if (
                   now.getDate() != last.getDate()
                || now.getMonth() != last.getMonth()
                || now.getYear() != last.getYear()
            ) {
                return true;
            }
        } else if (currentTime - this.lastTime > ONE_HOUR_MS) {
            return true;
        }

        return false;
    }

    public final void reset() {
        this.byDay = false;
        this.lastTime = System.currentTimeMillis();
    }
}
