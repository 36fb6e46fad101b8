/*
 * Content URI and the three column names used to read and write the dynamical storage provider.
 */
package com.obtafen.epda2;

import android.net.Uri;

public class StorageContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.obtafen.epda2.dynamical_storage");
    public static final String[] PROJECTION = new String[] {
            "LastSuccessfulPaymentTime",
            "TaximeterShiftRevenue",
            "LastDriverId"
    };
}
