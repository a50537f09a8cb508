/* Stand-in for React Native (not served for the JVM; its bridge is native code): only what this project calls. */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's packages, which the app gives by overriding getPackages(). In place of React
 * Native's instance manager, it makes the native modules and view managers of every package.
 */
public abstract class ReactNativeHost {

    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();

    public List<Object> createNativeModules(ReactApplicationContext reactContext) {
        List<Object> modules = new ArrayList<>();
        for (ReactPackage reactPackage : getPackages()) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        return modules;
    }

    public List<Object> createViewManagers(ReactApplicationContext reactContext) {
        List<Object> managers = new ArrayList<>();
        for (ReactPackage reactPackage : getPackages()) {
            managers.addAll(reactPackage.createViewManagers(reactContext));
        }
        return managers;
    }
}
