/*
 * Wraps a SQLite file holding one messages table of queued RPC requests. open() must run before
 * query, insert, replace, update or delete, because those forward to the database it sets.
 * getColumns gives the table's columns in order for use as a query projection. The inner helper
 * creates the table on first use and, on a version upgrade, drops and recreates it, which discards
 * all stored rows.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDatabase {
    private DatabaseHelper helper = null;
    private SQLiteDatabase database = null;
    private final Context context;

    public MessageDatabase(Context context)
    {
        this.context = context;
    }

    /**
     * Builds a new array on every call, so a caller can change it without affecting others; the
     * names must match the CREATE TABLE statement in the helper.
     */
    public static String[] getColumns() {
        return new String[]{
                "_id",
                "processing_type",
                "request_time",
                "flags",
                "xml_content",
                "last_error_text",
                "response",
                "rpc_request_id",
                "application_error",
        };
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * Throws NullPointerException if called before open(), because helper is null until then.
     */
    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row; a row without rpc_request_id
     * fails the NOT NULL constraint.
     */
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    /**
     * Each call builds a fresh helper and replaces the held database; returning this lets
     * construction and opening be chained.
     */
    public MessageDatabase open() {
        helper = new DatabaseHelper(context);
        database = getWritableDatabase();
        return this;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {

        return database.query(
                table, columns, selection, selectionArgs,
                null, null, orderBy
        );
    }

    /**
     * Follows SQLite REPLACE: when the row's _id already exists, the old row is removed and the
     * new one inserted.
     */
    public long replace(String table, ContentValues values) {
        return database.replace(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context) {
            // Version 3: raising this number makes devices with an older file run onUpgrade on
            // next open.
            super(context, "send_messages.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            String sqlCreate = "CREATE TABLE messages(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "processing_type INTEGER, " +
                    "request_time INTEGER, " +
                    "flags INTEGER, " +
                    "xml_content TEXT, " +
                    "last_error_text TEXT," +
                    "response TEXT, " +
                    "rpc_request_id TEXT NOT NULL, " +
                    "application_error INTEGER );";

            db.execSQL(sqlCreate);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping first lets onCreate create the table again without an already-exists error.
            db.execSQL("DROP TABLE IF EXISTS messages");
            onCreate(db);
        }
    }
}
