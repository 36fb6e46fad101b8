/*
 * Builds a DestinationRemoteDataSource for injection: get() takes a DestinationWebService from the
 * supplied Provider and passes it to newInstance, so each get() creates a new data source around
 * that service.
 */
package com.obtafen.epda2.destinations;

import javax.inject.Provider;

public final class DestinationRemoteDataSourceFactory implements Provider {
    public static DestinationRemoteDataSourceFactory create(Provider<DestinationWebService> webServiceProvider) {
        return new DestinationRemoteDataSourceFactory(webServiceProvider);
    }

    public static DestinationRemoteDataSource newInstance(DestinationWebService webService) {
        return new DestinationRemoteDataSource(webService);
    }

    public DestinationRemoteDataSourceFactory(Provider<DestinationWebService> webServiceProvider) {
        this.webServiceProvider = webServiceProvider;
    }

    @Override
    public DestinationRemoteDataSource get() {
        return newInstance(this.webServiceProvider.get());
    }

    private final Provider<DestinationWebService> webServiceProvider;
}
