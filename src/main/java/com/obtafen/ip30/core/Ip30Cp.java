/*
 * Content provider exposing several stores under one authority: local info, client info, client
 * info history, destinations, service state, service preferences and the current shift. Each call
 * compares the incoming Uri with URIs built from the authority, dispatches to the matching store
 * and table, and then usually notifies observers of that Uri. insert and update read control keys
 * (replace, upsert, Silent, ForceNotification) and strip them before the values reach a store.
 * Service preferences live in an in-memory cache that is loaded lazily through SettingsManager
 * under a lock and written back on each update. onCreate opens every store through init.
 */
package com.obtafen.ip30.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Implementation of the ip30-cp content provider
 */
public class Ip30Cp extends ContentProvider {


    /**
     * Backs the local info, client info and destinations tables.
     */
    ClientInfoDatabase infoDb;

    /**
     * A separate store whose own ip30clientinfo table serves the history Uri.
     */
    HistoryDatabase clientHistoryStore;
    /**
     * A null settings field means "not loaded yet"; access is guarded by synchronising on this
     * object.
     */
    SettingsStore preferencesCache = new SettingsStore();
    ServiceStateStore serviceStateStore;
    ShiftDatabase shiftStore;

    /**
     * Every Uri comparison uses URIs built from this string, so it must equal the authority that
     * callers use.
     */
    private final String authority;

    public Ip30Cp(String authority) {
        this.authority = authority;
    }

    /**
     * Called only from onCreate; each store is opened before it serves requests.
     */
    private void init() {
        infoDb = new ClientInfoDatabase(getContext());
        infoDb.open();

        clientHistoryStore = new HistoryDatabase(getContext());
        clientHistoryStore.open();

        // Forces the first preferences query or update to load the settings from storage.
        preferencesCache.settings = null;

        serviceStateStore = new ServiceStateStore(getContext());
        serviceStateStore.open();

        shiftStore = new ShiftDatabase(getContext());
        shiftStore.open();

        // Logs the current thread's id.
        Logger2.logInfo("ip30-cp", String.format("Ip30Cp::Init process id %d", Thread.currentThread().getId()));
    }

    /**
     * Static builders let clients form the same URIs from an authority; the instance getters apply
     * this provider's own authority.
     */
    public static final Uri clientInfoHistoryUri(String authority) {
        return Uri.parse("content://" + authority + "/client_info_history");
    }

    public static final Uri clientInfoUri(String authority) {
        return Uri.parse("content://" + authority + "/client_info");
    }

    public static final Uri currentShiftUri(String authority) {
        return Uri.parse("content://" + authority + "/current_shift");
    }

    public static final Uri destinationsUri(String authority) {
        return Uri.parse("content://" + authority + "/destinations");
    }

    public static Uri localInfoUri(String authority) {
        return Uri.parse("content://" + authority + "/local_info");
    }

    public static final Uri servicePreferencesUri(String authority) {
        return Uri.parse("content://" + authority + "/service_preferences");
    }

    public static final Uri serviceStateUri(String authority) {
        return Uri.parse("content://" + authority + "/service_state");
    }

    /**
     * Replaces the whole cached settings object; both callers hold the preferencesCache lock.
     */
    void loadPreferences() {
        SettingsManager settingsHelper = new SettingsManager();
        settingsHelper.load(getContext());
        preferencesCache.settings = settingsHelper.settings;
    }

    public Uri getClientInfoHistoryUri() {
        return clientInfoHistoryUri(authority);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Uri matching is exact, so a path with an appended id or query string matches no branch
        // and delete returns 0.
        if (uri.equals(getClientInfoHistoryUri())) {
            // Observers are notified only when at least one row was removed.
            int deleted = clientHistoryStore.deleteRows(selection, selectionArgs);
            if (deleted > 0)
                getContext().getContentResolver().notifyChange(getClientInfoHistoryUri(), null);
            return deleted;
        }
        else if (uri.equals(getDestinationsUri()))
            return infoDb.deleteDestinations(selection, selectionArgs);
        else if (uri.equals(getClientInfoHistoryUri())) {
            if (clientHistoryStore.deleteRows(selection, selectionArgs) > 0) {
                getContext().getContentResolver().notifyChange(getClientInfoHistoryUri (), null);
            }
        }
        else if (uri.equals(getCurrentShiftUri())) {
            // Returns the shift store's count without notifying observers.
            return shiftStore.deleteShift(selection, selectionArgs);
        }

        return 0;
    }

    public Uri getClientInfoUri() {
        return clientInfoUri(authority);
    }

    public Uri getCurrentShiftUri () {
        return currentShiftUri(authority);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }

