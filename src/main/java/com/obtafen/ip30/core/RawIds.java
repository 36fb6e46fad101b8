/*
 * Re-exports the two sound resource ids from R as constants.
 */
package com.obtafen.ip30.core;

public final class RawIds {
    public final static int messagebeep;
    public final static int offlinealarm = R.raw.offlinealarm;

    static {
        messagebeep = R.raw.messagebeep;
    }

}
