/*
 * Reads and writes message rows through Android's ContentResolver, at the URI supplied by a
 * MessageCp built from the given authority. cursorToMessage and toContentValues convert between a
 * row and a JobStatus with one fixed column-to-field mapping. The other methods build selections,
 * run queries, updates and deletes, and return counts, ids or mapped objects. Text ids are quoted
 * with DatabaseUtils.sqlEscapeString before they go into a where clause, and numeric ids are
 * formatted with Locale.ROOT so their digits stay ASCII.
 */
package com.obtafen.ip30.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.Locale;

public class MessageDao {
	private Context context;
	
	private MessageCp provider;
	
	public MessageDao(Context context, String authority) {
		this.context = context;
		provider = new MessageCp(authority);
	}
	
	/**
	 * Maps the row at the cursor's current position and returns null for a null cursor or one past
	 * its last row. A field keeps its JobStatus default when its column is absent from the
	 * projection or NULL. Columns map to fields as written, for example processing_type to flags,
	 * flags to state and xml_content to number.
	 */
	public static JobStatus cursorToMessage(Cursor cursor)
	{
		JobStatus message = null;
		if (cursor != null && !cursor.isAfterLast())
    	{
    		message = new JobStatus();
    		
    		int column = cursor.getColumnIndex("message_id");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.message = cursor.getString(column);
    		}

    		column = cursor.getColumnIndex("processing_type");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.flags = cursor.getInt(column);
    		}

