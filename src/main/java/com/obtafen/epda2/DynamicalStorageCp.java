/*
 * Exposes DynamicalStorage through a content provider at StorageContract.CONTENT_URI, supporting
 * query and update. Both reload the values from preferences while holding the storage object's
 * lock, so each call works on what was last saved. query returns a one-row cursor. update merges
 * the given ContentValues and saves and notifies observers only when a value actually changed.
 * delete, insert and getType throw UnsupportedOperationException.
 */
package com.obtafen.epda2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DynamicalStorageCp extends ContentProvider {

	static public Cursor toCursor(DynamicalStorage.Data data) {
		// Column names and the row both come from this one HashMap, whose keySet and values
		// iterate in the same order. Each value therefore lands under its own column, even though
		// the column order itself is not fixed.
		Map<Object,Object> map = new HashMap<>();
		map.put("LastSuccessfulPaymentTime",data.lastSuccessfulPaymentTime); // type long
		map.put("TaximeterShiftRevenue",data.taximeterShiftRevenue); // type int
		map.put("LastDriverId",data.lastDriverId); // type int
		MatrixCursor retVal = new MatrixCursor(map.keySet().toArray(new String[0])
				, 0);
		retVal.addRow(map.values());
		return retVal;
	}

	static void applyValues(ContentValues values, DynamicalStorage.Data data) {
		// Only keys present in values are applied; the others keep their loaded values. getAsLong
		// and getAsInteger return null for an unconvertible value, and unboxing that null throws
		// NullPointerException.
		if (values.containsKey("LastSuccessfulPaymentTime"))
			data.lastSuccessfulPaymentTime = values.getAsLong("LastSuccessfulPaymentTime");
		if (values.containsKey("TaximeterShiftRevenue"))
			data.taximeterShiftRevenue = values.getAsInteger("TaximeterShiftRevenue");
		if (values.containsKey("LastDriverId"))
			data.lastDriverId = values.getAsInteger("LastDriverId");
	}

	private DynamicalStorage storage;

	public DynamicalStorageCp() {
	}

	@Override
	public boolean onCreate() {
		storage = new DynamicalStorage();
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// equals compares the whole URI, so sub-paths and query strings are rejected too.
		if (!uri.equals(StorageContract.CONTENT_URI))
			throw new IllegalArgumentException(String.format("Wrong URL %s",uri.toString()));
		synchronized (storage) {
			storage.load(getContext());
			return toCursor(storage.data);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!uri.equals(StorageContract.CONTENT_URI))
			throw new IllegalArgumentException(String.format("Wrong URL %s",uri.toString()));
		synchronized (storage) {
			// Reloading under the lock means the change applies to what is stored now, not to
			// values left over from an earlier call.
			storage.load(getContext());
			DynamicalStorage.Data newData = storage.data.clone();
			applyValues(values,newData);
			// Example: with stored revenue 500, an update carrying 500 leaves the data equal, so
			// nothing is saved, no change is announced and 0 is returned. An update carrying 600
			// saves, notifies and returns 1.
			if (!storage.data.equalsData(newData)) {
				storage.data = newData;
				storage.save(getContext());
				getContext().getContentResolver().notifyChange(StorageContract.CONTENT_URI,null);
				return 1;
			}
			return 0;
		}
	}
}
