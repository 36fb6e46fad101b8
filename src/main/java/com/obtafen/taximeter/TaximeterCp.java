/*
 * Publishes taximeter data to other components through content URIs under one authority. Record
 * URIs go to a TaxRecordStore created in onCreate. The state and history URIs are served from an
 * in-memory TaximeterState and a byte array, which this provider guards with its own lock. Static
 * helpers translate between the columns in stateColumns and TaximeterState fields, in
 * ContentValues and Cursor form. A client can therefore write state with stateToValues and insert,
 * then read it back with query and cursorToState, while changes send notifications on the matching
 * URI.
 */
package com.obtafen.taximeter;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obtafen.taximeter.StatusCommand.Status;
import com.obtafen.util.DataUtils;

import java.util.Arrays;

public class TaximeterCp extends ContentProvider {
    /**
     * Static and shared by all instances; the constructor registers the paths into it, so the
     * match codes below depend on that constructor having run.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes returned by uriMatcher; each one selects a case in delete, insert, query or
     * update.
     */
    private static final int STATE = 1;
    private static final int RECORD = 2;
    private static final int SINGLE_RECORD = 3;
    private static final int FIRST_NOT_SENT_RECORD = 4;
    private static final int LAST_NOT_SENT_RECORD = 5;
    private static final int LAST_RECORD = 6;
    private static final int HISTORY = 7;

    /**
     * Set in onCreate; every record operation dereferences it.
     */
    private TaxRecordStore database;

    /**
     * Column order of the state cursor; stateToCursor fills its row in exactly this order, so the
     * two must change together.
     */
    public static final String[] stateColumns = new String[] {
        "FsmStateId", "UpdatetedTime", "IsRunning",
        "IsStopped", "StopReason", "ErrorText", "AutomaticRestart",
        "LastHalaData", "Version", "BoxStatus", "LastVaildCryptoboxStatus",
        "LastVaildCryptoboxStatusTime"
    };

