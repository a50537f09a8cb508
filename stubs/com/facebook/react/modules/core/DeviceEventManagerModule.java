/* Stand-in for React Native (not served for the JVM; its bridge is native code): only what this project calls. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /**
     * What JavaScript receives as device events.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
