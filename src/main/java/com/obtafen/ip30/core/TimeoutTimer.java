/*
 * touch() records the current time and isExpired() turns true 240000 ms (four minutes) later;
 * before any touch it is already true.
 */
package com.obtafen.ip30.core;

import java.util.Calendar;

public class TimeoutTimer {

    private long lastTouch = 0;

    public void touch() {
        lastTouch = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isExpired() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return (currentTime - lastTouch) >= 240000;
    }

}
