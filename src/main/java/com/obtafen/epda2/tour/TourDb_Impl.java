/*
 * Concrete Room database for the single tours table. Room calls createOpenHelper and
 * createInvalidationTracker while initialising. The open helper's delegate creates the table,
 * validates the live schema against the expected columns and forwards create, open and
 * destructive-migration events to registered callbacks. onOpen stores the database and starts the
 * invalidation tracker, which watches only tours. tourDao lazily creates one TourDao_Impl bound to
 * this database and reuses it afterwards.
 */
package com.obtafen.epda2.tour;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class TourDb_Impl extends TourDb {
    /**
     * Created on the first tourDao call; volatile so the unlocked read in tourDao sees a fully
     * constructed instance.
     */
    private volatile TourDao _tourDao;

    @Override
    public TourDao tourDao() {
        // Fast path: once created, later calls skip the lock.
        if (_tourDao != null) {
            return _tourDao;
        }
        synchronized (this) {
            // Checked again under the lock because another thread may have created the DAO between
            // the first check and acquiring the lock.
            if (_tourDao == null) {
                _tourDao = new TourDao_Impl(this);
            }
            return _tourDao;
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // No shadow tables or views exist, so both maps stay empty and only tours is tracked for
        // change notifications.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables,
                "tours");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, because the delete runs synchronously against the writable
        // database.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction makes the delete commit as one unit; if setTransactionSuccessful is
            // not reached, endTransaction in finally rolls it back.
            super.beginTransaction();
            db.execSQL("DELETE FROM `tours`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 2 is the schema version; the identity hashes passed after the delegate let
        // RoomOpenHelper detect a stored schema that does not match this one.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column order and NOT NULL flags here must agree with the column map in
                // onValidateSchema, or validation fails on open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tours` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTimeMs` INTEGER NOT NULL, `startLastGpsPosition` TEXT NOT NULL, `endTimeMs` INTEGER NOT NULL, `endLastGpsPosition` TEXT NOT NULL, `endReason` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity hash so a later open can compare it with the hash
                // given to RoomOpenHelper.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2aca72c24f66f45698a4c9cc33905198')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops the table, then lets each registered callback react to the destructive
                // migration.
                _db.execSQL("DROP TABLE IF EXISTS `tours`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored before the tracker is initialised and before callbacks
                // run, so both can use it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // do nothing
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Clears any FTS sync triggers left behind after a migration.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsTours = new HashMap<String, TableInfo.Column>(6);
                // Only Id has primary-key position 1; every column is NOT NULL and has no default,
                // matching the CREATE statement.
                _columnsTours.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTours.put("startTimeMs", new TableInfo.Column("startTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTours.put("startLastGpsPosition", new TableInfo.Column("startLastGpsPosition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTours.put("endTimeMs", new TableInfo.Column("endTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTours.put("endLastGpsPosition", new TableInfo.Column("endLastGpsPosition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTours.put("endReason", new TableInfo.Column("endReason", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTours = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTours = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTours = new TableInfo("tours", _columnsTours, _foreignKeysTours, _indicesTours);
                // Reads the live table's columns, foreign keys and indices; any difference, such
                // as a missing column, returns an invalid result whose message shows both the
                // expected and the found shape.
                final TableInfo _existingTours = TableInfo.read(_db, "tours");
                if (!_infoTours.equals(_existingTours)) {
                    return new RoomOpenHelper.ValidationResult(false, "tours(com.obtafen.epda2.tour.TourEntry).\n"
                            + " Expected:\n" + _infoTours + "\n"
                            + " Found:\n" + _existingTours);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "2aca72c24f66f45698a4c9cc33905198", "18a74a28b2ee1d69ddaa6cfb3c637d7a");

        // Passes the database file name and this helper as callback, so the delegate runs when the
        // platform helper creates, opens or migrates the file.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfig.name(configuration.name).callback(openHelper);
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    }
}
