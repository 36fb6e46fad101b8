/*
 * Supplies a DestinationWebService for injection by calling DestinationsModule.provideWebService
 * on each get(), which builds a new Retrofit instance every time; a null result throws
 * NullPointerException.
 */
package com.obtafen.epda2.destinations;

import dagger.internal.Preconditions;

public final class DestinationsModule_WebServiceFactory implements javax.inject.Provider {
    public static DestinationsModule_WebServiceFactory create(DestinationsModule module) {
        return new DestinationsModule_WebServiceFactory(module);
    }

    public static DestinationWebService provideWebService(DestinationsModule instance) {
        DestinationWebService webService = instance.provideWebService();
        Preconditions.checkNotNull(webService, "Cannot return null from a non-@Nullable @Provides method");
        return webService;
    }

    public DestinationsModule_WebServiceFactory(DestinationsModule module) {
        this.module = module;
    }

    @Override
    public DestinationWebService get() {
        return provideWebService(module);
    }

    private final DestinationsModule module;
}