    /**
     * Each URI builder joins the content scheme, the same authority that getAuthority returns and
     * a path registered in the constructor.
     */
    public static final Uri firstNotSentUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/MtaxRecords/firstNotSent");
    }

    public static final Uri historyUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/History");
    }

    public static final Uri lastRecordUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/MtaxRecords/last");
    }

    public static final Uri lastNotSentUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/MtaxRecords/lastNotSent");
    }

    public static final Uri insertedUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/MtaxRecordsInserted/#");
    }

    public static final Uri recordsUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/MtaxRecords");
    }

    public static final Uri recordUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/MtaxRecords/#");
    }

    public static final Uri stateUri() {
        return Uri.parse(((ContentResolver.SCHEME_CONTENT + "://")
                + "com.obtafen.taximeter.TaximeterCp") + "/FsmState");
    }

    /**
     * Copies values onto state one field at a time, so keys absent from values leave their field
     * unchanged. Numeric and boolean keys are also skipped when their value is null. String and
     * byte-array keys apply whenever the key is present, so an explicit null clears them: values
     * holding only ErrorText=null sets deviceName to null and touches nothing else.
     */
    public static void applyValues(ContentValues values, TaximeterState state) {
        Integer i = values.getAsInteger("FsmStateId");
        if (i != null) {
            state.status = i;
        }

        Long lv = values.getAsLong("UpdatetedTime");
        if (lv != null) {
            state.startTime = lv;
        }

        Boolean b = values.getAsBoolean("IsRunning");
        if (b != null) {
            state.enabled = b;
        }

        b = values.getAsBoolean("IsStopped");
        if (b != null) {
            state.connected = b;
        }

        i = values.getAsInteger("StopReason");
        if (i != null) {
            state.mode = i;
        }

        String s = values.getAsString("ErrorText");
        if (values.containsKey("ErrorText")) {
            state.deviceName = s;
        }

        i = values.getAsInteger("AutomaticRestart");
        if (i != null) {
            state.retryPhase = i;
        }

        byte[] bytes = values.getAsByteArray("LastHalaData");
        if (values.containsKey("LastHalaData")) {
            state.key = bytes;
        }

        s = values.getAsString("Version");
        if (values.containsKey("Version")) {
            state.serial = s;
        }

        s = values.getAsString("BoxStatus");
        if (values.containsKey("BoxStatus")) {
            state.config = new Status(s);
        }

        // This field follows the containsKey rule, so values without this key keep message.
        s = values.getAsString("LastVaildCryptoboxStatus");
        if (values.containsKey("LastVaildCryptoboxStatus")) {
            state.message = s;
        }

        Long l = values.getAsLong("LastVaildCryptoboxStatusTime");
        if (l != null) {
            state.lastMessageTime = l;
        }
    }

    /**
     * A null array is stored as an explicit null, so insert on the history URI still sees the key
     * and clears the stored history.
     */
    public static ContentValues historyToValues(byte[] history) {
        ContentValues values = new ContentValues();
        if (history != null) {
            values.put("History", history);
        }
        else {
            values.putNull("History");
        }
        return values;
    }

    /**
     * Always one row with one History column, even for a null array, positioned on that row so
     * cursorToHistory can read it at once.
     */
    public static Cursor historyToCursor(byte[] history) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
            "History"
        }, 0);
        cursor.addRow(new Object[] {
            history
        });
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Booleans become 1 or 0 so cursorToValues can read them back with getInt; a null config
     * becomes a null BoxStatus, otherwise its getText().
     */
    public static Cursor stateToCursor(TaximeterState state) {
        MatrixCursor cursor = new MatrixCursor(stateColumns, 0);
        int e = 0;
        int c = 0;
        if (state.enabled) {
            e = 1;
        }
        if (state.connected) {
            c = 1;
        }
        if (state.config == null)
        {
            cursor.addRow(new Object[] {
                    state.status, state.startTime, e, c, state.mode,
                    state.deviceName, state.retryPhase, state.key, state.serial,
                    null, state.message, state.lastMessageTime
            });
        }
        else {
            cursor.addRow(new Object[] {
                    state.status, state.startTime, e, c, state.mode,
                    state.deviceName, state.retryPhase, state.key, state.serial,
                    state.config.getText(), state.message, state.lastMessageTime
            });
        }
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Reads the cursor's current row, so the cursor must already be on a row. Columns missing from
     * the cursor are left out of the result, and applyValues then leaves those fields unchanged.
     */
    public static ContentValues cursorToValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        int i = cursor.getColumnIndex("FsmStateId");
        if (i >= 0) {
            values.put("FsmStateId", cursor.getInt(i));
        }

        i = cursor.getColumnIndex("UpdatetedTime");
        if (i >= 0) {
            values.put("UpdatetedTime", cursor.getLong(i));
        }

        i = cursor.getColumnIndex("IsRunning");
        if (i >= 0) {
            values.put("IsRunning", (cursor.getInt(i) != 0));
        }

        i = cursor.getColumnIndex("IsStopped");
        if (i >= 0) {
            values.put("IsStopped", (cursor.getInt(i) != 0));
        }

        i = cursor.getColumnIndex("StopReason");
        if (i >= 0) {
            values.put("StopReason", cursor.getInt(i));
        }

        i = cursor.getColumnIndex("ErrorText");
        if (i >= 0) {
            values.put("ErrorText", cursor.getString(i));
        }

        i = cursor.getColumnIndex("AutomaticRestart");
        if (i >= 0) {
            values.put("AutomaticRestart", cursor.getInt(i));
        }

        i = cursor.getColumnIndex("LastHalaData");
        if (i >= 0) {
            // LastHalaData is read as a blob when BlobSupport.isBlobSupported() is true, otherwise
            // as a hex string converted by DataUtils.hexToBytes.
            if (BlobSupport.isBlobSupported()) {
                values.put("LastHalaData", cursor.getBlob(i));
            }
            else {
                values.put("LastHalaData", DataUtils.hexToBytes(cursor.getString(i)));
            }
        }

        i = cursor.getColumnIndex("Version");
        if (i >= 0) {
            values.put("Version", cursor.getString(i));
        }

        i = cursor.getColumnIndex("BoxStatus");
        if (i >= 0) {
            values.put("BoxStatus", cursor.getString(i));
        }

        i = cursor.getColumnIndex("LastVaildCryptoboxStatus");
        if (i >= 0) {
            values.put("LastVaildCryptoboxStatus", cursor.getString(i));
        }

        i = cursor.getColumnIndex("LastVaildCryptoboxStatusTime");
        if (i >= 0) {
            values.put("LastVaildCryptoboxStatusTime", cursor.getLong(i));
        }

        return values;
    }

    /**
     * Every key is written, with BoxStatus as an explicit null when config is null, so applyValues
     * on the result replaces each field it covers.
     */
    public static ContentValues stateToValues(TaximeterState state) {
        ContentValues values = new ContentValues();
        values.put("FsmStateId", state.status);
        values.put("UpdatetedTime", state.startTime);
        values.put("IsRunning", state.enabled);
        values.put("IsStopped", state.connected);
        values.put("StopReason", state.mode);
        values.put("ErrorText", state.deviceName);
        values.put("AutomaticRestart", state.retryPhase);
        values.put("LastHalaData", state.key);
        values.put("Version", state.serial);
        if (state.config != null) {
            values.put("BoxStatus", state.config.getText());
        }
        else {
            values.putNull("BoxStatus");
        }

        values.put("LastVaildCryptoboxStatus", state.message);
        values.put("LastVaildCryptoboxStatusTime", state.lastMessageTime);
        return values;
    }

    /**
     * Returns null when the cursor has no History column.
     */
    public static byte[] cursorToHistory(Cursor cursor) {
        int i = cursor.getColumnIndex("History");
        if (i >= 0) {
            return cursor.getBlob(i);
        }
        return null;
    }

    /**
     * Starts from a new TaximeterState, so fields whose columns are missing keep that type's
     * defaults.
     */
    public static TaximeterState cursorToState(Cursor cursor) {
        ContentValues values = cursorToValues(cursor);
        TaximeterState state = new TaximeterState();
        applyValues(values, state);
        return state;
    }


    /**
     * Held only in memory and read or replaced under the provider's lock; null means no history.
     */
    private byte[] history = null;

    /**
     * Current state, changed only by insert on the state URI and read by query, both under the
     * lock.
     */
    private TaximeterState state = new TaximeterState();

    /**
     * Runs on every construction and adds the same paths to the static matcher each time.
     */
    public TaximeterCp() {
        super();

        uriMatcher.addURI(this.getAuthority(), "FsmState", STATE);
        uriMatcher.addURI(this.getAuthority(), "MtaxRecords", RECORD);
        uriMatcher.addURI(this.getAuthority(), "MtaxRecords/#", SINGLE_RECORD);
        uriMatcher.addURI(this.getAuthority(), "MtaxRecords/firstNotSent", FIRST_NOT_SENT_RECORD);
        uriMatcher.addURI(this.getAuthority(), "MtaxRecords/lastNotSent", LAST_NOT_SENT_RECORD);
        uriMatcher.addURI(this.getAuthority(), "MtaxRecords/last", LAST_RECORD);
        uriMatcher.addURI(this.getAuthority(), "History", HISTORY);
    }

    public String getAuthority() {
        return "com.obtafen.taximeter.TaximeterCp";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case RECORD:
            // Selection and arguments go straight to the store; a notification is sent only when
            // at least one row was removed.
            int n = database.deleteRows(selection, selectionArgs);
            if (n > 0) {
                getContext().getContentResolver().notifyChange(recordsUri(), null);
            }
            return n;

        case HISTORY:
            synchronized (this) {
                // Returns 1 when a history was cleared and 0 when there was none, and notifies
                // only in the first case.
                if (history != null) {
                    history = null;
                    getContext().getContentResolver().notifyChange(historyUri(), null);
                    return 1;
                }
            }
            return 0;
        }

        // Paths such as FsmState or the single-record forms cannot be deleted and end here.
        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
        case STATE:
            synchronized (this) {
                // Merges the values into the current state under the lock; the notification is
                // sent after the lock is released.
                applyValues(values, state);
            }
            getContext().getContentResolver().notifyChange(stateUri(), null);
            return stateUri();

        case RECORD:
            long newId = database.insert(values);
            // A negative id from the store is reported as a RuntimeException instead of a URI.
            if (newId < 0) {
                throw new RuntimeException("Failed to insert record to " + uri);
            }

            Uri newRowNum = ContentUris.withAppendedId(recordsUri(), newId);
            getContext().getContentResolver().notifyChange(recordsUri(), null);
            // Both the record list and the inserted URI are notified, so observers of either learn
            // of the new row.
            getContext().getContentResolver().notifyChange(insertedUri(), null);
            return newRowNum;

        case HISTORY:
            // Without a History key nothing changes, but the history URI is still returned.
            if (values.containsKey("History")) {
                byte[] newHistory = values.getAsByteArray("History");
                synchronized (this) {
                    // Arrays.equals compares contents and treats two nulls as equal, so writing
                    // the same bytes, or null over null, sends no notification.
                    boolean needNotify = !Arrays.equals(history, newHistory);
                    if (needNotify) {
                        history = newHistory;
                        getContext().getContentResolver().notifyChange(historyUri(), null);
                    }
                }
            }
            return historyUri();
        }

        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }

    @Override
    public boolean onCreate() {
        // The store needs a context, which a ContentProvider has by onCreate but not in its
        // constructor.
        database = new TaxRecordStore(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
        case RECORD:
            // projection, selection and sortOrder reach the store only on this path; the
            // single-record path below ignores them.
            return database.queryRecords(projection, selection, selectionArgs, sortOrder);

        case FIRST_NOT_SENT_RECORD:
            return database.queryFirstUnsynced();

        case LAST_NOT_SENT_RECORD:
            return database.queryLastUnsynced();

        case LAST_RECORD:
            return database.queryLast();

        case SINGLE_RECORD:
            // The matcher accepts only digits for #, so this segment is numeric and is bound as
            // the argument of the _ID filter.
            String recordId = uri.getLastPathSegment();
            return database.queryRecords(null, "_ID = ?", new String[] {
                recordId
            }, null);

        case HISTORY:
            synchronized (this) {
                // The history cursor gets no notification URI, unlike the state cursor.
                return historyToCursor(history);
            }

        case STATE:
            Cursor cursor;
            synchronized (this) {
                cursor = stateToCursor(state);
            }
            // Registers the cursor for the notifications insert sends on the state URI, so a
            // client observing it sees state changes.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case RECORD:
            // Only the record table can be updated; state changes go through insert.
            int n = database.updateRecords(values, selection, selectionArgs);
            if (n > 0) {
                getContext().getContentResolver().notifyChange(recordsUri(), null);
            }

            return n;
        }

        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
}
