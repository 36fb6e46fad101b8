/*
 * Declares the abstract Room database for destinations and keeps a single process-wide instance of
 * it. Companion.getInstance builds the database on the first call while holding the lock on the
 * Companion object. It stores the result in the volatile static field and returns that same object
 * on later calls. The static setInstance and getInstance read and write that field without
 * locking.
 */
package com.obtafen.epda2.database;

import android.content.Context;

import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class DestinationDb extends RoomDatabase {
    public abstract DestinationDao destinationDao();

    /**
     * Volatile, so a database stored under the Companion lock is seen by threads that read it
     * without that lock.
     */
    private static volatile DestinationDb instance = null;
    public static final void setInstance(DestinationDb db) { instance = db; };
    public static final DestinationDb getInstance() { return instance; };

    public static final Companion Companion = new Companion(null);
    public static final class Companion {

        public final DestinationDb getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            synchronized (this) {
                DestinationDb instance = DestinationDb.getInstance();
                if (instance == null) {
                    // Only the application context reaches the builder, so the database holds no
                    // reference to the caller's own Context.
                    RoomDatabase.Builder<DestinationDb> builder = androidx.room.Room.databaseBuilder(context.getApplicationContext(), DestinationDb.class, "destination.db");
                    // A schema version change without a migration drops and recreates the table,
                    // and the stored destinations are lost.
                    builder.fallbackToDestructiveMigration();
                    builder.allowMainThreadQueries();
                    instance = (DestinationDb) builder.build();
                    DestinationDb.setInstance(instance);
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
