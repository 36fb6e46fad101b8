package com.obtafen.epda2;

import android.net.Uri;

/**
 * The column names in PROJECTION must match the "Name" and "Time" columns that ActivityTimestamps
 * reads and writes.
 */
public class ActivityContract {
    /**
     * (table) The URI of the table where activity timestamps are stored
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.obtafen.epda2.last_activity/activities");

    /**
     * (table) The projection to use for queries
     */
    public static final String[] PROJECTION = {"Name", "Time"};
}
