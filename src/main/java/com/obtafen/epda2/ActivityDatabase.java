package com.obtafen.epda2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ActivityDatabase {
    private SQLiteDatabase database = null;
    private OpenHelper helper;
    private final Context context;

    /// \brief  name of the database
    private static final String DB_NAME = "activities.db";

    public ActivityDatabase(Context context) {
        this.context = context;
    }

    /// \brief  returns a reference to an open database
    public SQLiteDatabase getDatabase() {
        // The first call creates the table through onCreate(), or upgrades it through onUpgrade().
        return this.helper.getWritableDatabase();
    }

    /// \brief  Open the database
    public ActivityDatabase open() {
        // open() must run before query() or save(), because both use the database field that is
        // set here.
        this.helper = new OpenHelper(this.context);
        this.database = getDatabase();
        return this;
    }

    /// \brief  compose a query on the database, return a cursor on the result
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        // Rows come from the "activities" table without grouping. The caller owns the cursor and
        // must close it.
        Cursor cursor = this.database.query("activities", columns, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    /// \brief  Check if an entry is already in the database
    /// \param  database is a reference to the database
    /// \param  Name indicates the name of the activity
    /// \return true if the entry was found
    public boolean exists(SQLiteDatabase database, String Name) {
        // Uses the database passed in, not necessarily the one opened by open().
        boolean exists = false;
        String[] columns = new String[]{"Name"};
        String selection = "Name=?";
        String[] selectionArgs = new String[]{Name};
        Cursor cursor = database.query("activities", columns, selection, selectionArgs, null, null, null, null);
        if (cursor.moveToFirst()) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /// \brief  Create a new entry in the database or update the existing one
    /// \param activity contains all information about the entry
    public void save(ContentValues activity) {
        String Name = activity.getAsString("Name");
        // Entries without a Name are dropped, because Name is the NOT NULL primary key.
        if (Name != null) {
            // Update-or-insert keeps exactly one row per Name. A second plain insert would break
            // the primary key.
            if (this.exists(this.database, Name)) {
                this.database.update("activities", activity, "Name=?", new String[]{Name});
            } else {
                this.database.insert("activities", null, activity);
            }
        }
    }

    class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            // A named database is stored on disk, so its rows survive process restarts. Raising
            // the version from 2 triggers onUpgrade().
            super(context, ActivityDatabase.DB_NAME, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Time defaults to 0 when a row is inserted without it.
            db.execSQL(
                    "CREATE TABLE activities("
                            + " Name TEXT PRIMARY KEY NOT NULL,"
                            + " Time INTEGER DEFAULT 0 "
                            + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every stored timestamp, and the table is then recreated empty.
            db.execSQL("DROP TABLE IF EXISTS activities");
            onCreate(db);
        }
    }
}
