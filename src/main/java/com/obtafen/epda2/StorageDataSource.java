/*
 * Reads and writes three stored values: last successful payment time, taximeter shift revenue and
 * last driver id. It goes through the content provider at StorageContract.CONTENT_URI. read takes
 * the first row of a query and fills in whichever columns are present, leaving the rest at
 * DynamicalStorage.Data's defaults. Each write updates one column with no selection and reports
 * whether any row was updated.
 */
package com.obtafen.epda2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class StorageDataSource {
    private final Context context;

    public StorageDataSource(Context context) {
        this.context = context;
    }

    public DynamicalStorage.Data read() {
        DynamicalStorage.Data data = new DynamicalStorage.Data();

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(
            StorageContract.CONTENT_URI, 
            StorageContract.PROJECTION, 
            null, 
            null, 
            null
        );
        
        try {
            // An empty result returns the default Data; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return data;
            }

            int lastSuccessfulPaymentTimeColumn = cursor.getColumnIndex("LastSuccessfulPaymentTime");
            // getColumnIndex gives -1 for a column missing from the result, so that value is
            // skipped instead of read.
            if (lastSuccessfulPaymentTimeColumn >= 0) {
                data.lastSuccessfulPaymentTime = cursor.getLong(lastSuccessfulPaymentTimeColumn);
            }

            int taximeterShiftRevenueColumn = cursor.getColumnIndex("TaximeterShiftRevenue");
            if (taximeterShiftRevenueColumn >= 0) {
                data.taximeterShiftRevenue = cursor.getInt(taximeterShiftRevenueColumn);
            }

            int lastDriverIdColumn = cursor.getColumnIndex("LastDriverId");
            if (lastDriverIdColumn >= 0) {
                data.lastDriverId = cursor.getInt(lastDriverIdColumn);
            }
        } finally {
            cursor.close();
        }

        return data;
    }

    public boolean writeDriverId(int driverId) {
        ContentValues values = new ContentValues();
        values.put("LastDriverId", driverId);

        // With a null selection, the provider decides which rows the update covers; the call
        // returns how many rows it changed.
        int rowsUpdated = context.getContentResolver().update(
            StorageContract.CONTENT_URI, 
            values, 
            null, 
            null
        );

        // Zero updated rows gives false. The same rule holds for the other two writes.
        return rowsUpdated > 0;
    }

    public boolean writePaymentTime(long paymentTime) {
        ContentValues values = new ContentValues();
        values.put("LastSuccessfulPaymentTime", paymentTime);

        int rowsUpdated = context.getContentResolver().update(
                StorageContract.CONTENT_URI,
                values,
                null,
                null
        );

        return rowsUpdated > 0;
    }

    public boolean writeShiftRevenue(int shiftRevenue) {
        ContentValues values = new ContentValues();
        values.put("TaximeterShiftRevenue", shiftRevenue);

        int rowsUpdated = context.getContentResolver().update(
                StorageContract.CONTENT_URI,
                values,
                null,
                null
        );

        return rowsUpdated > 0;
    }
}
