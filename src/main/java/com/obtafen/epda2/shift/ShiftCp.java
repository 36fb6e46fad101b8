/*
 * Keeps the current shift and its sync state in memory and serves them through a content provider.
 * query builds a cursor from one of the two objects, chosen by which of two URIs it receives, and
 * rejects any other URI. update copies the chosen object, applies the ContentValues to the copy
 * and swaps it in only if it differs; it then notifies observers of that URI and returns 1, or
 * returns 0 when nothing changed. Both objects are created in onCreate, which must run before any
 * query or update.
 */
package com.obtafen.epda2.shift;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obtafen.epda2.Debug;
import com.obtafen.ip30.core.ShiftManagement;

public class ShiftCp extends ContentProvider {
    /**
     * Sync state served at the response URI; update replaces it with a new object instead of
     * editing it in place.
     */
    private ShiftSyncState response;
    /**
     * Current shift served at the current URI; each update that changes it installs a new object.
     */
    private ShiftManagement.Shift shift;
    /**
     * Held across the whole clone, fill and compare sequence, so two concurrent shift updates
     * cannot both start from the same old copy and lose one of their changes.
     */
    private final Object shiftLock = new Object();
    /**
     * Plays the same role as shiftLock, but for updates of the response.
     */
    private final Object responseLock = new Object();
    private Debug debug = Debug.getInstance();

    public ShiftCp() {
        debug.logDebug("ePOS-shift", "constructor");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // TODO: Implement this to handle requests to insert a new row.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returning true reports a successful start; both state objects begin as freshly constructed
     * defaults.
     */
    @Override
    public boolean onCreate() {
        debug.logDebug("ePOS-shift", "onCreate");
        shift = new ShiftManagement.Shift();
        response = new ShiftSyncState();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // URIs are matched with equals, so a URI with an extra path segment or query string falls
        // through to the exception below.
        if (uri.equals(ShiftUris.currentUri())) {
            debug.logDebug("ePOS-shift", String.format("query. Driver ID=%s", shift.personId));
            synchronized (shift) {
                return ShiftCursorMapper.shiftToCursor(shift);
            }
        } else if (uri.equals(ShiftUris.responseUri())) {
            debug.logDebug("ePOS-shift", String.format("query. Shift Resposne %s", response));
            synchronized (response) {
                return ShiftCursorMapper.toCursor(response);
            }
        }
        throw new IllegalArgumentException(String.format("Wrong URL %s", uri.toString()));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (uri.equals(ShiftUris.currentUri())) {
            debug.logDebug("ePOS-shift", "update shift");
            synchronized (shiftLock) {
            ShiftManagement.Shift newShift;
            synchronized (shift) {
                // The update works on a clone so the current shift is never seen half-filled. The
                // values are applied to the clone, not to the current shift.
                newShift = shift.clone();
            }
            // Values are applied outside the lock on the shift object itself, so queries are not
            // held up while the copy is being filled.
            ShiftCursorMapper.fillShiftFromValues(values, newShift);
            synchronized (shift) {
                // Equal contents count as no change: there is no notification and the call returns
                // 0, e.g. when the same driver ID is written twice.
                if (!shift.equals(newShift)) {
                    shift = newShift;
                    debug.logDebug("ePOS-shift", String.format("change shift data. Driver ID=%s", newShift.personId));
                    // Only observers of the current URI are told to re-query; the response URI is
                    // not notified.
                    getContext().getContentResolver().notifyChange(ShiftUris.currentUri(), null);
                    return 1;
                }
            }
            }
        } else if (uri.equals(ShiftUris.responseUri())) {
            debug.logDebug("ePOS-shift", "update shift response");
            synchronized (responseLock) {
            ShiftSyncState newResponse;
            synchronized (response) {
                newResponse = response.clone();
            }
            ShiftCursorMapper.fillTimeFromValues(values, newResponse);
            synchronized (response) {
                if (!response.equals(newResponse)) {
                    response = newResponse;
                    debug.logDebug("ePOS-shift", String.format("change response data. Driver Error = %s", newResponse.toString()));
                    getContext().getContentResolver().notifyChange(ShiftUris.responseUri(), null);
                    return 1;
                }
            }
            }
        } else {
            throw new IllegalArgumentException(String.format("Wrong URL %s", uri.toString()));
        }
        // Reached when the matched branch found the new copy equal to the stored one.
        debug.logDebug("ePOS-shift", "no changes");
        return 0;
    }
}
