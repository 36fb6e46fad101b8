package com.fenlalio.slavesdk;

import android.util.Log;

/**
 * The SDK's log: texts, and the length of each frame that goes to the terminal.
 */
class Logger {
    static void log(String tag, String message) {
        Log.d("TERMINAL SDK", tag + " " + message);
    }

    static void logBytes(byte[] data, int length) {
        Log.d("TERMINAL SDK", "frame of " + length + " bytes");
    }
}
