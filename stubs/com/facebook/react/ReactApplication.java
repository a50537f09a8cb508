/* Stand-in for React Native (not served for the JVM; its bridge is native code): only what this project calls. */
package com.facebook.react;

/**
 * The app's Application: React Native asks it for the host that lists the app's packages.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
