/*
 * Holds the Application so that createDao can fetch the DAO from
 * DestinationDb.Companion.getInstance on each call, and DestinationDaoFactory null-checks what it
 * returns.
 */
package com.obtafen.epda2.destinations;

import android.app.Application;

import com.obtafen.epda2.database.DestinationDao;
import com.obtafen.epda2.database.DestinationDb;

public final class DestinationDaoProvider {

    public DestinationDaoProvider(Application appt) {
        this.application = appt;
    }

    public final DestinationDao createDao() {
        return DestinationDb.Companion.getInstance(application).destinationDao();
    }

    private final Application application;
}
