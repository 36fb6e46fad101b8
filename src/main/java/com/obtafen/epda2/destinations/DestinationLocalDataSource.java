/*
 * Wraps the DestinationDao, which DestinationRepository reaches through getDao to query, clear and
 * insert rows.
 */
package com.obtafen.epda2.destinations;

import com.obtafen.epda2.database.DestinationDao;

public final class DestinationLocalDataSource {

    public DestinationLocalDataSource(DestinationDao dao) {
        this.dao = dao;
    }

    public final DestinationDao getDao() {
        return dao;
    }

    private final DestinationDao dao;
}
