package com.obtafen.epda2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Reads and writes the last execution times of activities through the content provider.
 */
public class ActivityTimestamps {

    /**
     * Used to reach the content resolver.
     */
    private final Context context;


    /**
     * The context is kept for every later getContentResolver() call.
     */
    public ActivityTimestamps(Context context) {
        this.context = context;
    }

    /**
     * Looks up the last time a given activity was executed.
     * @param name The name of the activity
     * @return 0 when the activity has never been executed,
     *         the stored time of its last execution in milliseconds otherwise
     */
    public long getLastTime(String name) {
        long result = 0;

        ContentResolver contentResolver = this.context.getContentResolver();
        // Selects by exact Name through the provider behind CONTENT_URI. Only the first matching
        // row is read.
        Cursor timestampsCursor = contentResolver.query(ActivityContract.CONTENT_URI, ActivityContract.PROJECTION, "Name=?", new String[]{name}, null);
        // With no matching row, moveToFirst() is false and the result stays 0, which means "never
        // executed".
        if (timestampsCursor.moveToFirst()) {
            int timeColumn = timestampsCursor.getColumnIndex("Time");
            result = timestampsCursor.getLong(timeColumn);
        }
        // Closed on both paths, after the time has been read.
        timestampsCursor.close();

        return result;
    }

    /**
     * Updates the last execution time of the activity with the given name.
     * @param name The name of the activity
     */
    public void recordActivity(String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        // Wall-clock milliseconds since the epoch, the same scale that getLastTime() returns.
        values.put("Time", System.currentTimeMillis());
        ContentResolver contentResolver = this.context.getContentResolver();
        contentResolver.insert(ActivityContract.CONTENT_URI, values);
    }

}
