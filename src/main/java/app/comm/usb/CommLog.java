/*
 * Gates the USB link's info, warning and error logs behind one static level; the three methods
 * forward to android.util.Log only while that level is not NONE.
 */
package app.comm.usb;

import android.util.Log;

/** The USB host link's log; its debug level NONE silences it. */
public class CommLog {
    public enum DebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL
    }

    /**
     * Starts at ALL, so logging is on until setDebugLevel(DEBUG_LEVEL_NONE) is called.
     */
    private static DebugLevel level = DebugLevel.DEBUG_LEVEL_ALL;

    public static void setDebugLevel(DebugLevel debugLevel) {
        level = debugLevel;
    }

    static void i(String tag, String message) {
        if (level != DebugLevel.DEBUG_LEVEL_NONE) Log.i(tag, message);
    }

    static void w(String tag, String message) {
        if (level != DebugLevel.DEBUG_LEVEL_NONE) Log.w(tag, message);
    }

    static void e(String tag, String message) {
        if (level != DebugLevel.DEBUG_LEVEL_NONE) Log.e(tag, message);
    }
}
