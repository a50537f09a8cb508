/* Stand-in for React Native (not served for the JVM; its bridge is native code): only what this project calls. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, Throwable throwable);
}
