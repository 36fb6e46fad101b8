/*
 * Keeps a file-backed history of client snapshots, one row per insert, in its own database. open()
 * must be called first to create the helper and the writable handle. After that the wrappers run
 * queries, inserts, updates and deletes against that handle.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDatabase {
    private SQLiteDatabase database = null;
    private final Context context;
    private HistoryOpenHelper openHelper;

    public HistoryDatabase(Context context) {
        this.context = context;
    }


    class HistoryOpenHelper extends SQLiteOpenHelper {

        public HistoryOpenHelper(Context context) {
            // Stored in the file ip30historycp.db, unlike the in-memory client-info database, so
            // rows survive restarts.
            super(context, "ip30historycp.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The autoincrement _id lets one client_id appear in many rows. This table has no
            // phone or destination_text columns, so values carrying those keys make insert fail
            // and return -1.
            db.execSQL("CREATE TABLE ip30clientinfo( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", client_id TEXT NOT NULL"
                    + ", first_name TEXT"
                    + ", last_name TEXT"
                    + ", client_status INTEGER"
                    + ", lat REAL"
                    + ", lon REAL"
                    + ", location_utc INTEGER"
                    + ", course REAL"
                    + ", speed REAL"
                    + ", online INTEGER DEFAULT 0"
                    + ", last_reaction_time INTEGER DEFAULT 0"
                    + ", destination_id TEXT"
                    + " );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all stored history and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS ip30clientinfo");
            onCreate(db);
        }
    }


    public HistoryDatabase open() {
        openHelper = new HistoryOpenHelper(context);
        database = openWritable();
        return this;
    }


    public SQLiteDatabase openWritable() {
        return openHelper.getWritableDatabase();
    }


    public Cursor queryRows(String table,
                            String[] columns,
                            String selection,
                            String[] selectionArgs,
                            String sortOrder) {

        return database.query(table, columns, selection, selectionArgs, null, null, sortOrder);
    }


    public long insertRow(String table, ContentValues values) {

        return database.insert(table, null, values);
    }


    public int updateRows(String table, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Always targets ip30clientinfo; a null selection clears the whole history.
     */
    public int deleteRows(String selection, String[] SelectionArgs) {
        return database.delete("ip30clientinfo", selection, SelectionArgs);
    }
}
