package com.dormeto.api;

import tg.E_2;
import tg.w_2;

/**
 * Interceptor that adds the "token" and "userid" headers to every request.
 */
public class AuthInterceptor implements w_2 {

    private String authToken;
    private String userId;

    public AuthInterceptor(String authToken, String userId) {
        this.authToken = authToken;
        this.userId = userId;
    }

    /**
     * Both headers carry the values fixed at construction. A different token or user needs a new
     * interceptor and a new client.
     */
    @Override
    public E_2 intercept(w_2.a_2 chain) {
        return chain.a(chain.h()
                .k()
                .e("token", this.authToken)
                .e("userid", this.userId)
                .b());
    }
}
