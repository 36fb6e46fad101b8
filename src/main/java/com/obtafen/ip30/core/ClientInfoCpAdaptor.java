/*
 * Converts ClientInfo objects to and from the column layout used by the client-info content
 * provider. Writing flattens the id, contact and status into one ContentValues. Reading walks a
 * Cursor row and fills only the columns that are present and not NULL. getAll reads every client
 * row into a map keyed by id, and save writes the local client as a single fixed row.
 */
package com.obtafen.ip30.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class ClientInfoCpAdaptor {

    private Context context;
    /**
     * Builds the client-info and local-info URIs from the authority passed to the constructor.
     */
    private Ip30Cp uriProvider;


    public ClientInfoCpAdaptor(Context context, String authority) {
        this.context = context;

        uriProvider = new Ip30Cp(authority);
    }


    /**
     * Column keys match those in ClientInfoDatabase.clientInfoColumns(). Contact and status
     * entries are merged in after client_id.
     */
    public static ContentValues clientInfoToContentValues(ClientInfo clientInfo) {

        ContentValues values = new ContentValues();
        values.put("client_id", clientInfo.clientId);

        values.putAll(contactToContentValues(clientInfo.contact));

        values.putAll(statusToContentValues(clientInfo.status));

        return values;
    }


    /**
     * Reads the cursor's current row without moving it. It returns null for a null cursor or one
     * positioned past the end. A column that is missing or NULL keeps the ClientInfo default, for
     * example statusCode -1.
     */
    public static ClientInfo fromCursor(Cursor c) {

        if (c == null)
            return null;

        if (c.isAfterLast())
            return null;

        ClientInfo returnValue = new ClientInfo();

        int index;

        index = c.getColumnIndex("client_id");
        if (index != -1 && !c.isNull(index))
            returnValue.clientId = c.getString(index);

        index = c.getColumnIndex("first_name");
        if (index != -1 && !c.isNull(index))
            returnValue.contact.firstName = c.getString(index);

        index = c.getColumnIndex("last_name");
        if (index != -1 && !c.isNull(index))
            returnValue.contact.lastName = c.getString(index);

        index = c.getColumnIndex("phone");
        if (index != -1 && !c.isNull(index))
            returnValue.contact.phone = c.getString(index);


        index = c.getColumnIndex("lat");
        if (index != -1 && !c.isNull(index))
            returnValue.status.location.lat = c.getDouble(index);

        index = c.getColumnIndex("lon");
        if (index != -1 && !c.isNull(index))
            returnValue.status.location.lon = c.getDouble(index);

        index = c.getColumnIndex("location_utc");
        if (index != -1 && !c.isNull(index))
            returnValue.status.location.timeUtc = c.getLong(index);

        index = c.getColumnIndex("course");
        // Course is read as a double and cut to int, so 271.9 is stored as 271.
        if (index != -1 && !c.isNull(index))
            returnValue.status.location.course = (int) c.getDouble(index);

        index = c.getColumnIndex("client_status");
        if (index != -1 && !c.isNull(index))
            returnValue.status.statusCode = c.getInt(index);

        index = c.getColumnIndex("destination_id");
        if (index != -1 && !c.isNull(index))
            returnValue.status.destinationId = c.getString(index);

        index = c.getColumnIndex("destination_text");
        if (index != -1 && !c.isNull(index))
            returnValue.status.destinationText = c.getString(index);

        index = c.getColumnIndex("speed");
        if (index != -1 && !c.isNull(index))
            returnValue.status.location.speed = c.getDouble(index);

        index = c.getColumnIndex("last_reaction_time");
        if (index != -1 && !c.isNull(index))
            returnValue.status.lastReactionTime = c.getLong(index);

        return returnValue;
    }


    public static ContentValues statusToContentValues(ClientInfo.ClientStatus value) {

        ContentValues values = new ContentValues();

        values.put("last_reaction_time", value.lastReactionTime);

        // When the fix fails Valid(), all location columns are written as explicit NULLs, so a
        // replace or update clears old coordinates instead of leaving them.
        if (value.location.Valid()) {

            values.put("lat", value.location.lat);
            values.put("lon", value.location.lon);

            // Inside a valid fix, each optional part is written only when its own flag says it is
            // set; otherwise it is written as NULL.
            if (value.location.UtcIsSet())
                values.put("location_utc", value.location.timeUtc);
            else
                values.putNull("location_utc");

            if (value.location.CourseIsSet())
                values.put("course", value.location.course);
            else
                values.putNull("course");

            if (value.location.SpeedIsSet())
                values.put("speed", (double) value.location.speed);
            else
                values.putNull("speed");

        } else {

            values.putNull("lat");
            values.putNull("lon");
            values.putNull("location_utc");
            values.putNull("course");
            values.putNull("speed");
        }

        values.put("client_status", value.statusCode);

        values.put("destination_id", value.destinationId);
        values.put("destination_text", value.destinationText);

        return values;
    }


    public static ContentValues contactToContentValues(ClientInfo.ContactInfo value) {

        // A null contact is logged and yields null rather than an empty set of values.
        if (value == null) {
            Logger2.logError(logCategory, "ClientInfoCpAdaptor.ToConentValues Static entry is null.");
            return null;
        }

        ContentValues values = new ContentValues();

        values.put("first_name", value.firstName);
        values.put("last_name", value.lastName);
        values.put("phone", value.phone);

        return values;
    }


    /**
     * Queries every column of every client row. The result is sorted by clientId through the
     * TreeMap. If two rows share an id, the later row overwrites the earlier one. The cursor is
     * closed before returning.
     */
    public TreeMap<String, ClientInfo> getAll() {

        TreeMap<String, ClientInfo> returnValue = new TreeMap<>();

        ContentResolver cr = context.getContentResolver();
        String[] columns = ClientInfoDatabase.clientInfoColumns();

        Cursor cursor = cr.query(uriProvider.getClientInfoUri(), columns, null, null, null);

        if (cursor.moveToFirst())
            do {
                ClientInfo sc = fromCursor(cursor);
                returnValue.put(sc.clientId, sc);
            } while (cursor.moveToNext());

        cursor.close();

        return returnValue;
    }


    void upsert(ContentResolver cr, ClientInfo clientInfo) {

        // The fixed _id of 1 keeps the local client's own info in a single row of the local-info
        // table.
        final int id = 1;

        ContentValues newValues = clientInfoToContentValues(clientInfo);
        // The QueryFlagReplace entry travels with the column values to the provider behind the
        // local-info URI, which decides how to handle it.
        newValues.put("QueryFlagReplace", true);
        newValues.put("_id", id);
        cr.insert(uriProvider.getLocalInfoUri(), newValues);
    }


    public void save(ClientInfo current) {

        upsert(context.getContentResolver(), current);
    }


    /**
     * Log tag used when contactToContentValues gets a null contact.
     */
    final static String logCategory = "ip30-client-info-cp";

}
