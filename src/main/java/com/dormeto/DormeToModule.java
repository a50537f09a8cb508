/*
 * Exposes native controls to JavaScript: showing and hiding the floating bubble service, starting
 * and stopping the location service, connecting the socket, opening the app, and relaying location
 * broadcasts as onListenerLocation events. Permission requests run as a chain held together by one
 * stored promise. requestPermission saves it and asks for location if that is missing, then for
 * overlay, and each step either moves on or resolves the promise through onResultPermission.
 * Overlay results return as an activity result with request code 8888, caught by the listener
 * registered in the constructor. The location receiver is kept in a single field and is dropped
 * when the module is invalidated.
 */
package com.dormeto;

import com.facebook.react.module.annotations.ReactModule;

import com.google.gson.Gson;

import com.facebook.react.modules.core.PermissionListener;

import sockets.SocketManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import bubble2.PermissionHelper;

import com.dormeto.model.Config;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

@ReactModule(name = DormeToModule.NAME)
public class DormeToModule extends ReactContextBaseJavaModule implements PermissionListener {
    public static final String NAME = "DormeTo";
    private static final String TAG = "DormeToModule";
    /**
     * Reacts only to the overlay request code 8888. It answers with
     * PermissionHelper.hasAllPermissions rather than the overlay result alone, so the promise
     * resolves true only when that combined check passes.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            if (requestCode == 8888) {
                onResultPermission(PermissionHelper.hasAllPermissions(reactContext));
            }
        }
    };
    private BroadcastReceiver mLocationReceiver;
    private final ReactApplicationContext reactContext;
    /**
     * Holds the promise of the latest requestPermission call. A new call overwrites it, and it is
     * not cleared after resolving.
     */
    private Promise resultPermission;

    public DormeToModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering here means overlay results reach this module for as long as the context
        // keeps the listener.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    private void openApp() {
        try {
            String packageName = reactContext.getPackageName();
            Intent intent = reactContext.getPackageManager().getLaunchIntentForPackage(packageName);
            // The launch intent is null when the package has no launcher activity, and then
            // nothing happens.
            if (intent != null) {
                // Traz o app para frente, se já aberto, limpando a pilha e iniciando nova task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                reactContext.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao abrir o app", e);
        }
    }
    private void sendEvent(String eventName, WritableMap params) {
        // With no running JS instance the event is only logged, so broadcasts that arrive before
        // the bridge is up or after it is torn down are lost, not queued.
        if (reactContext != null && reactContext.hasActiveReactInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            Log.d(TAG, "ReactContext não está ativo. Evento não enviado: " + eventName);
        }
    }

    @ReactMethod
    public void addLocationListener() {
        // Unregistering any previous receiver first means repeated calls leave only one receiver.
        // An IllegalArgumentException means it was already unregistered.
        if (mLocationReceiver != null) {
            try {
                reactContext.unregisterReceiver(mLocationReceiver);
            } catch (IllegalArgumentException ignored) {}
            mLocationReceiver = null;
        }

        mLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Missing extras default to 0, so a broadcast without coordinates is reported
                    // as latitude 0, longitude 0.
                    double lat = intent.getDoubleExtra("latitude", 0);
                    double lng = intent.getDoubleExtra("longitude", 0);

                    WritableMap params = Arguments.createMap();
                    params.putDouble("latitude", lat);
                    params.putDouble("longitude", lng);

                    sendEvent("onListenerLocation", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter("location_update");

        // From Android 13 the receiver is registered as not exported, so only broadcasts from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            reactContext.registerReceiver(mLocationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Android 12 ou inferior
            reactContext.registerReceiver(mLocationReceiver, filter);
        }
    }