    public Uri getDestinationsUri() {
        return destinationsUri(authority);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long result = -1;
        // A missing flag counts as false for replace and force; a missing Silent means observers
        // are notified.
        boolean doReplace = (values.containsKey("QueryFlagReplace") && (values.getAsBoolean("QueryFlagReplace")));
        boolean sendNotification = !(values.containsKey("Silent") && (values.getAsBoolean("Silent")));
        boolean forceNotification = (values.containsKey("ForceNotification") && (values.getAsBoolean("ForceNotification")));

        // Works on a copy so the caller's values stay intact, and the control keys are removed so
        // they are never stored as columns.
        ContentValues inserted = new ContentValues(values);
        inserted.remove("QueryFlagReplace");
        inserted.remove("Silent");
        inserted.remove("ForceNotification");

        // Replace or plain insert is chosen by the flag; a negative result returns null without
        // notifying, and Silent is ignored here.
        if (uri.equals(getLocalInfoUri())) {
            if (doReplace)
                result = infoDb.replaceRow("ip30localinfo", inserted);
            else
                result = infoDb.insertRow("ip30localinfo", inserted);
            if (result < 0)
                return null;
            getContext().getContentResolver().notifyChange(getLocalInfoUri(), null);
        }
        else if (uri.equals(getClientInfoUri())) {
            // Empty values skip the insert and leave result at -1, so only ForceNotification can
            // still notify.
            if (inserted.size() > 0)
                result = infoDb.insertRow("ip30clientinfo", inserted);
            // Silent returns null even after a row was stored; otherwise a failed or skipped
            // insert returns null unless forced, in which case observers are notified and the uri
            // is returned.
            if (!sendNotification || (result < 0 && !forceNotification))
                return null;
            getContext().getContentResolver().notifyChange(getClientInfoUri(), null);
        }
        else if (uri.equals(getClientInfoHistoryUri())) {
            if (inserted.size() > 0)
                result = clientHistoryStore.insertRow("ip30clientinfo", inserted);
            // Unlike client info, this branch returns the uri even when the insert failed or
            // notification was suppressed.
            if (sendNotification && (result >= 0 || forceNotification))
                getContext().getContentResolver().notifyChange(getClientInfoHistoryUri(), null);
        }
        else if (uri.equals(getDestinationsUri())) {
            // Replace runs even with empty values; empty values without replace set result to 0,
            // which still notifies.
            if (doReplace)
                result = infoDb.replaceRow("destinations", inserted);
            else if (inserted.size() > 0)
                result = infoDb.insertRow("destinations", inserted);
            else
                result = 0;

            if (sendNotification && (result >= 0 || forceNotification))
                getContext().getContentResolver().notifyChange(getDestinationsUri(), null);
        }
        else if (uri.equals(getServiceStateUri())) {
            // Same rules as client info: Silent or an unforced failure returns null.
            if (inserted.size() > 0)
                result = serviceStateStore.insertRow("ip30servicestate", inserted);
            if (!sendNotification || (result < 0 && !forceNotification))
                return null;
            getContext().getContentResolver().notifyChange(getServiceStateUri(), null);
        }
        else if (uri.equals(getCurrentShiftUri())) {
            // No empty check and no Silent or force handling here; a negative result returns null,
            // otherwise observers are notified.
            result = shiftStore.insertShift("shift", inserted);
            if (result < 0)
                return null;
            getContext().getContentResolver().notifyChange(getCurrentShiftUri(), null);
        }
        else {
            // An unknown Uri returns null.
            return null;
        }

        // Success returns the request Uri itself, not a row-specific Uri.
        return uri;
    }

    public Uri getLocalInfoUri() {
        return localInfoUri(authority);
    }

    public Uri getServicePreferencesUri() {
        return servicePreferencesUri(authority);
    }

    public Uri getServiceStateUri() {
        return serviceStateUri(authority);
    }

