/*
 * Stores taximeter records in an SQLite database holding two tables, mtax and garbage, of the same
 * layout: an autoincrement id, a local creation time, a type, the record and a synchronization
 * state. Whether the record column is BLOB or TEXT depends on BlobSupport, and insertRecord
 * converts byte arrays to hex text when blobs are not supported, so readers must expect the same
 * form. OpenHelper builds tables on first open and upgrades older schema versions; three of the
 * query methods pick a single row by id through a subselect on mtax.
 */
package com.obtafen.taximeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.obtafen.util.DataUtils;

import java.util.Locale;

public class TaxRecordStore {
    private static final String DB_NAME = "taximeter-db";
    private static final String TABLE_NAME = "mtax";
    private static final String GARBAGE_TABLE_NAME = "garbage";
    /**
     * Both record column names resolve to the same string, so the BLOB and TEXT layouts share one
     * column name.
     */
    private static final String FIELD_NAME_TAXIMETER_RECORD_BLOB = "mtaxrecord";
    private static final String FIELD_NAME_TAXIMETER_RECORD_TEXT = "mtaxrecord";
    private static final String TAXIMETER_TABLE_TYPE_FIELD = "type";
    private static final int TAXIMETER_TABLE_TYPE_VALUE_GENERIC = 0;
    private static final String FIELD_NAME_SYNCHRONIZATION_STATUS = "synchronization_state";
    /**
     * New rows get this synchronization state by column default; the unsynced queries match it.
     */
    private static final int FIELD_VALUE_SYNCHRONIZATION_STATUS_UNSYNCED = 0;

    class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            // Schema version 3; raising it makes the platform call onUpgrade with the stored
            // version.
            super(context, DB_NAME, null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(buildTaximeterTableSql());
            db.execSQL(buildGarbageTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 databases lack the type column; existing rows get the generic type as
            // default.
            if (oldVersion == 1 &&
                newVersion >= 2) {
                // Upgrade 1 to 2.
                db.execSQL(String.format(Locale.ROOT, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d",
                        TABLE_NAME, TAXIMETER_TABLE_TYPE_FIELD, TAXIMETER_TABLE_TYPE_VALUE_GENERIC));
            }
            // Runs for both versions 1 and 2, so an upgrade from 1 to 3 adds the type column and
            // then creates the garbage table.
            if (oldVersion <= 2) {
                // Added garbage table.
                db.execSQL(buildGarbageTableSql());
            }
        }
    }

