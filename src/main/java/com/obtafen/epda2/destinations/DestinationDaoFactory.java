/*
 * Supplies DestinationDao instances for injection by delegating to
 * DestinationDaoProvider.createDao. get() goes through the static provideDao, which throws if the
 * DAO is null. Nothing is cached here, so each get() asks the provider again.
 */
package com.obtafen.epda2.destinations;

import com.obtafen.epda2.database.DestinationDao;

import dagger.internal.Preconditions;

public final class DestinationDaoFactory implements javax.inject.Provider {
    public static DestinationDaoFactory create(DestinationDaoProvider module) {
        return new DestinationDaoFactory(module);
    }

    public static DestinationDao provideDao(DestinationDaoProvider instance) {
        DestinationDao dao = instance.createDao();
        Preconditions.checkNotNull(dao, "Cannot return null from a non-@Nullable @Provides method");
        return dao;
    }

    public DestinationDaoFactory(DestinationDaoProvider module) {
        this.module = module;
    }

    @Override
    public DestinationDao get() {
        return provideDao(module);
    }

    private final DestinationDaoProvider module;
}
