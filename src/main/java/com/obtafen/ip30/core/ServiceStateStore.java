/*
 * Keeps service state in an ip30servicestate table and gives thin insert, query and update
 * wrappers over it. open builds the helper and a writable connection, and the wrappers use that
 * connection, so open must run first.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Locale;

public class ServiceStateStore
{
    private ServiceStateDbHelper helper;
    private SQLiteDatabase db = null;
    private final Context context;
    
    /**
     * A null name makes SQLiteOpenHelper open an in-memory database, so the table exists only
     * while the connection is open.
     */
    private static final String dbName = null;
    
    class ServiceStateDbHelper extends SQLiteOpenHelper
    {
		public ServiceStateDbHelper(Context context) {
			super(context, dbName, null, 1);
		}
		
		@Override
        public void onCreate(SQLiteDatabase db) {		
			// _id defaults to 1, so rows inserted without an _id all claim key 1: the first insert
			// succeeds and later ones fail, which leaves a single state row. running_state and
			// google_map_license default to 0.
			SQLiteStatement stmt = db.compileStatement(
				"CREATE TABLE ip30servicestate( " +
				String.format(Locale.ROOT, "_id INTEGER PRIMARY KEY DEFAULT %d, ", 1) +
				"running_state" +
				String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", 0) +				
				"last_error_text" +
				String.format(" TEXT DEFAULT \"%s\", ", "") +
				"last_ip30_error_code" +
				String.format(" TEXT DEFAULT \"%s\", ", "") +
				"google_map_license" +
				String.format(Locale.ROOT, " INTEGER DEFAULT %d", 0) +
				");");
			stmt.execute();
		}
			
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// On an upgrade from version 1 the table is dropped and recreated, so any stored state
			// is discarded.
			SQLiteStatement stmt = db.compileStatement("DROP TABLE IF EXISTS ip30servicestate");
			stmt.execute();
			onCreate(db);
		}
    }
    
    public ServiceStateStore(Context ctx)
    {
        this.context = ctx;
    }
    
    
    public SQLiteDatabase getWritableDb()
    {
        return helper.getWritableDatabase();
    }
    
    public long insertRow(String table, ContentValues args)
    {
        return db.insert(table, null, args);            
    }
    
    public ServiceStateStore open()
    {
        helper = new ServiceStateDbHelper(context);
        db = getWritableDb();
        
        return this;
    }
    
    public Cursor query(String table, String[] columns, String selection, String[]selectionArgs, String sortOrder)
    {
    	return db.query(table, columns, selection, selectionArgs, null, null, sortOrder);
    }
    
    public int update(String table, ContentValues values, String where, String[] whereArgs)
    {
        return db.update(table, values, where, whereArgs);
    }
}
