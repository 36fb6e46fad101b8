/*
 * Room database of tours: getInstance builds one shared instance on its first call, and tourDao
 * supplies the data access object.
 */
package com.obtafen.epda2.tour;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class TourDb extends RoomDatabase {
    public abstract TourDao tourDao();

    private static volatile TourDb instance = null;

    /**
     * One database file, "tour.db", shared by the whole process.
     */
    public static TourDb getInstance(Context context) {
        synchronized (TourDb.class) {
            if (instance == null) {
                // The application context keeps the singleton from holding an Activity; with no
                // migrations defined, a version change drops and recreates the tables.
                instance = Room.databaseBuilder(context.getApplicationContext(), TourDb.class, "tour.db")
                        .fallbackToDestructiveMigration().build();
            }
            return instance;
        }
    }
}