    String buildGarbageTableSql() {
        StringBuilder sql = new StringBuilder();

        // Same layout as buildTaximeterTableSql, apart from the table name.
        if (BlobSupport.isBlobSupported()) {
            sql.append("CREATE TABLE " + GARBAGE_TABLE_NAME + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, local_creation_time INTEGER NOT NULL, " + TAXIMETER_TABLE_TYPE_FIELD)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", TAXIMETER_TABLE_TYPE_VALUE_GENERIC))
                    .append(FIELD_NAME_TAXIMETER_RECORD_BLOB + " BLOB NOT NULL, ")
                    .append(FIELD_NAME_SYNCHRONIZATION_STATUS)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d", FIELD_VALUE_SYNCHRONIZATION_STATUS_UNSYNCED))
                    .append(");");
        }
        else
        {
            sql.append("CREATE TABLE " + GARBAGE_TABLE_NAME + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, local_creation_time INTEGER NOT NULL, " + TAXIMETER_TABLE_TYPE_FIELD)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", TAXIMETER_TABLE_TYPE_VALUE_GENERIC))
                    .append(FIELD_NAME_TAXIMETER_RECORD_TEXT + " TEXT NOT NULL, ")
                    .append(FIELD_NAME_SYNCHRONIZATION_STATUS)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d", FIELD_VALUE_SYNCHRONIZATION_STATUS_UNSYNCED))
                    .append(");");
        }
        return sql.toString();
    }

    private String buildTaximeterTableSql() {
        StringBuilder sql = new StringBuilder();

        if (BlobSupport.isBlobSupported()) {
            sql.append("CREATE TABLE " + TABLE_NAME + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, local_creation_time INTEGER NOT NULL, " + TAXIMETER_TABLE_TYPE_FIELD)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", TAXIMETER_TABLE_TYPE_VALUE_GENERIC))
                    .append(FIELD_NAME_TAXIMETER_RECORD_BLOB + " BLOB NOT NULL, ")
                    .append(FIELD_NAME_SYNCHRONIZATION_STATUS)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d", FIELD_VALUE_SYNCHRONIZATION_STATUS_UNSYNCED))
                    .append(");");
        }
        else
        {
            sql.append("CREATE TABLE " + TABLE_NAME + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, local_creation_time INTEGER NOT NULL, " + TAXIMETER_TABLE_TYPE_FIELD)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", TAXIMETER_TABLE_TYPE_VALUE_GENERIC))
                    .append(FIELD_NAME_TAXIMETER_RECORD_TEXT + " TEXT NOT NULL, ")
                    .append(FIELD_NAME_SYNCHRONIZATION_STATUS)
                    .append(String.format(Locale.ROOT, " INTEGER DEFAULT %d", FIELD_VALUE_SYNCHRONIZATION_STATUS_UNSYNCED))
                    .append(");");
        }
        return sql.toString();
    }

    /**
     * Converts the record bytes to a hex string when blobs are unsupported; since both field names
     * are the same string, the remove and put replace the value under one key. Returns the row id
     * from insert, which the platform gives as -1 on failure.
     */
    private long insertRecord(String tableName, ContentValues values) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (BlobSupport.isBlobSupported()) {
            return db.insert(tableName, null, values);
        } else {
            // values must hold the record as a byte array under this key; the ContentValues passed
            // in is changed in place.
            byte[] record = values.getAsByteArray(FIELD_NAME_TAXIMETER_RECORD_BLOB);
            String hexal = DataUtils.toHexString(record);
            values.remove(FIELD_NAME_TAXIMETER_RECORD_BLOB);
            values.put(FIELD_NAME_TAXIMETER_RECORD_TEXT, hexal);
            return db.insert(tableName, null, values);
        }
    }

    /**
     * Create a helper object to create, open, and/or manage a database.
     */
    TaxRecordStore.OpenHelper helper;

    /**
     * Create a store object with a given context.
     */
    TaxRecordStore(Context context) {
        // Opening is deferred: the helper creates or upgrades the database on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new TaxRecordStore.OpenHelper(context);
    }

    /**
     * Delete the given rows.
     *
     * @param where selection
     */
    int deleteRows(String where, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where deletes every row of mtax; returns the count of rows deleted.
        return db.delete(TABLE_NAME, where, selectionArgs);
    }

    /**
     * Insert into the taximeter table the values from a contentValues object.
     *
     * @return rowId of inserted element.
     */
    long insert(ContentValues values) {
        return insertRecord(TABLE_NAME, values);
    }

    /**
     * Query for the first record not yet synced.
     *
     * @return data Cursor
     */
    Cursor queryFirstUnsynced() {
        // Picks the lowest id still unsynced; the cursor is empty when no row has state 0. For
        // example, unsynced ids 4, 7 and 9 select 4.
        String where = String.format(Locale.ROOT, "_ID = (SELECT MIN(_ID) FROM %s WHERE %s=%d)", TABLE_NAME, FIELD_NAME_SYNCHRONIZATION_STATUS,
            FIELD_VALUE_SYNCHRONIZATION_STATUS_UNSYNCED);
        return queryRecords(null, where, null, null);
    }

    /**
     * Query for the last added record.
     *
     * @return data Cursor
     */
    Cursor queryLast() {
        // Highest id regardless of synchronization state.
        String where = String.format("_ID = (SELECT MAX(_ID) FROM %s)", new Object[]{TABLE_NAME});
        return queryRecords(null, where, null, null);
    }

    /**
     * Query for the last not yet synced record.
     *
     * @return data Cursor
     */
    Cursor queryLastUnsynced() {
        // Like queryFirstUnsynced but takes the highest unsynced id, e.g. 9 from 4, 7 and 9.
        String where = String.format(Locale.ROOT, "_ID = (SELECT MAX(_ID) FROM %s WHERE %s=%d)", TABLE_NAME, FIELD_NAME_SYNCHRONIZATION_STATUS,
                FIELD_VALUE_SYNCHRONIZATION_STATUS_UNSYNCED);
        return queryRecords(null, where, null, null);
    }

    /**
     * Query for the taximeter table
     *
     * @param sqlOrderBy order by clause, may be null
     * @return data Cursor
     */
    Cursor queryRecords(String[] columns, String sqlWhere, String[] sqlArgs, String sqlOrderBy) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Null columns return every column; no grouping or having is applied.
        return db.query(TABLE_NAME, columns, sqlWhere, sqlArgs, null, null, sqlOrderBy);
    }

    /**
     * Update the selected rows in the database.
     */
    int updateRecords(ContentValues cv, String whereField, String[] where_values)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Returns the number of rows changed; whereField is the where clause with ? placeholders
        // bound from where_values.
        return db.update(TABLE_NAME, cv, whereField ,where_values);
    }
}
