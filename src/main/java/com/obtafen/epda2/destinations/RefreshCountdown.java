/*
 * Fixes TimeCounter's now() at the constant 30000, the same span that DestinationsViewModel.tick
 * divides remaining() by.
 */
package com.obtafen.epda2.destinations;

import com.obtafen.epda2.TimeCounter;

public final class RefreshCountdown extends TimeCounter {
    RefreshCountdown() {
    }

    @Override
    protected long now() {
        return 30000L;
    }

}
