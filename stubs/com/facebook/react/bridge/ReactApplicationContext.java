/* Stand-in for React Native (not served for the JVM; its bridge is native code): only what this project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's context as the modules see it. In place of the JavaScript side, device events go to
 * the emitter that setDeviceEventEmitter gives (none until then: no active instance).
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;
    private DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter;

    public ReactApplicationContext(Context base) {
        super(base.getApplicationContext());
    }

    /**
     * The activity comes to the front: it becomes the current activity.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        if (activity instanceof ReactActivity) {
            ((ReactActivity) activity).setReactContext(this);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setDeviceEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        this.deviceEventEmitter = emitter;
    }

    public boolean hasActiveReactInstance() {
        return deviceEventEmitter != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) deviceEventEmitter;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Starts the intent from the current activity; false when there is none.
     */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        if (currentActivity == null) return false;
        currentActivity.startActivityForResult(intent, code, bundle);
        return true;
    }
}
