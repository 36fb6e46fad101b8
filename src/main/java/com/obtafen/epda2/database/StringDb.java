/*
 * Declares the abstract Room database for key-value strings and keeps a single process-wide
 * instance of it. Companion.getInstance builds the database on the first call while holding the
 * lock on the Companion object. It stores the result in the volatile static field and returns that
 * same object on later calls. The static setInstance and getInstance access that field without
 * locking.
 */
package com.obtafen.epda2.database;

import android.content.Context;

import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class StringDb extends RoomDatabase {

    public abstract StringDao stringDao();

    /**
     * Volatile, so a database stored under the Companion lock is seen by threads that read it
     * without that lock.
     */
    private static volatile StringDb instance = null;
    public static final void setInstance(StringDb db) { instance = db; };
    public static final StringDb getInstance() { return instance; };

    public static final Companion Companion = new Companion(null);
    public static final class Companion {

        public final StringDb getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            synchronized (this) {
                StringDb instance = StringDb.getInstance();
                if (instance == null) {
                    // Only the application context reaches the builder, so the database holds no
                    // reference to the caller's own Context.
                    RoomDatabase.Builder<StringDb> builder = androidx.room.Room.databaseBuilder(context.getApplicationContext(), StringDb.class, "strings.db");
                    // A schema version change without a migration drops and recreates the strings
                    // table, and all stored values are lost.
                    builder.fallbackToDestructiveMigration();
                    builder.allowMainThreadQueries();
                    instance = (StringDb) builder.build();
                    StringDb.setInstance(instance);
                }
                return instance;
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
