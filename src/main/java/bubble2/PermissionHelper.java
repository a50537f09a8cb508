/*
 * Checks and requests the two permissions the bubble relies on: fine location and drawing over
 * other apps. Location is requested through the current React activity with a fixed request code,
 * and the given module receives the result as listener. The overlay request does nothing once both
 * permissions are granted. On a device whose manufacturer or brand matches a keyword, it first
 * tries a vendor permission editor, and it opens the standard overlay settings screen for this
 * package if that editor cannot be started.
 */
package bubble2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dormeto.DormeToModule;
import com.facebook.react.bridge.ReactApplicationContext;

import com.facebook.react.modules.core.PermissionAwareActivity;

public abstract class PermissionHelper {
    /**
     * Lower-case substrings that isOemDevice looks for in Build.MANUFACTURER and Build.BRAND.
     */
    private static final String[] oemKeywords = {"xiaomi", "redmi", "poco"};

    public static boolean hasLocationPermission(ReactApplicationContext reactContext) {
        return reactContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasOverlayPermission(ReactApplicationContext reactContext) {

        // Settings.canDrawOverlays exists from API level 23.
        return Settings.canDrawOverlays(reactContext);

    }

    public static boolean hasAllPermissions(ReactApplicationContext reactContext) {
        boolean hasLocation = hasLocationPermission(reactContext);
        boolean hasOverlay = hasOverlayPermission(reactContext);

        return (hasLocation && hasOverlay);
    }

    /**
     * A null manufacturer or brand becomes an empty string, which contains no keyword, so it never
     * causes a match.
     */
    private static boolean isOemDevice() {
        String manufacturer = Build.MANUFACTURER != null
                ? Build.MANUFACTURER.toLowerCase() : "";
        String brand = Build.BRAND != null
                ? Build.BRAND.toLowerCase() : "";

        for (String keyword : oemKeywords) {
            if (manufacturer.contains(keyword) || brand.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    public static void requestLocationPermission(ReactApplicationContext reactContext, DormeToModule moduleListener) {
        // A null activity passes the cast and the request is skipped; an activity that is not a
        // PermissionAwareActivity makes the cast throw ClassCastException.
        PermissionAwareActivity permissionAwareActivity = (PermissionAwareActivity) reactContext.getCurrentActivity();

        if (!hasLocationPermission(reactContext) && permissionAwareActivity != null) {
            BubbleLogger.logDebug("Requesting location permission");
            permissionAwareActivity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    8889,
                    moduleListener);
        }

    }

    public static void requestOverlayPermission(ReactApplicationContext reactContext, int requestId) {
        // The early return needs both permissions, so a device with overlay access but no location
        // permission still gets a settings screen.
        if (hasAllPermissions(reactContext)) {
            return;
        }

        // openOemPermissionEditor returns false when the vendor activity is missing or refuses the
        // start, and control falls through to the standard screen.
        if (isOemDevice() && openOemPermissionEditor(reactContext, requestId)) {
            return;
        }


        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactContext.getPackageName()));
        reactContext.startActivityForResult(intent, requestId, null);


    }

    private static boolean openOemPermissionEditor(ReactApplicationContext reactContext, int requestId) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");

            intent.putExtra("extra_pkgname", reactContext.getPackageName());

            reactContext.startActivityForResult(intent, requestId, null);

            return true;

        } catch (ActivityNotFoundException | SecurityException ex) {
            // ActivityNotFoundException and SecurityException are turned into false, so the caller
            // can use the standard screen instead.
            return false;
        }
    }
}
