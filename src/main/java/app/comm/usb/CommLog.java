package app.comm.usb;

import android.util.Log;

/** The USB host link's log. */
class CommLog {
    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
