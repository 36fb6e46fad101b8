/*
 * Builds the current and response content URIs under one shift authority, parsing a new Uri on
 * every call.
 */
package com.obtafen.epda2.shift;

import android.net.Uri;

public class ShiftUris {

    public static Uri currentUri() {
        return Uri.parse("content://com.obtafen.epda2.shift/current");
    }

    public static Uri responseUri() {
        return Uri.parse("content://com.obtafen.epda2.shift/response");
    }

}
