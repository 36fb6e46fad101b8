/*
 * Serves stored activity records through a content provider. onCreate opens an ActivityDatabase
 * once. insert accepts only the activities path under the last_activity authority, saves the
 * values and notifies observers of ActivityContract.CONTENT_URI. query passes its arguments to the
 * database only when the URI equals that contract URI. getType, delete and update throw
 * UnsupportedOperationException.
 */
package com.obtafen.epda2;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class LastActivityCp extends ContentProvider {

    ActivityDatabase database = null;

    private Debug logger = Debug.getInstance();
    private final UriMatcher uriMatcher;
    {
        // Match code 1 marks the activities path; any other URI gives NO_MATCH (-1), which insert
        // rejects.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
         uriMatcher.addURI("com.obtafen.epda2.last_activity", "activities", 1);
    }

    @Override
    public boolean onCreate() {
        // Init
        database = new ActivityDatabase(getContext());
        // The database stays open for the provider's lifetime, and insert and query reuse this
        // instance.
        database.open();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.logDebug("epda2", "Insert");
        // Vorab-Test
        if (uriMatcher.match(uri) != 1)
            throw new IllegalArgumentException("Unknown URI " + uri );

        if (uriMatcher.match(uri) == 1)
        {
            database.save(values);
            ContentResolver contentResolver = getContext().getContentResolver();
            // Observers watching the contract URI are told to requery; the returned URI is that
            // contract URI rather than one per saved row.
            contentResolver.notifyChange(ActivityContract.CONTENT_URI, null);
            return ActivityContract.CONTENT_URI;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor result = null;

        // Any URI not equal to CONTENT_URI leaves the result null.
        if (uri.equals(ActivityContract.CONTENT_URI))
        {
            result = database.query(projection, selection, selectionArgs, sortOrder);
        }
        return result;
    }


}
