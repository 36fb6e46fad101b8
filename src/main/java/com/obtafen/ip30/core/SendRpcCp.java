/*
 * Routes query, insert, update and delete on the rpcs table URI to a SendRpcDatabase opened in
 * onCreate. After each write that changed something, it notifies ContentResolver observers.
 */
package com.obtafen.ip30.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the queue of RPC commands to send (the "rpcs" table of send_rpc.db) under the
 * authority given to the constructor; getContentUri() is the table URI. Changes are reported on
 * the table URI and, for an insert, on the new row's URI below it.
 */
public class SendRpcCp extends ContentProvider {

    /**
     * Created in onCreate, so it is null until the platform calls that method.
     */
    SendRpcDatabase database;
    private final String authority;

    public SendRpcCp(String authority) {
        this.authority = authority;
    }

    public Uri getBaseUri() {
        return Uri.parse("content://" + authority);
    }

    public Uri getTableUri() {
        return Uri.withAppendedPath(getBaseUri(), "rpcs");
    }

    /**
     * Every method compares against this URI, so pointing it at another path changes which URI all
     * four operations accept.
     */
    public Uri getContentUri() {
        return getTableUri();
    }

    @Override
    public boolean onCreate() {
        database = new SendRpcDatabase(getContext()).open();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A mismatched URI gives null here but throws IllegalArgumentException in insert, delete
        // and update.
        if (!uri.equals(getContentUri())) {
            return null;
        }
        return database.query("rpcs", projection, selection, selectionArgs, sortOrder);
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
        long rowId = database.insert("rpcs", values);
        // Only a positive row id counts as inserted; anything else returns null and notifies no
        // one.
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(getContentUri(), rowId);
            // The notification carries the new row's URI, which observers of the table URI receive
            // when they watch descendants.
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
        int count = database.delete("rpcs", selection, selectionArgs);
        // Notifying only on a non-zero count keeps observers quiet when the selection matches
        // nothing.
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
        int count = database.update("rpcs", values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
