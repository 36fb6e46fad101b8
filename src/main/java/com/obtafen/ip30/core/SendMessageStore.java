/*
 * Reads and writes queued RPC request rows through the content provider URI from SendMessageCp
 * rather than opening the database directly. insertRequest serialises an element to XML and stores
 * it as a new row with processing type 1 and a fresh 20-character request id, which it returns.
 * getPending reads all rows still at type 1, and saveResponse stores a reply, sets type 3 and
 * records any error text parsed from it. Rows are addressed either by numeric _id or by
 * rpc_request_id.
 */
package com.obtafen.ip30.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.auth.rpc.Element;
import app.auth.rpc.ElementList;
import app.auth.rpc.RpcXml;
import com.obtafen.util.RandomCodes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SendMessageStore {

    private SendMessageCp messageSender;
    private Context context;

    /**
     * Defaults of -1 and empty strings stay in place for any field readRecord does not fill.
     */
    public static class MessageRow {
        public long id = -1;
        public JobStatus message = new JobStatus();
        public String rpcRequestId = "";
        public String lastErrorText = "";
    }

    public SendMessageStore(Context context, String packageName) {
        this.context = context;
        messageSender = new SendMessageCp(packageName);
    }

    /**
     * Returns null for a null cursor or one positioned past its last row; otherwise fills only
     * fields whose column is present and non-null, keeping JobStatus defaults for the rest. With
     * the MessageDatabase.getColumns projection that getPending and getByRpcId use, only
     * processing_type, flags and xml_content are present, so only those three fields are set.
     */
    public static JobStatus toMessage(Cursor cursor) {
        if (cursor == null || cursor.isAfterLast())
            return null;

        JobStatus message = new JobStatus();

        int columnIndex = cursor.getColumnIndex("message_id");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.message = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("processing_type");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.flags = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("flags");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.state = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("xml_content");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.number = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("time");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.settings.minDelay = cursor.getLong(columnIndex);
        columnIndex = cursor.getColumnIndex("reply_required");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.settings.enabled = cursor.getInt(columnIndex) != 0;
        columnIndex = cursor.getColumnIndex("time_to_reply");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.settings.priority = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("type");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.settings.code = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("subject");
        if (columnIndex != -1 && !cursor.isNull(columnIndex))
            message.settings.label = cursor.getString(columnIndex);

        return message;
    }

    /**
     * processing_type 1 marks the row as waiting to be sent, and request_time is the current epoch
     * milliseconds that deleteOlderThan later compares against.
     */
    public static ContentValues toContentValues(Element.Node requestMsg) {

        ContentValues cv = new ContentValues();

        Calendar cal = Calendar.getInstance();
        cv.put("processing_type", 1);
        cv.put("request_time", cal.getTimeInMillis());
        cv.put("flags", 0);
        String request = RpcXml.itemToXml(requestMsg, 0);
        // A new random id on every call; the caller gets it back from insertRequest to find the
        // row later.
        cv.put("rpc_request_id", RandomCodes.generate(20));
        cv.put("xml_content", request);
        return cv;
    }

    public String insertRequest(ContentResolver cr, Element.Node requestMsg) {
        ContentValues cv = toContentValues(requestMsg);
        // The provider's returned URI is not read; the id returned comes from the values built
        // here.
        cr.insert(messageSender.getContentUri(), cv);
        return cv.getAsString("rpc_request_id");
    }

    public String insertRequest(Element.Node requestMsg) {
        ContentResolver cr = context.getContentResolver();
        return insertRequest(cr, requestMsg);
    }

    /**
     * Requires the cursor to sit on a row and every column named here to be in the projection;
     * getColumnIndex gives -1 for a missing one.
     */
    MessageRow readRecord (Cursor cursor) {
        MessageRow row = new MessageRow();
        row.message = toMessage(cursor);
        row.id = cursor.getLong(cursor.getColumnIndex("_id"));
        row.rpcRequestId = cursor.getString(cursor.getColumnIndex("rpc_request_id"));
        long requestTime = cursor.getLong(cursor.getColumnIndex("request_time"));
        String binResponse = cursor.getString(cursor.getColumnIndex("response"));
        row.lastErrorText = cursor.getString(cursor.getColumnIndex("last_error_text"));
        return row;
    }

    /**
     * Parses a stored reply with IP30 as root tag. Non-zero code gives the parser's errorMessage;
     * code 0 with no IP30MessageSend element gives "Error"; code 0 with that element gives its
     * text when index is non-zero and null when index is 0, meaning no error.
     */
    String extractError(String response) {
        RpcXml xml = new RpcXml();
        xml.rootTag = "IP30";
        xml.parseResponse(response);

        ElementList responseElement = xml.response;
        String errorText;

        if (responseElement.code == 0) {
            errorText = null;
            Element received = responseElement.findElement("IP30MessageSend");
            if (received != null) {
                if (received.index != 0) {
                    errorText = received.text;
                }
            } else {
                errorText = "Error";
            }
        } else {
            errorText = xml.errorMessage;
        }
        return errorText;
    }

    public ArrayList<MessageRow> getPending() {

        ArrayList<MessageRow> rows = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = MessageDatabase.getColumns();
        // Locale.ROOT keeps the number in ASCII digits, so the selection reads exactly
        // processing_type=1.
        String selection = String.format(Locale.ROOT, "%s=%d", "processing_type", 1);
        Cursor cursor = cr.query(messageSender.getContentUri(), projection, selection, null, null);
        // moveToFirst is false on an empty result, so no rows gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                rows.add(readRecord(cursor));
            } while (cursor.moveToNext());
        }
        // Closed after reading so the provider's cursor resources are released.
        cursor.close();
        return rows;
    }

    /**
     * Null id is logged and gives null; otherwise only the first matching row is returned, or null
     * when none matches.
     */
    public MessageRow getByRpcId(String reqId) {
        if (reqId == null) {
            Logger2.logError("ip30-send-message-cp", "GetRowByRpcRequstID req_id = null");
            return null;
        }
        MessageRow row = null;
        ContentResolver cr = context.getContentResolver();
        String[] projection = MessageDatabase.getColumns();
        // The id is bound as an argument rather than pasted into the SQL text, so quotes in it
        // cannot change the clause.
        String selection = "rpc_request_id=?";
        String[] selectionArgs = new String[]{reqId};
        Cursor cursor = cr.query(messageSender.getContentUri(), projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            row = readRecord(cursor);
        }
        cursor.close();
        return row;
    }

    /**
     * oldTime is an age in milliseconds; rows stamped before now minus that age are deleted.
     * Example: now 1000000 and oldTime 600000 give the clause request_time<"400000". Returns the
     * number of rows removed.
     */
    public int deleteOlderThan(long oldTime) {
        Calendar cal = Calendar.getInstance();
        String currentTime = String.format("%s<\"%s\"",
                "request_time",
                cal.getTimeInMillis() - oldTime);

        ContentResolver cr = context.getContentResolver();
        return cr.delete(messageSender.getContentUri(), currentTime, null);
    }

    /**
     * Deletes every row with that id and returns the count, 0 when none match.
     */
    public int deleteByRpcId(String reqId) {
        String selection = "rpc_request_id=?";
        String[] selectionArgs = new String[]{reqId};
        ContentResolver cr = context.getContentResolver();
        return cr.delete(messageSender.getContentUri(), selection, selectionArgs);
    }

    /**
     * Returns the number of rows changed, 0 when no row has that _id.
     */
    public int updateProcessingType(long rowId, int status) {
        ContentResolver cr = context.getContentResolver();
        String selection = String.format(Locale.ROOT, "_id=%d", rowId);
        ContentValues cv = new ContentValues();
        cv.put("processing_type", status);
        return cr.update(messageSender.getContentUri(), cv, selection, null);
    }

    /**
     * Matches the row by the response element's value as a string and sets type 3 whether or not
     * an error was found. last_error_text is only written when extractError returns text, so an
     * earlier error text is kept otherwise.
     */
    public int saveResponse(Element responseElement, String binResponse) {
        ContentResolver cr = context.getContentResolver();
        String selection = "rpc_request_id=?";
        String[] selectionArgs = new String[]{String.valueOf(responseElement.value)};
        ContentValues cv = new ContentValues();
        cv.put("response", binResponse);
        cv.put("processing_type", 3);
        String errorText = extractError(binResponse);
        if (errorText != null) {
            cv.put("last_error_text", errorText);
        }
        return cr.update(messageSender.getContentUri(), cv, selection, selectionArgs);
    }
}
