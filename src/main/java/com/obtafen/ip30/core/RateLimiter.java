/*
 * Decides whether a request may go now: the first five attempts pass at once, the sixth to tenth
 * need 60 s since the last accepted one, later ones 30 s. Every attempt is refused once the
 * 24-hour count passes 60.
 */
package com.obtafen.ip30.core;

import java.util.Calendar;

public class RateLimiter {

    private long lastRequestTime = 0;
    private long dayStartTime = 0;

    int attemptCount = 0;
    int dayCount = 0;

    public RateLimiter() {
        reset();
        resetDay();
    }

    public boolean tryAcquire() {
        if (isOverDailyLimit()) {
            return false;
        }
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long timeSinceLastRequest = currentTime - lastRequestTime;
        // Example: attemptCount 7 and 45 s since the last pass gives 45000 < 60000, so it is
        // refused.
        if (attemptCount < 5 || (attemptCount < 10 ? timeSinceLastRequest >= 60000 : timeSinceLastRequest >= 30000)) {
            lastRequestTime = currentTime;
            attemptCount++;
            dayCount++;
            return true;
        }
        return false;
    }

    /**
     * Clears the burst count only; the daily count stays.
     */
    public void reset() {
        attemptCount = 0;
        lastRequestTime = 0;
    }

    void resetDay() {
        dayStartTime = Calendar.getInstance().getTimeInMillis();
        dayCount = 0;
    }

    void rollDayIfNeeded() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        boolean nextDay = (currentTime - dayStartTime) >= 86400000;
        if (nextDay) {
            resetDay();
        }
    }

    boolean isOverDailyLimit() {
        rollDayIfNeeded();
        // Greater-than: refusal starts only after 61 accepted requests in one window.
        return dayCount > 60;
    }
}
