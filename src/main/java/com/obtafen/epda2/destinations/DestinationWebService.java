/*
 * Declares the one GET request for destinations; Retrofit appends clientId and password as query
 * parameters after the fixed query already in the path.
 */
package com.obtafen.epda2.destinations;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DestinationWebService {
    @GET("InfoStatic.IP30.Example?SoftwareVersion=237")
    Call<DestinationsResponse> getDestinations(@Query("clientId") String clientId, @Query("password") String password);

}
