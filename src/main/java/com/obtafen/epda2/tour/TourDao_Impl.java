/*
 * Reads and writes tours through Room. Insert and update each run in their own transaction and
 * share one binder, which fills the six columns in statement order and turns both GPS positions
 * into JSON with a single Gson instance. getCurrent reads the row with the highest Id back and
 * parses its JSON into GpsData.
 */
package com.obtafen.epda2.tour;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtafen.ip30.core.GpsData;

/**
 * Room DAO of the tours table; the positions are stored as JSON text (an unset one with NaN).
 */
public final class TourDao_Impl implements TourDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<TourEntry> __insertionAdapterOfTourEntry;
    private final EntityDeletionOrUpdateAdapter<TourEntry> __updateAdapterOfTourEntry;
    /**
     * By default Gson refuses NaN and infinities; this setting lets an unset position with NaN
     * coordinates be written.
     */
    private final Gson __gpsDataConverter = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public TourDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfTourEntry = new EntityInsertionAdapter<TourEntry>(database) {
            @Override
            public String createQuery() {
                // Id 0 is bound as NULL, so the database numbers a new tour.
                return "INSERT OR ABORT INTO `tours` (`Id`,`startTimeMs`,`startLastGpsPosition`,`endTimeMs`,`endLastGpsPosition`,`endReason`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TourEntry entry) {
                // The insert statement uses parameters 1 to 6 exactly as bindTour fills them.
                bindTour(statement, entry);
            }
        };
        this.__updateAdapterOfTourEntry = new EntityDeletionOrUpdateAdapter<TourEntry>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `tours` SET `Id` = ?,`startTimeMs` = ?,`startLastGpsPosition` = ?,`endTimeMs` = ?,`endLastGpsPosition` = ?,`endReason` = ? WHERE `Id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TourEntry entry) {
                bindTour(statement, entry);
                // Parameter 7 is the WHERE key. Because SET binds the same id at parameter 1, the
                // row keeps its Id; for example, a tour with id 5 updates the row with Id 5.
                statement.bindLong(7, entry.getId());
            }
        };
    }

    private void bindTour(SupportSQLiteStatement statement, TourEntry entry) {
        statement.bindLong(1, entry.getId());
        statement.bindLong(2, entry.getStartTimeMs());
        // A null position becomes the JSON text null, so this column is never bound to SQL NULL.
        statement.bindString(3, __gpsDataConverter.toJson(entry.getStartLastGpsPosition()));
        statement.bindLong(4, entry.getEndTimeMs());
        statement.bindString(5, __gpsDataConverter.toJson(entry.getEndLastGpsPosition()));
        statement.bindLong(6, entry.getEndReason());
    }

    /**
     * The tour begun last, or null when there is none.
     */
    @Override
    public TourEntry getCurrent() {
        // The row with the highest Id counts as the current tour, and LIMIT 1 keeps at most one
        // row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tours ORDER BY Id DESC LIMIT 1", 0);
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // An empty table has no first row, so the method returns null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Columns are looked up by name and throw if one is absent, so a schema lacking any of
            // them stops here instead of returning partial data.
            return new TourEntry(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "Id")),
                    cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "startTimeMs")),
                    __gpsDataConverter.fromJson(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "startLastGpsPosition")), GpsData.class),
                    cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "endTimeMs")),
                    __gpsDataConverter.fromJson(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "endLastGpsPosition")), GpsData.class),
                    cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "endReason")));
        } finally {
            // Runs on every path, including a Gson parse exception, so the cursor is closed and
            // the query object is returned to Room's pool.
            cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(TourEntry tour) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTourEntry.insert(tour);
            // Reached only when the insert did not throw. Otherwise endTransaction rolls back, for
            // example when OR ABORT meets an existing Id.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(TourEntry tour) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // An Id that matches no row updates nothing and raises no error.
            __updateAdapterOfTourEntry.handle(tour);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
