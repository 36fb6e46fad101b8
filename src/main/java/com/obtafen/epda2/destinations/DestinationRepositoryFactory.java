/*
 * Builds DestinationRepository for injection from three providers, one for each constructor
 * argument; newInstance can also be called directly with ready-made values.
 */
package com.obtafen.epda2.destinations;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class DestinationRepositoryFactory implements Provider {
    public static DestinationRepositoryFactory create(Provider<DestinationLocalDataSource> localDataSourceProvider, Provider<DestinationRemoteDataSource> remoteDataSourceProvider, Provider<Executor> executorProvider) {
        return new DestinationRepositoryFactory(localDataSourceProvider, remoteDataSourceProvider, executorProvider);
    }

    public static DestinationRepository newInstance(DestinationLocalDataSource localDataSource, DestinationRemoteDataSource remoteDataSource, Executor executor) {
        return new DestinationRepository(localDataSource, remoteDataSource, executor);
    }

    public DestinationRepositoryFactory(Provider<DestinationLocalDataSource> localDataSourceProvider, Provider<DestinationRemoteDataSource> remoteDataSourceProvider, Provider<Executor> executorProvider) {
        this.localDataSourceProvider = localDataSourceProvider;
        this.remoteDataSourceProvider = remoteDataSourceProvider;
        this.executorProvider = executorProvider;
    }

    @Override
    public DestinationRepository get() {
        // Each get() draws fresh values from all three providers. With
        // DestinationsModule_ExecutorFactory, that means a new single-thread executor for each
        // repository.
        return newInstance(this.localDataSourceProvider.get(), this.remoteDataSourceProvider.get(),
                this.executorProvider.get());
    }

    private final Provider<DestinationLocalDataSource> localDataSourceProvider;
    private final Provider<DestinationRemoteDataSource> remoteDataSourceProvider;
    private final Provider<Executor> executorProvider;
}
