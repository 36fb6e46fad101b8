/*
 * Owns the SQLite file send_rpc.db, whose single rpcs table holds the queued RPC rows, and
 * forwards insert, query, update, replace and delete to it. SendRpcDao writes through the content
 * provider using the column names and processing type codes defined here. open() must be called
 * first, because it creates the helper and the writable database that the other instance methods
 * use; until then both fields are null.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SendRpcDatabase {
	
	/**
	 * Processing type codes: 1 while queued, 3 once a reply is recorded, 4 when the reply failed.
	 */
	public static final int PROCESSING_TYPE_WAITING = 1;
	public static final int PROCESSING_TYPE_SUCCESS = 3;
	public static final int PROCESSING_TYPE_ERROR = 4;

	public static final String COL_ID = "_id";
	public static final String COL_PROCESSING_TYPE = "processing_type";
	public static final String COL_REQUEST_TIME = "request_time";
	public static final String COL_FLAGS = "flags";
	public static final String COL_XML_CONTENT = "xml_content";
	public static final String COL_ERROR_TEXT = "last_error_text";
	public static final String COL_RESPONSE = "response";
	public static final String COL_RESPONSE_RESULT = "response_result";
	public static final String COL_RESPONSE_COMMAND_RESULT = "response_command_result";
	public static final String COL_REQUEST_ID = "command_request_id";
	public static final String COL_COMMAND_NAME = "command_name";
	public static final String COL_ERROR = "application_error";
	public static final String COL_APPLICATION_ERROR_TEXT = "application_error_text";
	public static final String COL_HTTP_RESULT = "http_result";
	
	/**
	 * Schema version 3; SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
	 * stored version is older.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "send_rpc.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	
            // Result columns default to -1 and processing_type to 0 until they are written;
            // xml_content, command_request_id and command_name are NOT NULL, so an insert lacking
            // any of them fails.
            db.execSQL("CREATE TABLE rpcs(" + COL_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_PROCESSING_TYPE
                    + " INTEGER DEFAULT 0, " + COL_REQUEST_TIME + " INTEGER DEFAULT 0, " 
                    + COL_FLAGS + " INTEGER DEFAULT 0, " + COL_XML_CONTENT
                    + " TEXT NOT NULL, " + COL_ERROR_TEXT + " TEXT, " + COL_RESPONSE + " TEXT, "
                    + COL_RESPONSE_RESULT + " INTEGER DEFAULT -1, " + COL_RESPONSE_COMMAND_RESULT
                    + " INTEGER DEFAULT -1, " + "command_request_id TEXT NOT NULL, "
                    + COL_COMMAND_NAME + " TEXT NOT NULL, "
                    + COL_ERROR + " INTEGER DEFAULT -1, " + COL_APPLICATION_ERROR_TEXT
                    + " TEXT, " + COL_HTTP_RESULT + " INTEGER DEFAULT -1 );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and recreates it empty, so rows queued under an older
            // version are lost.
            db.execSQL("DROP TABLE IF EXISTS rpcs");
            onCreate(db);
        }
    }

	private final Context context;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase database = null;
	
    public SendRpcDatabase(Context ctx) {
        context = ctx;
    }
    
    /**
     * Builds a new array on each call, listing every column of the table in schema order.
     */
    public static String[] getColumns() {
        return new String[] {COL_ID, COL_PROCESSING_TYPE,
                COL_REQUEST_TIME, COL_FLAGS, COL_XML_CONTENT, COL_ERROR_TEXT, COL_RESPONSE,
                COL_RESPONSE_RESULT, COL_RESPONSE_COMMAND_RESULT, COL_REQUEST_ID, COL_COMMAND_NAME,
                COL_ERROR, COL_APPLICATION_ERROR_TEXT, COL_HTTP_RESULT};
    }
    
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }
    
    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }
    
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public SendRpcDatabase open() {
        dbHelper = new DatabaseHelper(context);
        database = getWritableDatabase();
        return this;
    }
    
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }
    
    /**
     * SQLite REPLACE deletes any row whose _id conflicts and inserts the new one; without an _id
     * it acts as a plain insert.
     */
    public long replace(String table, ContentValues values) {
        return database.replace(table, null, values);
    }
    
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

}
