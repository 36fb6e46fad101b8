package com.obtafen.epda2;

/**
 * A timeout with a fixed duration of two seconds.
 */
public class TwoSecondTimeout extends TimeCounter {
    /**
     * @return Two seconds in milliseconds
     */
    @Override
    protected long now() {
        // This is always 2000, whenever it is called.
        return 2 * 1000;
    }
}