    @Override
    public boolean onCreate() {
        init();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Each branch queries one store and table with the caller's projection, selection and sort
        // order.
        if (uri.equals(getLocalInfoUri())) {
            cursor = infoDb.queryRows("ip30localinfo", projection, selection, selectionArgs, sortOrder);
        }
        else if (uri.equals(getClientInfoUri())) {
            cursor = infoDb.queryRows("ip30clientinfo", projection, selection, selectionArgs, sortOrder);
        }
        else if (uri.equals(getClientInfoHistoryUri()))
            cursor = clientHistoryStore.queryRows("ip30clientinfo", projection, selection, selectionArgs, sortOrder);
        else if (uri.equals(getDestinationsUri()))
            cursor = infoDb.queryRows("destinations", projection, selection, selectionArgs, sortOrder);
        else if (uri.equals(getServiceStateUri()))
            cursor = serviceStateStore.query("ip30servicestate", projection, selection, selectionArgs, sortOrder);
        else if (uri.equals(getServicePreferencesUri())) {
            // The lock is shared with update, so toCursor never runs while preferences are being
            // loaded or changed.
            synchronized (preferencesCache) {
                if (preferencesCache.settings == null)
                    loadPreferences();
                cursor = preferencesCache.toCursor();
            }
        }
        else if (uri.equals(getCurrentShiftUri())) {
            cursor = shiftStore.queryShift("shift", projection, selection, selectionArgs, sortOrder);
        }

        // Registers the requested Uri so a notifyChange on it from insert, update or delete tells
        // the cursor to refresh; an unknown Uri returns a null cursor.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        // The upsert flag makes a branch insert the values as a new row when the update matched
        // nothing.
        boolean isUpsert = (values.containsKey("QueryFlagUpdateOrInsert") && values.getAsBoolean("QueryFlagUpdateOrInsert"));
        boolean sendNotification = !(values.containsKey("Silent") && values.getAsBoolean("Silent"));
        boolean forceNotification = (values.containsKey("ForceNotification") && values.getAsBoolean("ForceNotification"));

        ContentValues updated = new ContentValues(values);
        updated.remove("QueryFlagUpdateOrInsert");
        updated.remove("Silent");
        updated.remove("ForceNotification");

        // Local info always notifies, whatever the row count or flags.
        if (uri.equals(getLocalInfoUri())) {
            result = infoDb.updateRows("ip30localinfo", updated, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(getLocalInfoUri(), null);
        }
        else if (uri.equals(getClientInfoUri())) {
            // The update runs first; an insert is attempted only when no row matched and upsert
            // was requested.
            result = infoDb.updateRows("ip30clientinfo", updated, selection, selectionArgs);
            // A row that insertRow stores (any result but -1) is reported as one changed row.
            if (result == 0 && isUpsert) {
                if (infoDb.insertRow("ip30clientinfo", updated) >= 0) {
                    result = 1;
                }
            }
            // Notifies only on a change or when forced; for example, an update matching zero rows
            // without upsert stays quiet.
            if (sendNotification && (result > 0 || forceNotification))
                getContext().getContentResolver().notifyChange(getClientInfoUri(), null);
        }
        else if (uri.equals(getClientInfoHistoryUri())) {
            result = clientHistoryStore.updateRows("ip30clientinfo", updated, selection, selectionArgs);
            // Same update-then-insert sequence as client info, against the history store.
            if (result == 0 && isUpsert) {
                if (clientHistoryStore.insertRow("ip30clientinfo", updated) >= 0) {
                    result = 1;
                }
            }
            if (sendNotification && (result > 0 || forceNotification))
                getContext().getContentResolver().notifyChange(getClientInfoHistoryUri(), null);
        }
        else if (uri.equals(getDestinationsUri())) {
            result = infoDb.updateRows("destinations", updated, selection, selectionArgs);
            if (result == 0 && isUpsert) {
                if (infoDb.insertRow("destinations", updated) >= 0)
                    result = 1;
            }
            // result >= 0 holds for any completed update, so even zero changed rows notify unless
            // Silent is set.
            if (sendNotification && (result >= 0 || forceNotification))
                getContext().getContentResolver().notifyChange(getDestinationsUri(), null);
        }
        else if (uri.equals(getServiceStateUri())) {
            // Uses the store's update method rather than updateRows; the notification rule matches
            // destinations.
            result = serviceStateStore.update("ip30servicestate", updated, selection, selectionArgs);
            if (result == 0 && isUpsert) {
                if (serviceStateStore.insertRow("ip30servicestate", updated) >= 0)
                    result = 1;
            }
            if (sendNotification && (result >= 0 || forceNotification))
                getContext().getContentResolver().notifyChange(getServiceStateUri(), null);
        }
        else if (uri.equals(getServicePreferencesUri())) {
            // Loads first so the update is applied to stored settings, then the whole cache is
            // saved through a new SettingsManager.
            synchronized (preferencesCache) {
                if (preferencesCache.settings == null)
                    loadPreferences();
                preferencesCache.update(updated);
                SettingsManager settingsHelper = new SettingsManager();
                settingsHelper.settings = preferencesCache.settings;
                settingsHelper.save(getContext());
            }
            getContext().getContentResolver().notifyChange(getServicePreferencesUri(), null);
            // Always reports 1 changed row and notifies whatever Silent says.
            return 1;
        }
        else if (uri.equals(getCurrentShiftUri())) {
            // Selection arguments are not passed on; observers are notified unconditionally and -1
            // is returned.
            shiftStore.saveShift(updated);
            getContext().getContentResolver().notifyChange(getCurrentShiftUri(), null);
            return -1;
        }
        else {
            // An unknown Uri returns -1.
            return -1;
        }

        return result;
    }
}
