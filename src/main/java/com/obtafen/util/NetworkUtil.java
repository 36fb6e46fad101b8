/*
 * Reports whether the device has an active network that is both available and connected; with no
 * active network it returns false.
 */
package com.obtafen.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtil {
    public static boolean isNetworkAvailable(Context ctx){
        ConnectivityManager cm =
            (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && 
        		cm.getActiveNetworkInfo().isAvailable() && 
        		cm.getActiveNetworkInfo().isConnected());
    }
}