    @ReactMethod
    public void checkPermission(Promise promise) {
        try {
            // Answers at once without prompting the user; requestPermission is the call that
            // prompts.
            promise.resolve(PermissionHelper.hasAllPermissions(reactContext));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void connectSocket(String serverUri) {
        Log.d(TAG, "Conectando socket: " + serverUri);
        SocketManager.connect(serverUri);
    }

    @ReactMethod
    public void disconnectSocket() {
        Log.d(TAG, "Desconectando socket");
        SocketManager.disconnect();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void hideFloatingBubble(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, BubbleService.class);
            intent.setAction("1");
            // Action "1" makes BubbleService stop itself. The promise resolves as soon as the
            // command is sent, not when the service has stopped.
            reactContext.startService(intent);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean has = PermissionHelper.hasLocationPermission(reactContext);
        if (has) {
            requestOverlayPermission();
        } else {
            onResultPermission(false);
        }
        return has;
    }

    /**
     * Does nothing if no requestPermission call has stored a promise.
     */
    public void onResultPermission(boolean granted) {
        Promise promise = resultPermission;
        if (promise != null) {
            promise.resolve(granted);
        }
    }
    /**
     * Called by the bridge when the module is destroyed or reloaded: the receiver goes with it.
     */
    @Override
    public void invalidate() {
        removeLocationListener();
    }

    @ReactMethod
    public void removeLocationListener() {
        try {
            // Does nothing when no receiver is registered.
            if (mLocationReceiver != null) {
                reactContext.unregisterReceiver(mLocationReceiver);
                mLocationReceiver = null;
            }
        } catch (IllegalArgumentException ignored) {}
    }
    /**
     * Second step of the chain. It resolves true at once if overlay is already allowed; otherwise
     * it opens the request with code 8888, whose outcome arrives in the activity listener. Any
     * exception resolves false.
     */
    public void requestOverlayPermission() {
        try {
            if (PermissionHelper.hasOverlayPermission(reactContext)) {
                onResultPermission(true);
            } else {
                PermissionHelper.requestOverlayPermission(reactContext, 8888);
            }
        } catch (Exception e) {
            onResultPermission(false);
        }
    }

    @ReactMethod
    public void requestPermission(Promise promise) {
        try {
            // The promise is stored before any prompt so that the later asynchronous callbacks can
            // find and resolve it.
            this.resultPermission = promise;
            if (PermissionHelper.hasLocationPermission(reactContext)) {
                requestOverlayPermission();
            } else {
                PermissionHelper.requestLocationPermission(reactContext, this);
            }
        } catch (Exception e) {
            onResultPermission(false);
        }
    }

    @ReactMethod
    public void showFloatingBubble(String params, Promise promise) {

        try {
            Context context = getReactApplicationContext();
            // The JSON string becomes a Config that travels as a Serializable extra and is read
            // back in BubbleService.readIntentExtras.
            Config bubbleConfig = new Gson().fromJson(params, Config.class);

            Intent intent = new Intent(context, BubbleService.class);
            intent.setAction("0");
            intent.putExtra("config", bubbleConfig);

            // On Android 8 and later the service must be started as a foreground service; action
            // "0" makes BubbleService call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent);
            } else {
                reactContext.startService(intent);
            }

            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e.getMessage(), e);
        }
    }
    @ReactMethod
    public void startLocationService(
            String eventName,
            String data,
            Double interval,
            Double fastestInterval,
            Double meters,
            Boolean useHaversine
    ) {
        Log.d(TAG, "Solicitando início do serviço de localização...");
        try {
            // Only meters gets a default. interval and fastestInterval are unboxed directly, so a
            // null from JS throws a NullPointerException, which is logged and rethrown; a value of
            // 1000.0 becomes the long 1000.
            if (meters == null) meters = 50.0; // padrão 50 metros

            Intent intent = new Intent(getReactApplicationContext(), LocationService.class);
            intent.setAction("startLocationService");
            intent.putExtra("eventName", eventName);
            intent.putExtra("data", data);
            intent.putExtra("interval", interval.longValue());
            intent.putExtra("fastestInterval", fastestInterval.longValue());
            intent.putExtra("meters", meters.doubleValue());
            intent.putExtra("useHaversine", useHaversine);

            // 🔥 ESSENCIAL PARA ANDROID 8+
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent);
            } else {
                reactContext.startService(intent);
            }

            Log.d(TAG, "Comando de início do serviço de localização enviado com sucesso.");

        } catch (Exception e) {
            Log.e(TAG, "Erro ao solicitar o início do serviço de localização.", e);
            // Rethrowing after logging lets the failure reach the bridge instead of being
            // swallowed.
            throw e;
        }
    }


    @ReactMethod
    public void stopLocationService() {
        Log.d(TAG, "Solicitando parada do serviço de localização...");
        try {
            Intent intent = new Intent(getReactApplicationContext(), LocationService.class);
            // The stop request is sent through startService as an ordinary command that carries
            // the action stopLocationService.
            intent.setAction("stopLocationService");
            reactContext.startService(intent);
            Log.d(TAG, "Comando de parada do serviço de localização enviado com sucesso.");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao solicitar a parada do serviço de localização.", e);
            throw e;
        }
    }
}
