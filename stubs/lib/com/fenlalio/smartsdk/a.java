/*
 * Replacement (the smart terminal's SDK is not served): its helper that hands an intent to the
 * terminal's own services as a broadcast. Only the member the app calls.
 */
package com.fenlalio.smartsdk;

import android.content.Context;
import android.content.Intent;

public class a {

    /** Sends the intent (the print request) to the terminal's print service. */
    public static void b(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }
}
