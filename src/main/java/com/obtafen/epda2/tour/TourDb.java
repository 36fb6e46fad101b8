package com.obtafen.epda2.tour;

import androidx.room.RoomDatabase;

/**
 * Room database for tours; TourDb_Impl supplies the implementation.
 */
public abstract class TourDb extends RoomDatabase {
}
