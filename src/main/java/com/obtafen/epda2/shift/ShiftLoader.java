/*
 * Reads the current shift from the shift content provider into a new Shift, using
 * ShiftCursorMapper for the columns.
 */
package com.obtafen.epda2.shift;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.obtafen.ip30.core.ShiftManagement;

public class ShiftLoader {
    private final Context context;

    public ShiftLoader(Context context) {
        this.context = context;
    }

    /**
     * The projection comes from the same mapper that fills the result from the cursor's first row;
     * the cursor is closed before the shift is returned.
     */
    public ShiftManagement.Shift loadShift() {
        ShiftManagement.Shift result = new ShiftManagement.Shift();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(ShiftUris.currentUri(), ShiftCursorMapper.COLUMN_NAMES, null, null, null);
        c.moveToFirst();
        ShiftCursorMapper.fillShiftFromCursor(c, result);
        c.close();
        return result;
    }
}
