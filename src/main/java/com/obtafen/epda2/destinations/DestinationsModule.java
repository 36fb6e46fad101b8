/*
 * Builds the executor and web service for injection, and the factory classes call these methods on
 * each get(). Each executor has a single thread, so refreshes given to one repository run one at a
 * time in the order they were submitted. The Retrofit instance parses every response with
 * XmlConverterFactory.
 */
package com.obtafen.epda2.destinations;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Retrofit;

public final class DestinationsModule {
    public final Executor provideExecutor() {
        Executor executor = Executors.newSingleThreadExecutor();

        return executor;
    }

    public final DestinationWebService provideWebService() {
        Retrofit.Builder builder = new Retrofit.Builder();
        Retrofit retro = builder.baseUrl("https://www.service.example/")
                .addConverterFactory(new XmlConverterFactory()).build();
        DestinationWebService service = retro.create(DestinationWebService.class);
        return service;
    }
}