    		column = cursor.getColumnIndex("flags");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.state = cursor.getInt(column);
    		}

    		column = cursor.getColumnIndex("pda_time");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.lastTime = cursor.getLong(column);
    		}

    		column = cursor.getColumnIndex("xml_content");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.number = cursor.getString(column);    	
    		}
    		                

    		column = cursor.getColumnIndex("time");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.settings.minDelay = cursor.getLong(column);    	
    		}
    		                 
    		column = cursor.getColumnIndex("fixed_time");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.settings.maxDelay = cursor.getLong(column);    	
    		}
    		                 
    		column = cursor.getColumnIndex("reply_required");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.settings.enabled = cursor.getInt(column) != 0;    	
    		}
    		                 
    		column = cursor.getColumnIndex("time_to_reply");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.settings.priority = cursor.getInt(column);    	
    		}
                                 
    		column = cursor.getColumnIndex("type");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.settings.code = cursor.getInt(column);    	
    		}
                                 
    		column = cursor.getColumnIndex("subject");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.settings.label = cursor.getString(column);    	
    		}
    		                 
   
    		column = cursor.getColumnIndex("replied_with_text");
    		if (column != -1 && !cursor.isNull(column))
    		{
    			message.pendingAnswer = cursor.getString(column);
    		}
    	}
    			
    	return message;
	}
	

	/**
	 * Uses the same mapping as cursorToMessage in reverse, so a JobStatus written here and read
	 * back keeps its fields; enabled is stored as 1 or 0.
	 */
	public static ContentValues toContentValues(JobStatus message)
	{
		ContentValues cv = new ContentValues();        		    
		cv.put("message_id", message.message);			    			    			     	    			   
		cv.put("processing_type", message.flags);
		cv.put("flags", message.state);
		cv.put("pda_time", message.lastTime);
		cv.put("xml_content", message.number);				    			    		
		cv.put("time", message.settings.minDelay);
		cv.put("fixed_time", message.settings.maxDelay);
		cv.put("reply_required", message.settings.enabled ? 1 : 0);
		cv.put("time_to_reply", message.settings.priority);
		cv.put("type", message.settings.code);
		cv.put("subject", message.settings.label);
		cv.put("replied_with_text", message.pendingAnswer);
		
		return cv;
	}
	
	/**
	 * Sets replied_with_text on rows whose message_id equals id and returns how many rows changed;
	 * String.valueOf turns a null id into the text "null".
	 */
	public int updateReplyText(String id, String text)
	{
	    int count = 0;
        ContentResolver contentResolver = context.getContentResolver();		
		
		String where = String.format("%s=%s", "message_id", DatabaseUtils.sqlEscapeString(String.valueOf(id)));
		
		ContentValues cv = new ContentValues();
        cv.put("replied_with_text", text);
		
		count = contentResolver.update(provider.getContentUri(), cv, where, null);
		
		return count;
	}
	
	public int deleteById(long rowId)
	{
	    int count = 0;
        ContentResolver contentResolver = context.getContentResolver();		
        
        String where = String.format(Locale.ROOT, "_id=%d", rowId);
	    
		count = contentResolver.delete(provider.getContentUri(), where, null);
		
		return count;
	}
	
	/**
	 * Returns the resolver's cursor as it is; the caller must close it.
	 */
	public Cursor queryAll(String sortOrder)
	{
		ContentResolver contentResolver = context.getContentResolver();					
		
		String[] projection = MessageDatabase2.allColumns(); 		
		Cursor c = contentResolver.query(provider.getContentUri(), projection, null, null, sortOrder);	
		
		return c;
	}
	
	/**
	 * Reads message_id from the first row of a query that projects message_id next to MAX(_id);
	 * returns null when the query gives no cursor or no row.
	 */
	public String getLastMessageId() 
	{		
	    String lastMessageId = null;	    
	    
		ContentResolver contentResolver = context.getContentResolver();					
			       
		String messageIdColumn = "message_id";
		String datetimeColumn = "MAX(_id)";		
		String[] projection = {messageIdColumn, datetimeColumn}; 
		String selection = null;
		String[] selectionArgs = null;
		Cursor c = contentResolver.query(provider.getContentUri(), projection, selection, selectionArgs, null);
		
		if (c != null && c.moveToFirst()) {
			JobStatus message = cursorToMessage(c);	
						
			if (message != null) {
				lastMessageId = message.message;
			}					
			
			c.close();
		}                 
		
		return lastMessageId;
	}
	
	/**
	 * Reads column 0 of the projection, which is _id; returns -1 when there is no cursor or no
	 * row.
	 */
	public int getLastRowId()
	{
	    int lastRowId = -1;
        
        ContentResolver contentResolver = context.getContentResolver();                 
        
        String messageIdColumn = "_id";
        String datetimeColumn = "MAX(_id)";     
        String[] projection = {messageIdColumn, datetimeColumn}; 
        String selection = null;
        String[] selectionArgs = null;
        Cursor c = contentResolver.query(provider.getContentUri(), projection, selection, selectionArgs, null);
        
        if (c != null && c.moveToFirst()) {
            lastRowId = c.getInt(0);
            
            c.close();
        }                 
                
		return lastRowId;
	}
	
	/**
	 * message_id is UNIQUE in the messages schema, so at most one row is expected; if several came
	 * back, the last one read would be returned. Returns null for a null id or no match.
	 */
	public JobStatus findByMessageId(String messageId)
	{
		JobStatus message = null;
		
		if (messageId == null) 
		{
			return message;
		}
		
		ContentResolver contentResolver = context.getContentResolver();					
		
		String[] projection = MessageDatabase2.columnsWithoutId(); 
		
		String selection = String.format("%s=%s", "message_id", DatabaseUtils.sqlEscapeString(messageId));
		
		Cursor c = contentResolver.query(provider.getContentUri(), projection, selection, null, null);
		
		if (c.moveToFirst())
		{
		    do
		    {
				message = cursorToMessage(c);
		    } while (c.moveToNext());
		}
		
		c.close();
		
		return message;
	}
	
	/**
	 * Returns null for a negative rowId or no match; the projection leaves out _id, which
	 * cursorToMessage does not read.
	 */
	public JobStatus findById(long rowId)
	{
		JobStatus message = null;

		if (rowId < 0) 
		{
			return message;
		}
		
		ContentResolver contentResolver = context.getContentResolver();					
		
		String[] projection = MessageDatabase2.columnsWithoutId(); 
		
		String selection = String.format(Locale.ROOT, "_id=\"%d\"", rowId);
		
		Cursor c = contentResolver.query(provider.getContentUri(), projection, selection, null, null);
		
		if (c.moveToFirst())
		{
		    do
		    {
				message = cursorToMessage(c);
		    } while (c.moveToNext());
		}
		
		c.close();
		
		return message;
	}

    /**
     * Keeps the newest trimLength rows by _id and returns how many were deleted. Example: ids 1 to
     * 10 with trimLength 3 give a descending cursor of 10, 9, 8, 7, and so on; moving 3 past the
     * first lands on 7, and deleting _id <= 7 leaves 10, 9 and 8. Nothing is deleted when the row
     * count is at most trimLength.
     */
    public int trimTo(int trimLength)
    {
        ContentResolver cr = context.getContentResolver();
        int count = 0;
        String projection[] = { "_id" };
        Cursor cursor = cr.query(provider.getContentUri(), projection, null, null, "_id DESC");
        if (cursor != null)
        {
            if (cursor.getCount() > trimLength)
            {
                cursor.moveToFirst();
                cursor.move(trimLength);
                long endId = cursor.getLong(0);
                String where = String.format(Locale.ROOT, "_id <= %d", endId);
                count = cr.delete(provider.getContentUri(), where, null);
            }
            cursor.close();
        }        
        return count;
    }
    
    /**
     * Adds the QueryFlagReplace key to the values passed to insert, and uses the caller's resolver
     * rather than this object's context.
     */
    public void insertReplace(ContentResolver cr, JobStatus message)
    {
        ContentValues cv = MessageDao.toContentValues(message);
        
        cv.put("QueryFlagReplace", true);
        cr.insert(provider.getContentUri(), cv);        
    }
    
    /**
     * Writes the flags column, which cursorToMessage reads into JobStatus.state; returns the
     * number of rows changed.
     */
    public int updateFlags(String messageId, int flags)
    {
        ContentValues cv = new ContentValues();
        cv.put("flags", flags);
        
        ContentResolver cr = context.getContentResolver();                      
        String where = String.format("%s=%s", "message_id", DatabaseUtils.sqlEscapeString(String.valueOf(messageId)));
        return cr.update(provider.getContentUri(), cv, where, null);
    }
}
