/*
 * Overrides the TimeCounter clock so that now() always reports 5000.
 */
package com.obtafen.epda2.shift;

import com.obtafen.epda2.TimeCounter;

public class ShiftTimeout extends TimeCounter {
    @Override
    protected long now() {
        return 5_000L;
    }
}
