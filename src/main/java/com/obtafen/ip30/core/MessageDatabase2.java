/*
 * Owns the local SQLite database that holds the messages table and gives thin wrappers over
 * delete, insert, replace, query and update. open creates the helper and a writable connection,
 * and every wrapper uses that connection, so open must run before any of them. allColumns and
 * columnsWithoutId list the table's columns in schema order for use as projections.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDatabase2 {

	private MessageDbHelper helper;
	private SQLiteDatabase db = null;
	private final Context context;
	
	/**
	 * Schema version 6; an upgrade from any older version drops and recreates the table, so all
	 * stored messages are lost.
	 */
	class MessageDbHelper extends SQLiteOpenHelper
	{
		public MessageDbHelper(Context context)
		{
			super(context, "messages.db", null, 6);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{			
			// message_id is UNIQUE NOT NULL, so inserting a duplicate or null id fails;
			// AUTOINCREMENT keeps _id from reusing values of deleted rows.
			String sql = 
				"CREATE TABLE messages(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+  
				"message_id TEXT UNIQUE NOT NULL, "+
				"processing_type INTEGER, "+ 
				"flags INTEGER, "+ 
				"xml_content TEXT, "+
			    
				"time INTEGER DEFAULT 0, "+
				"pda_time INTEGER DEFAULT 0, "+
				"fixed_time INTEGER DEFAULT 0, "+
				"reply_required INTEGER, "+
				"time_to_reply INTEGER, "+
				"type INTEGER, "+
				"subject TEXT, "+
				
				"replied_with_text TEXT " +
				");";
			
			db.execSQL(sql);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS messages");
			onCreate(db);
		}
	}
	
	public MessageDatabase2(Context ctx)
	{
		this.context = ctx;
	}
	
	public static String[] allColumns()
	{
		return new String[] { 
	            "_id", //0
	            "message_id", //1
	            "processing_type", //2
	            "flags", //3
	            "xml_content", //4
	            
	            "time", //5
	            "pda_time", //6
	            "fixed_time", //7
	            "reply_required", //8
	            "time_to_reply", //9
	            "type", //10
	            "subject", //11
	            
	            "replied_with_text", //12
       };
	}

    /**
     * Same order as allColumns without _id, so each index here is one less than the same column's
     * index there.
     */
    public static String[] columnsWithoutId()
    {
        return new String[] { 
                "message_id",
                "processing_type",
                "flags",
                "xml_content",
                
                "time",
                "pda_time",
                "fixed_time",
                "reply_required",
                "time_to_reply",
                "type",
                "subject",
                
                "replied_with_text",
       };
    }

	public int delete(String table, String where, String[] whereArgs) {
		return db.delete(table, where, whereArgs );
	}

	public SQLiteDatabase getWritableDb()
	{
		return helper.getWritableDatabase();
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 on failure, such as a duplicate message_id, whereas
	 * replaceRow deletes the conflicting row and inserts the new one.
	 */
	public long insertRow(String table, ContentValues args)
	{
	    return db.insert(table, null, args);	    	   
	}

	public MessageDatabase2 open()
	{
		helper = new MessageDbHelper(context);
		db = getWritableDb();
		
		return this;
	}
	
	public Cursor query(String table, String[] columns, String selection, String[]selectionArgs, String sortOrder) 
	{
		return db.query(table, columns, selection, selectionArgs, null, null, sortOrder);
	}
	
	public long replaceRow(String table, ContentValues args)
	{
	    return db.replace(table, null, args);
	}
	
	public int updateRow(String table, ContentValues args, String where, String[] whereArgs)
	{
		return db.update(table, args, where, whereArgs);
	}

}
