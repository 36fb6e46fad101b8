/*
 * Runs the web service call synchronously and turns any thrown exception into a
 * DestinationsResponse that carries a message, so callers receive a value instead of an exception.
 */
package com.obtafen.epda2.destinations;

import java.io.IOException;

public final class DestinationRemoteDataSource {

    public DestinationRemoteDataSource(DestinationWebService webService) {
        this.webService = webService;
    }

    public final DestinationsResponse fetchDestinations(String clientId, String password) {
        try {
            // execute() blocks, so this must run off the main thread, as
            // DestinationRepository.refresh does; body() is null for an unsuccessful HTTP
            // response.
            return (DestinationsResponse) webService.getDestinations(clientId, password).execute().body();
        } catch (IOException e) {
            // Defaults mask 3 gives an empty list and an empty error code but keeps the message;
            // because the message is not empty, DestinationRepository leaves its stored rows in
            // place.
            return new DestinationsResponse(null, null, "IOException when trying to obtain destinations", 3, null);
        }catch (Exception e) {
            return new DestinationsResponse(null, null, "Exception  when trying to obtain destinations", 3, null);
        }

    }

    private final DestinationWebService webService;
}
