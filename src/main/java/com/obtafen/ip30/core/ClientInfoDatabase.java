/*
 * Owns the SQLite schema for client info, the local client's row and destinations, and exposes
 * thin wrappers over query, insert, replace, update and delete. open() must run first: it creates
 * the helper and the writable handle that every wrapper uses. clientInfoColumns() lists the client
 * columns that the content-provider adaptor reads.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClientInfoDatabase {

    /**
     * Stays null until open(), so any query or write called before it fails.
     */
    private SQLiteDatabase database = null;
    private final Context context;
    private ClientInfoOpenHelper openHelper;
    /**
     * A null name makes SQLiteOpenHelper use an in-memory database, so its contents last only
     * while it is open.
     */
    private static final String dbName = null;

    public ClientInfoDatabase(Context context) {
        this.context = context;
    }


    /**
     * Matches the client tables' columns without _id. "online" is requested too, though fromCursor
     * has no field for it and ignores it.
     */
    public static String[] clientInfoColumns() {
        return new String[] {
                "client_id"
                , "first_name"
                , "last_name"
                , "phone"
                , "client_status"
                , "lat"
                , "lon"
                , "location_utc"
                , "course"
                , "speed"
                , "online"
                , "last_reaction_time"
                , "destination_id"
                , "destination_text"
        };
    }


    class ClientInfoOpenHelper extends SQLiteOpenHelper {

        public ClientInfoOpenHelper(Context context) {

            // Schema version 3; a higher stored version triggers onUpgrade.
            super(context, dbName, null, 3);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // client_id is the primary key here, so a replace with an existing id overwrites that
            // client's row.
            db.execSQL("CREATE TABLE ip30clientinfo( client_id TEXT PRIMARY KEY NOT NULL, first_name TEXT, last_name TEXT, phone TEXT, client_status INTEGER, lat REAL, lon REAL, location_utc INTEGER, course REAL, speed REAL, online INTEGER DEFAULT 0, last_reaction_time INTEGER DEFAULT 0, destination_id TEXT, destination_text TEXT );");
            db.execSQL( " CREATE TABLE ip30localinfo( _id INTEGER PRIMARY KEY, client_id TEXT NOT NULL, first_name TEXT, last_name TEXT, phone TEXT, client_status INTEGER, lat REAL, lon REAL, location_utc INTEGER, course REAL, speed REAL, online INTEGER DEFAULT 0, last_reaction_time INTEGER DEFAULT 0, destination_id TEXT, destination_text TEXT );");
            // destination_id is UNIQUE, so a second plain insert with the same id fails instead of
            // adding a duplicate.
            db.execSQL("CREATE TABLE destinations( _id INTEGER PRIMARY KEY AUTOINCREMENT, destination_id TEXT UNIQUE NOT NULL, destination_text TEXT NOT NULL );");
        }


        /**
         * An upgrade drops all three tables and recreates them empty; no rows are carried over.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS ip30clientinfo");
            db.execSQL("DROP TABLE IF EXISTS ip30localinfo");
            db.execSQL("DROP TABLE IF EXISTS destinations");
            onCreate(db);
        }
    }


    public ClientInfoDatabase open() {
        openHelper = new ClientInfoOpenHelper(context);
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


    /**
     * SQLite REPLACE deletes any row that conflicts on a unique key and then inserts the new one.
     * It returns the new row id, or -1 on error.
     */
    public long replaceRow(String table, ContentValues values) {

        return database.replace(table, null, values);
    }

    public int updateRows(String table, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Works only on the destinations table; a null selection deletes every destination.
     */
    public int deleteDestinations (String selection, String[] SelectionArgs) {
        return database.delete("destinations", selection, SelectionArgs);
    }
}
