/*
 * Keeps shift data in a SQLite table that is used as a single row addressed by _id 1, through an
 * SQLiteOpenHelper. open must be called before anything else, because it creates the helper and
 * the database handle that the other methods use. saveShift updates row 1 when it exists and
 * inserts otherwise. The column defaults are taken from a freshly constructed
 * ShiftManagement.Shift.
 */
package com.obtafen.ip30.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class ShiftDatabase {

	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// A new Shift supplies the default values, so each table default equals what that
			// object holds after construction.
			ShiftManagement.Shift shift = new ShiftManagement.Shift();
			
			db.compileStatement(
	" CREATE TABLE " + SHIFT_TABLE_NAME +
	String.format(Locale.ROOT, "( _id INTEGER PRIMARY KEY DEFAULT %d, ", 1) +
	"person_id TEXT DEFAULT \"\", " +
	"person_name TEXT DEFAULT \"\", " +
	"card_id TEXT DEFAULT \"\", " +
	"ID TEXT DEFAULT \"\", " +
	
	" starting_time" +
	String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", shift.startingTime) +
	
	"end_time" +
	String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", shift.endTime) +
	"odometer_value" +
	String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", shift.odometerReading) +
	"taximeter_distance_m" +
	String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", shift.taximeterDistance) +
	"state" +
	String.format(Locale.ROOT, " INTEGER DEFAULT %d, ", shift.state) +
	"error_text" +
	" TEXT DEFAULT \"\", " +
	"print_text TEXT DEFAULT \"\" );").execute();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Any upgrade drops the table and its data, then recreates it with the current schema.
			db.compileStatement(
					"DROP TABLE IF EXISTS " + SHIFT_TABLE_NAME).execute();

			onCreate(db);
		}
	}

	private DatabaseHelper helper;

	// null name: the helper opens an in-memory database
	private final static String DATABASE_NAME = null;
	private final static int DATABASE_VERSION = 2;
	private final static String SHIFT_TABLE_NAME = "shift";

	private SQLiteDatabase database = null;

	private final Context context;

	public ShiftDatabase(Context context) {
		this.context = context;
	}

	public int deleteShift(String selection, String[] selectionArgs) {

		return database.delete(SHIFT_TABLE_NAME, selection, selectionArgs);
	}

	public SQLiteDatabase getWritableDb() {
		return helper.getWritableDatabase();
	}

	public boolean hasShiftRow(SQLiteDatabase db) {

		boolean count = false;

		String shiftWhereClause = String.format(Locale.ROOT, "_id=%d", 1);

		// Only whether the row exists matters, so the cursor is counted and closed without reading
		// any value.
		Cursor c = db.query(SHIFT_TABLE_NAME, new String[] { "_id" }, shiftWhereClause, null,
				null, null, null);

		if (c.getCount() > 0) {
			count = true;
		}

		c.close();
		return count;
	}

	public long insertShift(String table, ContentValues values) {

		return database.insert(table, null, values);
	}

	/**
	 * Must run before the query, insert, delete and save methods, which use the database field and
	 * would throw on null.
	 */
	public ShiftDatabase open() {

		helper = new DatabaseHelper(context);
		database = getWritableDb();
		return this;
	}

	public Cursor queryShift(String table, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		// queryShift and insertShift take the table name from the caller, while deleteShift and
		// saveShift always use the shift table.
		return database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	public void saveShift(ContentValues values) {

		// The update targets _id 1 only, and the insert relies on the _id default of 1 to create
		// that same row.
		boolean hasShiftRow = hasShiftRow(database);

		if (hasShiftRow)
		{
			String whereClause = String.format(Locale.ROOT, "_id=%d", 1);

			database.update(SHIFT_TABLE_NAME, values, whereClause, null);
		}
		else {

			insertShift(SHIFT_TABLE_NAME, values);
		}
	}

}
