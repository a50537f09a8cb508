/*
 * Sends trip actions to a REST API through Retrofit and reports the outcomes to a
 * BubbleEventListener. The Builder collects the listener, a ConnectionConfig and the user id. The
 * constructor immediately builds the ApiClient from the config's base URL and token, so
 * connectionConfig must be set before build(). Each public method wraps a JSON string in a request
 * body, posts it to a path, and handles the reply asynchronously through enqueue.
 */
package com.dormeto.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import bubble2.BubbleLogger;

import com.dormeto.model.ApiResponse;
import com.dormeto.model.Trip;
import com.dormeto.model.config.ConnectionConfig;

import events.BubbleEventListener;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class RestClient {

    /**
     * This media type is attached to every request body, so the server reads the strings as UTF-8
     * JSON.
     */
    private static final MediaType JSON_HEADER = MediaType.get("application/json; charset=utf-8");

    /**
     * The ApiClient is built once in the constructor and shared by all four request methods.
     */
    private final ApiClient client;
    private final BubbleEventListener listener;
    private final ConnectionConfig connectionConfig;
    private final String userId;

    public static final class Builder {
        private BubbleEventListener listener;
        private ConnectionConfig connectionConfig;
        private String userId;

        public RestClient build() {
            return new RestClient(this);
        }

        public Builder listener(BubbleEventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder connectionConfig(ConnectionConfig connectionConfig) {
            this.connectionConfig = connectionConfig;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }
    }

    private RestClient(Builder builder) {
        this.listener = builder.listener;
        this.userId = builder.userId;
        this.connectionConfig = builder.connectionConfig;
        // This call must come after connectionConfig and userId are assigned, because getClient
        // reads both.
        this.client = getClient();
    }

    private ApiClient getClient() {
        // The token and user id are fixed into the interceptor here; changing them means building
        // a new RestClient.
        AuthInterceptor interceptor = new AuthInterceptor(connectionConfig.apiTokenAuthorization, this.userId);
        // Retrofit's build() throws when apiBaseUrl is not a valid HTTP URL or its path does not
        // end in '/', and the relative @Url paths resolve against that base.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(connectionConfig.apiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder()
                        .addInterceptor(interceptor)
                        .build())
                .build();
        return retrofit.create(ApiClient.class);
    }

    public void acceptTrip(String params) {
        BubbleLogger.logDebug(params);
        // RequestBody.create(String, MediaType) sends the params string encoded as UTF-8,
        // unchanged and without checking that it is JSON.
        RequestBody requestBody = RequestBody.create(params, JSON_HEADER);
        // When response.isSuccessful() is false, status and message are only logged. Neither that
        // case nor onFailure notifies the listener, so a failed accept produces no callback.
        client.acceptTrip(requestBody, connectionConfig.apiAcceptTripPath).enqueue(new Callback<Trip>() {
            @Override
            public void onResponse(Call<Trip> call, Response<Trip> response) {
                if (response.isSuccessful()) {
                    // Success is judged by the HTTP status alone, and the decoded Trip body is
                    // ignored.
                    listener.onTripAccepted();
                } else {
                    BubbleLogger.logDebug("error in accept trip request: status: " + response.code() + ", message: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Trip> call, Throwable throwable) {
                BubbleLogger.logError("failure in accept trip request with error", throwable);
            }
        });
    }

    public void rejectTrip(String params) {
        RequestBody requestBody = RequestBody.create(params, JSON_HEADER);
        // Same pattern as acceptTrip: only the isSuccessful() branch reaches the listener. Unlike
        // acceptTrip, params are not logged.
        client.rejectTrip(requestBody, connectionConfig.apiRejectTripPath).enqueue(new Callback<Trip>() {
            @Override
            public void onResponse(Call<Trip> call, Response<Trip> response) {
                if (response.isSuccessful()) {
                    // As in acceptTrip, the response body is not read.
                    listener.onTripRejected();
                } else {
                    BubbleLogger.logDebug("error in rejectTrip trip request: status: " + response.code() + ", message: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Trip> call, Throwable throwable) {
                BubbleLogger.logError("failure in reject trip request with error", throwable);
            }
        });
    }

    public void searchTrip(String params) {
        RequestBody requestBody = RequestBody.create(params, JSON_HEADER);
        // Every outcome ends in exactly one callback: onTripFound, or onTripNotFound for a null
        // body, false status, empty data, an unsuccessful response or a failure.
        client.searchTrip(requestBody, connectionConfig.apiGetTripPath).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse == null) {
                        listener.onTripNotFound();
                        return;
                    }

                    // A false status, a null list or an empty list all count as no trip; e.g.
                    // {"status":true,"data":[]} gives onTripNotFound.
                    if (!apiResponse.status || apiResponse.data == null || apiResponse.data.isEmpty()) {
                        listener.onTripNotFound();
                        return;
                    }

                    // Only the first trip is used when data holds several.
                    Trip trip = apiResponse.data.get(0);
                    // Null string settings default to "0", while the enable flags and
                    // configGenerals are copied as they are. Each assignment overwrites whatever
                    // the response held in that field.
                    trip.isLiquid = connectionConfig.configIsLiquid != null ? connectionConfig.configIsLiquid : "0";
                    trip.isBoxPrice = connectionConfig.configIsBoxPrice != null ? connectionConfig.configIsBoxPrice : "0";
                    trip.enablePrice = connectionConfig.enablePrice;
                    trip.enablePayment = connectionConfig.enablePayment;
                    trip.enableOrigin = connectionConfig.enableOrigin;
                    trip.enableDestination = connectionConfig.enableDestination;
                    trip.enableEstimativeDriverClient = connectionConfig.enableEstimativeDriverClient;
                    trip.enableDistanceDriverClient = connectionConfig.enableDistanceDriverClient;
                    trip.enableQuanityClientTrip = connectionConfig.enableQuanityClientTrip;
                    trip.configGenerals = connectionConfig.configGenerals;

                    listener.onTripFound(trip);
                } else {
                    // A non-2xx status, e.g. 404 or 500, is logged and then treated the same as an
                    // empty result.
                    BubbleLogger.logDebug("error in searchTrip request: status: " + response.code() + ", message: " + response.message());
                    listener.onTripNotFound();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                BubbleLogger.logError("search trip failure", throwable);
                // Transport failures and body-conversion errors from Gson end here and are also
                // reported as not found.
                listener.onTripNotFound();
            }
        });
    }

    public void sendMessageBot(String params) {
        RequestBody requestBody = RequestBody.create(params, JSON_HEADER);
        // Unlike the other calls, the path is a fixed relative string resolved against apiBaseUrl,
        // and no listener call follows either outcome.
        client.sendMessageBot(requestBody, "ChatBotTrip/SendMessage").enqueue(new Callback<Trip>() {
            @Override
            public void onResponse(Call<Trip> call, Response<Trip> response) {
                if (response.isSuccessful()) {
                    // A successful reply is ignored; only errors are logged.
                    return;
                } else {
                    BubbleLogger.logDebug("error in send message automatic request: status: " + response.code() + ", message: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Trip> call, Throwable throwable) {
                BubbleLogger.logError("failure in send message automatic request with error", throwable);
            }
        });
    }
}
