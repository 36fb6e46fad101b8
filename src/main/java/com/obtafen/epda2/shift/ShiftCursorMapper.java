/*
 * Converts shift data between ShiftManagement.Shift or ShiftSyncState objects and Android's
 * ContentValues and Cursor forms. The two to-cursor methods build a single-row MatrixCursor from a
 * map. The fill methods copy only the keys or columns that are present onto an existing object and
 * leave every other field untouched. Both directions use the same column keys, so a shift written
 * by shiftToCursor can be read back by fillShiftFromCursor once the cursor is on its row.
 */
package com.obtafen.epda2.shift;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.obtafen.ip30.core.ShiftManagement;

import java.util.HashMap;
import java.util.Map;

public class ShiftCursorMapper {
    public static final String[] COLUMN_NAMES = { "person_id", "person_name", "card_id", "ID",
        "starting_time", "end_time", "odometer_value", "taximeter_distance_m", "state",
        "error_text", "print_text", "break_state" };

    /**
     * Builds a one-row cursor with three columns: time, last_successful_response_time and
     * error_text.
     */
    public static Cursor toCursor(ShiftSyncState dynamicData) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("time", dynamicData.time);
        dict.put("last_successful_response_time", dynamicData.lastSuccessfulResponseTime);
        dict.put("error_text", dynamicData.errorText);

        // Column order follows the HashMap's iteration order, not the order of the put calls.
        // keySet and values of the same unmodified map iterate in matching order, so each value
        // lands under its own name; look columns up by name, not by position.
        MatrixCursor cursor = new MatrixCursor(dict.keySet().toArray(new String[0]), 0);
        cursor.addRow(dict.values());
        return cursor;
    }

    public static Cursor shiftToCursor(ShiftManagement.Shift shift) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("person_id", shift.personId);
        dict.put("person_name", shift.personName);
        dict.put("card_id", shift.carId);
        dict.put("ID", shift.Id);
        dict.put("starting_time", shift.startingTime);
        dict.put("end_time", shift.endTime);
        dict.put("odometer_value", shift.odometerReading);
        dict.put("taximeter_distance_m", shift.taximeterDistance);
        dict.put("state", shift.state);
        dict.put("error_text", shift.errorText);
        dict.put("print_text", shift.printText);
        // The boolean is stored as 1 or 0 because a cursor row has no boolean type; both fill
        // methods turn any non-zero value back into true.
        dict.put("break_state", shift.breakState ? 1 : 0);

        MatrixCursor cursor = new MatrixCursor(dict.keySet().toArray(new String[0]), 0);
        cursor.addRow(dict.values());
        return cursor;
    }

    /**
     * Fills the time request with values from the given ContentValues.
     */
    static void fillTimeFromValues(ContentValues from, ShiftSyncState to) {
        // Each key is checked on its own, so a partial ContentValues updates only the fields it
        // names. For example, values holding only error_text leave time and
        // lastSuccessfulResponseTime unchanged.
        if (from.containsKey("time"))
            to.time = from.getAsLong("time");
        if (from.containsKey("last_successful_response_time"))
            to.lastSuccessfulResponseTime = from.getAsLong("last_successful_response_time");
        if (from.containsKey("error_text"))
            to.errorText = from.getAsString("error_text");
    }

    /**
     * Applies the same partial-update rule to a shift: a key absent from the values leaves the
     * matching field as it was.
     */
    static void fillShiftFromValues(ContentValues from, ShiftManagement.Shift to) {
        if (from.containsKey("person_id"))
            to.personId = from.getAsString("person_id");
        if (from.containsKey("person_name"))
            to.personName = from.getAsString("person_name");
        if (from.containsKey("card_id"))
            to.carId = from.getAsString("card_id");
        if (from.containsKey("ID"))
            to.Id = from.getAsString("ID");
        if (from.containsKey("starting_time"))
            to.startingTime = from.getAsLong("starting_time");
        if (from.containsKey("end_time"))
            to.endTime = from.getAsLong("end_time");
        if (from.containsKey("odometer_value"))
            to.odometerReading = from.getAsInteger("odometer_value");
        if (from.containsKey("taximeter_distance_m"))
            to.taximeterDistance = from.getAsInteger("taximeter_distance_m");
        if (from.containsKey("state"))
            to.state = from.getAsInteger("state");
        if (from.containsKey("error_text"))
            to.errorText = from.getAsString("error_text");
        if (from.containsKey("print_text"))
            to.printText = from.getAsString("print_text");
        // A break_state of 1 gives true and 0 gives false, matching how shiftToCursor writes it.
        if (from.containsKey("break_state"))
            to.breakState = from.getAsInteger("break_state") != 0;
    }

    /**
     * Reads from the cursor's current row, so the caller must move the cursor onto a row first.
     * getColumnIndex returns -1 for a column the cursor lacks, and that field is then left
     * unchanged, so a cursor with fewer columns updates only part of the shift.
     */
    static void fillShiftFromCursor(Cursor from, ShiftManagement.Shift to) {
        int idx;
        idx = from.getColumnIndex("person_id");
        if (idx >= 0)
            to.personId = from.getString(idx);
        idx = from.getColumnIndex("person_name");
        if (idx >= 0)
            to.personName = from.getString(idx);
        idx = from.getColumnIndex("card_id");
        if (idx >= 0)
            to.carId = from.getString(idx);
        idx = from.getColumnIndex("ID");
        if (idx >= 0)
            to.Id = from.getString(idx);
        idx = from.getColumnIndex("starting_time");
        if (idx >= 0)
            to.startingTime = from.getLong(idx);
        idx = from.getColumnIndex("end_time");
        if (idx >= 0)
            to.endTime = from.getLong(idx);
        idx = from.getColumnIndex("odometer_value");
        if (idx >= 0)
            to.odometerReading = from.getInt(idx);
        idx = from.getColumnIndex("taximeter_distance_m");
        if (idx >= 0)
            to.taximeterDistance = from.getInt(idx);
        idx = from.getColumnIndex("state");
        if (idx >= 0)
            to.state = from.getInt(idx);
        idx = from.getColumnIndex("error_text");
        if (idx >= 0)
            to.errorText = from.getString(idx);
        idx = from.getColumnIndex("print_text");
        if (idx >= 0)
            to.printText = from.getString(idx);
        idx = from.getColumnIndex("break_state");
        if (idx >= 0)
            to.breakState = from.getInt(idx) != 0;
    }

}
