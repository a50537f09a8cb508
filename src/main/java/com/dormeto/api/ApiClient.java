/*
 * Declares Retrofit POST calls whose target path is passed per call through @Url, each sending a
 * prebuilt RequestBody; three decode a Trip and searchTrip decodes an ApiResponse.
 */
package com.dormeto.api;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.dormeto.model.ApiResponse;
import com.dormeto.model.Trip;

import okhttp3.RequestBody;
import retrofit2.Call;

public interface ApiClient {

    @POST
    Call<Trip> acceptTrip(@Body RequestBody params, @Url String url);

    @POST
    Call<Trip> sendMessageBot(@Body RequestBody params, @Url String url);

    @POST
    Call<Trip> rejectTrip(@Body RequestBody params, @Url String url);

    @POST
    Call<ApiResponse> searchTrip(@Body RequestBody params, @Url String url);

}
