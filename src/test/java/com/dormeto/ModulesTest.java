/*
 * Calls the two native modules' methods as JavaScript would and checks their effects. The effects
 * checked are permission results, the screens started for the overlay setting, intents that open
 * the app, broadcast location updates, the location service's request and filtering, and socket
 * emits. Permissions and settings are set through Robolectric shadows, and services are built by
 * hand from the intents the modules start. Socket tests connect to the backend's socket port and
 * read what arrived from the backend's log.
 */
package com.dormeto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

import sockets.SocketManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2 and 4 to 9: the modules' methods as JavaScript calls them.
 */
public class ModulesTest extends AppHarness {

    /**
     * Returns only the resolved value. Any rejection is ignored.
     */
    private Object check() {
        Answer answer = new Answer();
        module.checkPermission(answer);
        return answer.value;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void checkPermissionNeedsLocationAndOverlay() {
        // Neither permission gives false, and location alone still gives false. Only location plus
        // the overlay permission gives true.
        assertEquals(false, check());
        grantLocation();
        assertEquals(false, check());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, check());
    }

    @Test
    public void refusedLocationResolvesFalse() {
        Answer answer = new Answer();
        module.requestPermission(answer);

        // The first thing requested is fine location. Denying it resolves false.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, answer.value);
    }

    @Test
    public void overlayScreenOpensFor8888AndItsResultResolves() {
        grantLocation();
        Answer answer = new Answer();
        module.requestPermission(answer);

        // With location already granted, the overlay settings screen for this package opens with
        // request code 8888. The promise stays pending until that screen returns.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8888, opened.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals("package:com.dormeto", opened.intent.getDataString());
        assertNull(answer.value);

        ShadowSettings.setCanDrawOverlays(true);
        // The result is read from whether overlays may now be drawn, and resolves true.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(true, answer.value);

        Answer again = new Answer();
        // Once both permissions are held, a new request resolves true as the call returns.
        module.requestPermission(again);
        assertEquals(true, again.value);
    }

