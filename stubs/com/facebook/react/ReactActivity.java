/* Stand-in for React Native (not served for the JVM; its bridge is native code): only what this project calls. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

/**
 * Hands permission results to the listener that asked, and activity results to the React
 * context's ActivityEventListeners.
 */
public class ReactActivity extends Activity implements PermissionAwareActivity {
    private PermissionListener permissionListener;
    private ReactApplicationContext reactContext;

    public void setReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener != null
                && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (reactContext != null) {
            reactContext.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
