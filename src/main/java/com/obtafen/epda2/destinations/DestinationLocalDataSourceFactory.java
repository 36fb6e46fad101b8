/*
 * Builds a DestinationLocalDataSource for injection: get() pulls a DAO from the supplied Provider
 * and passes it to newInstance, so each get() yields a new wrapper around whatever DAO that
 * provider returns.
 */
package com.obtafen.epda2.destinations;

import com.obtafen.epda2.database.DestinationDao;

import javax.inject.Provider;

public final class DestinationLocalDataSourceFactory implements Provider {
    public static DestinationLocalDataSourceFactory create(Provider<DestinationDao> daoProvider) {
        return new DestinationLocalDataSourceFactory(daoProvider);
    }

    public static DestinationLocalDataSource newInstance(DestinationDao dao) {
        return new DestinationLocalDataSource(dao);
    }

    public DestinationLocalDataSourceFactory(Provider<DestinationDao> daoProvider) {
        this.daoProvider = daoProvider;
    }

    @Override
    public DestinationLocalDataSource get() {
        return newInstance(this.daoProvider.get());
    }

    private final Provider<DestinationDao> daoProvider;
}