    @Test
    public void onXiaomiTheMiuiEditorComesFirstAndTheStandardScreenWhenItCantStart() {
        grantLocation();
        // With the manufacturer set to Xiaomi, the MIUI security center's editor is started and
        // given the package name.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        module.requestPermission(new Answer());
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.miui.securitycenter", editor.getComponent().getPackageName());
        assertEquals("com.dormeto", editor.getStringExtra("extra_pkgname"));

        // Robolectric now refuses to start activities that nothing resolves, and only the standard
        // overlay settings intent is registered. So the request ends on the standard screen with
        // code 8888.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "POCO");
        shadowOf(app).checkActivities(true);
        android.content.pm.ResolveInfo settings = new android.content.pm.ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "OverlaySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                android.net.Uri.parse("package:com.dormeto")), settings);
        module.requestPermission(new Answer());
        ShadowActivity.IntentForResult fallback = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, fallback.intent.getAction());
        assertEquals(8888, fallback.requestCode);
    }

    @Test
    public void openAppBringsTheLauncherForward() throws Exception {
        Method openApp = DormeToModule.class.getDeclaredMethod("openApp");
        openApp.setAccessible(true); // as React Native's bridge calls a @ReactMethod
        openApp.invoke(module);

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // Only the three flags are checked, through the mask. Other flags may be set as well.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, launched.getFlags() & flags);
    }

    @Test
    public void locationBroadcastsReachJavaScriptOnceEachUntilRemoved() {
        // Adding the listener twice still yields one event per broadcast. The extras arrive in
        // JavaScript as a map.
        module.addLocationListener();
        module.addLocationListener();
        app.sendBroadcast(new Intent("location_update").setPackage("com.dormeto")
                .putExtra("latitude", 1.5).putExtra("longitude", 2.5));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("onListenerLocation {latitude=1.5, longitude=2.5}"), jsEvents);

        // After removal, a further broadcast gives no new event.
        module.removeLocationListener();
        app.sendBroadcast(new Intent("location_update").setPackage("com.dormeto"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, jsEvents.size());
    }

    /**
     * A fix past the fastest interval since the last one.
     */
    private static void fix(LocationManager locations, double latitude, double longitude) {
        // Advancing 2100 ms passes the 2000 ms minimum update interval requested in the test
        // below, so each fix is delivered. The fix is stamped with the advanced clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
    }

    @Test
    public void locationServiceBroadcastsAndEmitsFixesPastItsHaversineDistance() throws Exception {
        grantLocation();
        connectSocket();
        // The interval 4000.7 ms is requested as 4000. The platform's minimum distance is 0
        // because, with haversine on, the 30 m filter is applied after fixes arrive.
        module.startLocationService("driver-location", "{\"driverId\":\"loc-d\"}", 4000.7, 2000.0, 30.0, true);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        LocationManager locations = service.get().getSystemService(LocationManager.class);
        android.location.LocationRequest request = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(4000, request.getIntervalMillis());
        assertEquals(2000, request.getMinUpdateIntervalMillis());
        assertEquals(0f, request.getMinUpdateDistanceMeters(), 0f);

        // The second fix is about 11 m from the first, under 30 m, so it is dropped. The third is
        // about 111 m on and is kept: two broadcasts in all.
        fix(locations, -23.5, -46.6);
        fix(locations, -23.5001, -46.6); // 11 m on
        fix(locations, -23.501, -46.6); // 111 m on
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> "location_update".equals(i.getAction())).count() >= 2);
        // Settling shows no late third broadcast. The kept one carries -23.501 and is sent only to
        // the app's package.
        settle();
        List<Intent> updates = shadowOf(app).getBroadcastIntents();
        updates.removeIf(i -> !"location_update".equals(i.getAction()));
        assertEquals(2, updates.size());
        assertEquals(-23.501, updates.get(1).getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("com.dormeto", updates.get(1).getPackage());
        // Each kept fix is also emitted on the socket with the given payload, so two emits reach
        // the backend.
        waitFor(() -> backend.log().stream().filter(line -> line.startsWith("socket driver-location {driverId=loc-d")).count() == 2);

        module.stopLocationService();
        // Stopping arrives as a second start command, after which the service stops itself.
        // Destroying it removes its location request.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutHaversineThePlatformFiltersAndANullIntervalIsRethrown() {
        // Location is granted only after the first start, and the second start command registers
        // the request. With no distance and haversine off, the platform filters at 50 m.
        module.startLocationService("e", null, 1000.0, 500.0, null, false);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LocationManager locations = service.get().getSystemService(LocationManager.class);
        grantLocation();
        service.startCommand(0, 2);
        assertEquals(50f, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);

        // A null interval makes the call itself throw NullPointerException.
        assertThrows(NullPointerException.class, () -> module.startLocationService("e", "{}", null, 1.0, 10.0, false));
    }

    @Test
    public void socketModuleEmitsJsonObjectsOnlyWhileConnected() throws Exception {
        // An emit made before any connection never reaches the backend.
        socketModule.emit("driver-location", "{\"before\":1}");
        socketModule.connect("http://127.0.0.1:" + backend.socketPort());
        waitFor(() -> SocketManager.getSocket().connected());

        // The invalid payload does not keep the valid one after it from arriving as {lat=1}.
        socketModule.emit("driver-location", "not json");
        socketModule.emit("driver-location", "{\"lat\":1}");
        waitFor(() -> backend.log().contains("socket driver-location {lat=1}"));
        assertTrue(backend.log().stream().noneMatch(line -> line.contains("before")));

        // Both modules' disconnect methods drop the shared socket to null. DormeToModule's
        // connectSocket uses the same shared socket.
        socketModule.disconnect();
        assertNull(SocketManager.getSocket());
        module.connectSocket("http://127.0.0.1:" + backend.socketPort());
        waitFor(() -> SocketManager.getSocket().connected());
        module.disconnectSocket();
        assertNull(SocketManager.getSocket());
    }
}
