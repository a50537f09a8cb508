package com.airbnb.android.react.lottie;

import Ie.n_2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import te.u_2;

/**
 * Registers the Lottie view with React Native. It adds no native modules of its own.
 */
public final class LottieReactPackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        n_2.i(reactContext, "reactContext");
        return u_2.k();
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        n_2.i(reactContext, "reactContext");
        // A new LottieAnimationViewManager is built on every call.
        return u_2.e(new LottieAnimationViewManager());
    }
}
