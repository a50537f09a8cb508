package com.dormeto.api;

import Vg.a_2;
import Vg.o_2;
import Vg.y_2;

import com.dormeto.model.ApiResponse;
import com.dormeto.model.Trip;

import tg.D_2;

/**
 * Each endpoint takes its path as the url argument, and RestClient supplies it on every call.
 */
public interface ApiClient {

    @o_2
    Tg.b_2<Trip> acceptTrip(@a_2 D_2 params, @y_2 String url);

    @o_2
    Tg.b_2<Trip> sendMessageBot(@a_2 D_2 params, @y_2 String url);

    @o_2
    Tg.b_2<Trip> rejectTrip(@a_2 D_2 params, @y_2 String url);

    @o_2
    Tg.b_2<ApiResponse> searchTrip(@a_2 D_2 params, @y_2 String url);

}
