/*
 * Routes query, insert, update and delete on the messages collection URI to a MessageDatabase
 * opened in onCreate. After each write that changed at least one row, it notifies through the
 * ContentResolver so observers of the queue can react.
 */
package com.obtafen.ip30.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the queue of messages to send (the "messages" table of send_messages.db) under the
 * authority given to the constructor. Changes are reported on the collection URI and, for an
 * insert, on the new row's URI below it.
 */
public class SendMessageCp extends ContentProvider {

    /**
     * Set in onCreate, so it stays null until the platform has called that method.
     */
    MessageDatabase database;
    private final String authority;

    public SendMessageCp(String authority) {
        this.authority = authority;
    }

    public static Uri contentUri(String authority) {
        return Uri.parse("content://" + authority + "/messages");
    }

    public Uri getContentUri() {
        return contentUri(authority);
    }

    @Override
    public boolean onCreate() {
        database = new MessageDatabase(getContext()).open();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the exact collection URI is served. A row URI such as .../messages/5 gives null
        // here, whereas the write methods throw.
        if (!uri.equals(getContentUri())) {
            return null;
        }
        return database.query("messages", projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(getContentUri())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = database.insert("messages", values);
        // A row id of 0 or less counts as failure, so there is no notification and the result is
        // null.
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(getContentUri(), rowId);
            // Observers registered on the collection URI with descendants enabled also receive
            // this row URI.
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!uri.equals(getContentUri())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = database.delete("messages", selection, selectionArgs);
        // Writes that match no rows notify no one.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!uri.equals(getContentUri())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = database.update("messages", values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
