/*
 * An OkHttp interceptor that rebuilds each outgoing request with two header values fixed when it
 * is constructed.
 */
package com.dormeto.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor that adds the "token" and "userid" headers to every request.
 */
public class AuthInterceptor implements Interceptor {

    private String authToken;
    private String userId;

    public AuthInterceptor(String authToken, String userId) {
        this.authToken = authToken;
        this.userId = userId;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // addHeader appends rather than replaces, so a request already carrying token or userid
        // ends up with both values.
        return chain.proceed(chain.request()
                .newBuilder()
                .addHeader("token", this.authToken)
                .addHeader("userid", this.userId)
                .build());
    }
}
