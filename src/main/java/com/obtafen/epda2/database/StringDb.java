package com.obtafen.epda2.database;

import android.content.Context;

import androidx.room.j_2;

import h.y.d.g_2;
import h.y.d.i_2;

/**
 * This is a separate file, "strings.db", with its own process-wide instance independent of
 * DestinationDb.
 */
public abstract class StringDb extends j_2 {

    public abstract StringDao stringDao();

    /**
     * The field is volatile, so the unlocked getter sees an instance set under the lock.
     */
    private static volatile StringDb instance = null;
    public static final void setInstance(StringDb db) { instance = db; };
    public static final StringDb getInstance() { return instance; };

    public static final Companion Companion = new Companion(null);
    public static final class Companion {

        public final StringDb getInstance(Context context) {
            i_2.c(context, "context");
            // Locking on the companion means racing first callers build a single instance.
            synchronized (this) {
                StringDb instance = StringDb.getInstance();
                if (instance == null) {
                    // The application context keeps a shorter-lived context from being held by the
                    // database.
                    j_2.a builder = androidx.room.i_2.a(context.getApplicationContext(), StringDb.class, "strings.db");
                    builder.c();
                    builder.a();
                    instance = (StringDb) builder.b();
                    StringDb.setInstance(instance);
                }
                return instance;
            }
        }

        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }
}
