/*
 * Keeps a queue of outgoing RPC actions in a content provider table, one row per action, keyed by
 * a generated request id. insertRpc serializes an action together with its id and stores it as
 * waiting, and getPendingRows returns the waiting rows. updateResponseFromResult then matches the
 * server's reply back to rows by that id and sets their final processing type and result fields.
 * Rows can also be read by request id, given a new type or an error text, or deleted by row id.
 * Every call goes through appContext's ContentResolver against the URI of a SendRpcCp built from
 * the authority passed to the constructor.
 */
package com.obtafen.ip30.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.auth.rpc.Authenticator.AuthRequest;
import app.auth.rpc.Authenticator.AuthResult;
import app.auth.rpc.Element;
import app.auth.rpc.RpcXml;
import com.obtafen.util.RandomCodes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SendRpcDao {

	/**
	 * Holder for the columns callers use; a field keeps its default when its column is missing or
	 * null in the row read.
	 */
	public static class RpcRecord {
        public long rowId = -1;
        public int processingType = 2;
        public String requestId = "";
        public String xmlContent = "";
        public String response = "";
    }

    private final SendRpcCp provider;
    private Context appContext;

    public SendRpcDao(Context appContext, String contentAuthority) {
        this.appContext = appContext;
        provider = new SendRpcCp(contentAuthority);
    }
    // Columns that are not kept in RpcRecord are still read, their values are dropped.
    public static RpcRecord rowFromCursor(Cursor c) {
        RpcRecord row = null;
        // Returns null for a null cursor or one past its last row; otherwise reads only the
        // current row and never moves the cursor, so callers do the iteration.
        if (c != null && !c.isAfterLast()) {
            row = new RpcRecord();
            int i = c.getColumnIndex(SendRpcDatabase.COL_ID);
            if (i != -1 && !c.isNull(i))
                row.rowId = c.getLong(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_PROCESSING_TYPE);
            if (i != -1 && !c.isNull(i))
                row.processingType = c.getInt(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_REQUEST_TIME);
            if (i != -1 && !c.isNull(i))
                c.getLong(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_FLAGS);
            if (i != -1 && !c.isNull(i))
                c.getInt(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_REQUEST_ID);
            if (i != -1 && !c.isNull(i))
                row.requestId = c.getString(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_COMMAND_NAME);
            if (i != -1 && !c.isNull(i))
                c.getString(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_XML_CONTENT);
            if (i != -1 && !c.isNull(i))
                row.xmlContent = c.getString(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_ERROR_TEXT);
            if (i != -1 && !c.isNull(i))
                c.getString(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_RESPONSE);
            if (i != -1 && !c.isNull(i))
                row.response = c.getString(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_RESPONSE_RESULT);
            if (i != -1 && !c.isNull(i))
                c.getInt(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_RESPONSE_COMMAND_RESULT);
            if (i != -1 && !c.isNull(i))
                c.getInt(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_ERROR);
            if (i != -1 && !c.isNull(i))
                c.getInt(i);
            i = c.getColumnIndex(SendRpcDatabase.COL_HTTP_RESULT);
            if (i != -1 && !c.isNull(i))
                c.getInt(i);
        }
        return row;
    }

    /**
     * Builds the values for a new waiting row: a fresh 20-character request id, the current time,
     * flags 0, the command name and the action serialized as XML.
     */
    public static ContentValues toContentValues(Element rpc) {
        ContentValues rowValues = new ContentValues();
        Calendar calendar = Calendar.getInstance();
        String reqId = RandomCodes.generate(20);
        rowValues.put(SendRpcDatabase.COL_PROCESSING_TYPE, SendRpcDatabase.PROCESSING_TYPE_WAITING);
        rowValues.put(SendRpcDatabase.COL_REQUEST_TIME, calendar.getTimeInMillis());
        rowValues.put(SendRpcDatabase.COL_FLAGS, 0);
        // The id is set on a clone rather than on rpc itself, and that clone is what gets
        // serialized, so the stored XML carries the id.
        Element patch2 = (Element)rpc.clone();
        patch2.value = reqId;
        String content = RpcXml.actionToXml(patch2);
        rowValues.put(SendRpcDatabase.COL_REQUEST_ID, reqId);
        rowValues.put(SendRpcDatabase.COL_COMMAND_NAME, rpc.name);
        rowValues.put(SendRpcDatabase.COL_XML_CONTENT, content);
        return rowValues;
    }

    /**
     * Returns the generated request id, the key that getRowByRequestId and
     * updateResponseFromResult later match on.
     */
    public String insertRpc(ContentResolver contentResolver, Element rpc) {
        ContentValues rowValues = toContentValues(rpc);
        contentResolver.insert(provider.getContentUri(), rowValues);
        return rowValues.getAsString(SendRpcDatabase.COL_REQUEST_ID);
    }
    /**
     * Same as insertRpc, using the resolver of the context given at construction.
     */
    public String insertRpcForContext(Element rpc) {
        return insertRpc(appContext.getContentResolver(), rpc);
    }
    public int deleteRow(long rowId) {
        ContentResolver contentResolver = appContext.getContentResolver();
        // The id is formatted with Locale.ROOT so its digits stay ASCII whatever the device
        // locale; returns the number of rows deleted, 0 when none matched.
        String whereClause = String.format(Locale.ROOT, "%s=%d", SendRpcDatabase.COL_ID, Long.valueOf(rowId));
        return contentResolver.delete(provider.getContentUri(), whereClause, null);
    }
    public RpcRecord getRowByRequestId(String req_id) {
        RpcRecord row = null;
        // A null id is logged and yields null without any query.
        if (req_id == null) {
            Logger2.logError("ip30-service", "GetRowByRpcRequstID req_id = null");
        } else {
            ContentResolver contentResolver = appContext.getContentResolver();
            String[] projection = SendRpcDatabase.getColumns();
            // The id is passed as a bound argument, so its characters are matched literally.
            String selection = String.format("%s=?", SendRpcDatabase.COL_REQUEST_ID);
            String[] selectionArgs = new String[] {req_id};
            String sortOrder = null;
            Cursor cursor = contentResolver.query(provider.getContentUri(), projection, selection, selectionArgs, sortOrder);
            // Only the first matching row is read; no match returns null.
            if (cursor.moveToFirst()) {
                row = rowFromCursor(cursor);
                row.rowId = cursor.getLong(cursor.getColumnIndex(SendRpcDatabase.COL_ID));
            }
            cursor.close();
        }
        return row;
    }
    public ArrayList<RpcRecord> getPendingRows() {
        ArrayList<RpcRecord> list = new ArrayList();
        ContentResolver contentResolver = appContext.getContentResolver();
        String[] projection = SendRpcDatabase.getColumns();
        // Selects rows still marked PROCESSING_TYPE_WAITING (1); no sort order is given, so the
        // provider's order applies.
        String selection = String.format(Locale.ROOT, "%s=%d", SendRpcDatabase.COL_PROCESSING_TYPE, Integer.valueOf(SendRpcDatabase.PROCESSING_TYPE_WAITING));
        String sortOrder = null;
        Cursor cursor = contentResolver.query(provider.getContentUri(), projection, selection, null, sortOrder);
        // moveToFirst is false on an empty result, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                RpcRecord row = rowFromCursor(cursor);
                if (row != null) {
                    list.add(row);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Falls back on any text Integer.parseInt rejects, null included: "0" gives 0, while "" or "x"
     * give defaultValue.
     */
    int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    public int updateProcessingType(long rowId, int processingType) {
        ContentResolver contentResolver = appContext.getContentResolver();
        // "_id" is the same column as COL_ID.
        String selection = String.format(Locale.ROOT, "_id=%d", Long.valueOf(rowId));
        ContentValues newValues = new ContentValues();
        newValues.put(SendRpcDatabase.COL_PROCESSING_TYPE, Integer.valueOf(processingType));
        return contentResolver.update(provider.getContentUri(), newValues, selection, null);
    }
    /**
     * Sets the processing type and the error text in one update; returns the number of rows
     * changed.
     */
    public int updateProcessingError(long rowId, int processingType, String text) {
        ContentResolver contentResolver = appContext.getContentResolver();
        String selection = String.format(Locale.ROOT, "_id=%d", Long.valueOf(rowId));
        ContentValues newValues = new ContentValues();
        newValues.put(SendRpcDatabase.COL_PROCESSING_TYPE, Integer.valueOf(processingType));
        newValues.put(SendRpcDatabase.COL_ERROR_TEXT, text);
        return contentResolver.update(provider.getContentUri(), newValues, selection, null);
    }
    public int updateResponseFromResult(AuthRequest request, AuthResult result) {
        ContentResolver contentResolver = appContext.getContentResolver();
        int rows = 0;
        // Each action in the reply is matched to its queued row by its value, which is the request
        // id that toContentValues put into the XML.
        for (Element action : result.elements.elements) {
            if (action.type == Element.Type2.TYPE_ACTION) {
                ContentValues newValues = new ContentValues();
                // The error column gets result.token as a number, or 1 when it is not an integer:
                // token "0" stores 0, a null token stores 1.
                newValues.put(SendRpcDatabase.COL_ERROR, Integer.valueOf(parseIntOrDefault(result.token, 1)));
                newValues.put(SendRpcDatabase.COL_ERROR_TEXT, result.message);
                newValues.put(SendRpcDatabase.COL_RESPONSE, result.status);
                newValues.put(SendRpcDatabase.COL_RESPONSE_RESULT, Integer.valueOf(result.elements.code));
                newValues.put(SendRpcDatabase.COL_RESPONSE_COMMAND_RESULT, Integer.valueOf(action.index));
                // A reply action always marks its row SUCCESS; result.failed is consulted only in
                // the fallback below.
                newValues.put(SendRpcDatabase.COL_PROCESSING_TYPE, SendRpcDatabase.PROCESSING_TYPE_SUCCESS);
                String selection = String.format("%s=?", SendRpcDatabase.COL_REQUEST_ID);
                String[] selectionArgs = new String[] {String.valueOf(action.value)};
                rows += contentResolver.update(provider.getContentUri(), newValues, selection, selectionArgs);
            }
        }
        // No actions in the response: mark the request's own actions instead
        if (result.elements.elements.isEmpty()) {
            for (Element action : request.elements.elements) {
                if (action.type == Element.Type2.TYPE_ACTION) {
                    ContentValues newValues = new ContentValues();
                    newValues.put(SendRpcDatabase.COL_ERROR, Integer.valueOf(parseIntOrDefault(result.token, 1)));
                    newValues.put(SendRpcDatabase.COL_ERROR_TEXT, result.message);
                    newValues.put(SendRpcDatabase.COL_RESPONSE, result.status);
                    String selection = String.format("%s=?", SendRpcDatabase.COL_REQUEST_ID);
                    String[] selectionArgs = new String[] {String.valueOf(action.value)};
                    // Here the final type follows result.failed: ERROR (4) when it is set,
                    // otherwise SUCCESS (3).
                    if (result.failed) {
                        newValues.put(SendRpcDatabase.COL_PROCESSING_TYPE, SendRpcDatabase.PROCESSING_TYPE_ERROR);
                    } else {
                        newValues.put(SendRpcDatabase.COL_PROCESSING_TYPE, SendRpcDatabase.PROCESSING_TYPE_SUCCESS);
                    }
                    rows += contentResolver.update(provider.getContentUri(), newValues, selection, selectionArgs);
                }
            }
        }
        // Total rows changed across both loops; 0 when no id matched.
        return rows;
    }
}
