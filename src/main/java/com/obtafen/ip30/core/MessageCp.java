package com.obtafen.ip30.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class MessageCp extends ContentProvider {
 
    private final UriMatcher uriMatcher;
    MessageDatabase2 database;
    private final String authority;
    
    private void initDatabase() {
    	
        database = new MessageDatabase2(getContext());
        
        database.open();
    }
    
    public static Uri authorityUri(String authority)
    {
    	return Uri.parse(contentUriString(authority));
    }
    
    public static String contentUriString(String authority)
    {
    	return "content://" + authority + "/messages";
    }
    
    public String getAuthority()
    {
    	return this.authority;
    }
    
    Uri getContentUri()
    {
    	return authorityUri(authority);
    }
    
    public MessageCp(String authority)
    {
    	this.authority = authority;
    	
    	this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	// Code 1 is the collection URI and code 2 a single row by numeric id; insert accepts only
    	// code 1.
    	this.uriMatcher.addURI(getAuthority(), "messages", 1);
    	this.uriMatcher.addURI(getAuthority(), "messages/#", 2);
    }
    
    
    /**
     * Delete a record from the database.
     * See javadoc in the parent class.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Item URIs such as messages/5 are rejected; rows are chosen through the selection
        // instead.
        if (!uri.equals(this.getContentUri())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        count = database.delete("messages", selection, selectionArgs);
        if (count > 0) {
            // Notifies only when at least one row was removed.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert a record into the database.
     * See javadoc in the parent class.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

    	Logger2.logInfo("Ip30Service", "Insert");
    	
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        long rowId = -1;
        if( uriMatcher.match(uri) == 1 )
        {
        	// An optional control flag. When true, it is removed from the values before replaceRow
        	// so it is not stored; otherwise the row is inserted plainly.
        	Boolean replace = values.getAsBoolean("QueryFlagReplace");
        	if(replace != null && replace)
        	{
        		values.remove("QueryFlagReplace");
        		rowId = database.replaceRow("messages", values);
        	}
        	else
        		rowId = database.insertRow("messages", values);
        }

        if (rowId > 0) {
            // Notifies with the new item URI, such as .../messages/42, which observers registered
            // on the collection with descendants receive.
            Uri newUri = ContentUris.withAppendedId(this.getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        initDatabase();
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Any other URI yields a null cursor.
        if (uri.equals(this.getContentUri())) {
            cursor = database.query("messages", projection, selection,
                    selectionArgs, sortOrder);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // The result stays -1 for any other URI; for the collection URI, observers are notified
        // even when no row changed.
        int result = -1;
        if (uri.equals(this.getContentUri())) {
            result = database.updateRow("messages", values,
                    selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }
}
