import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.dormeto.BubbleService;
import com.dormeto.DormeToModule;
import com.dormeto.MainActivity;
import com.dormeto.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: plays React Native's part under Robolectric. It starts the backend stand-in
 * with the config's token and REST port, makes the React context with MainActivity current, takes
 * the modules from MainApplication's host, calls them as JavaScript does, starts the service
 * Android would start, then drives one trip through it.
 * Settings: -Dconfig=FILE (default example/config.json), -Dtrips=FILE (default example/trips.json).
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {

        @Test
        public void run() throws Exception {
            String config = Files.readString(Paths.get(System.getProperty("config", "example/config.json")));
            JsonObject connection = JsonParser.parseString(config).getAsJsonObject().getAsJsonObject("connection");
            String token = connection.get("apiTokenAuthorization").getAsString();
            Backend backend = new Backend(token, Paths.get("example/files").toAbsolutePath());
            backend.start(URI.create(connection.get("apiBaseUrl").getAsString()).getPort(), 18081);
            try {
                drive(backend, config);
            } finally {
                backend.stop();
            }
        }

        private void drive(Backend backend, String config) throws Exception {
            // Frames are not drawn here: the popup's endless animations would keep the looper busy.
            ShadowChoreographer.setPaused(true);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowSettings.setCanDrawOverlays(true);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ReactApplicationContext reactContext = new ReactApplicationContext(app);
            reactContext.onHostResume(activity);
            reactContext.setDeviceEventEmitter((name, data) -> System.out.println("JS event " + name + " " + data));

            // React Native takes the app's packages from the Application's host.
            ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
            List<Object> modules = host.createNativeModules(reactContext);
            DormeToModule module = (DormeToModule) modules.get(0);
            System.out.println("modules: " + module.getName() + ", " + ((com.dormeto.SocketModule) modules.get(1)).getName());
            for (Object manager : host.createViewManagers(reactContext)) {
                System.out.println("view manager: " + manager.getClass().getSimpleName());
            }

            module.checkPermission(promise("checkPermission"));
            module.connectSocket("http://127.0.0.1:" + backend.socketPort());
            waitFor(() -> sockets.SocketManager.getSocket().connected());

            module.showFloatingBubble(config, promise("showFloatingBubble"));
            Intent started = shadowOf(app).getNextStartedService();
            System.out.println("service started: " + started.getComponent().getClassName() + " action " + started.getAction());
            ServiceController<BubbleService> service = Robolectric.buildService(BubbleService.class, started).create().startCommand(0, 1);
            System.out.println("foreground notification: " + (shadowOf(service.get()).getLastForegroundNotification() != null));

            ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(android.view.WindowManager.class));
            for (View view : windows.getViews()) {
                System.out.println("window: " + windowName(view) + " visible=" + (view.getVisibility() == View.VISIBLE));
            }

            // The device's GPS fix, which the service's LocationTracker hands to the search request.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-23.5505);
            fix.setLongitude(-46.6333);
            shadowOf(service.get().getSystemService(LocationManager.class)).simulateLocation(fix);
            waitFor(() -> service.get().latitude == fix.getLatitude());
            System.out.println("GPS fix: " + fix.getLatitude() + ", " + fix.getLongitude());

            waitFor(() -> backend.log().stream().anyMatch(line -> line.startsWith("socket join-room")));
            Path trips = Paths.get(System.getProperty("trips", "example/trips.json"));
            for (JsonObject trip : Backend.readTrips(trips)) {
                backend.addTrip(trip);
            }
            View popup = windows.getViews().stream().filter(v -> "popup".equals(windowName(v))).findFirst().get();
            waitFor(() -> popup.getVisibility() == View.VISIBLE);
            for (int id : new int[]{R.id.descriptionText, R.id.userNameText, R.id.ratingText, R.id.priceText, R.id.multiplierText,
                    R.id.bonusText, R.id.kmMoneyText, R.id.hourMoneyText, R.id.waypointsText, R.id.originText, R.id.destinationText}) {
                System.out.println("popup " + app.getResources().getResourceEntryName(id) + ": " + ((TextView) popup.findViewById(id)).getText());
            }

            popup.findViewById(R.id.acceptButton).performClick();
            waitFor(() -> popup.getVisibility() == View.GONE);
            System.out.println("app opened: " + shadowOf(app).getNextStartedActivity());
            waitFor(() -> !backend.messages().isEmpty());
            System.out.println("chat-bot message: " + backend.messages());

            module.hideFloatingBubble(promise("hideFloatingBubble"));
            service.destroy();
            System.out.println("windows left: " + windows.getViews().size());
            module.disconnectSocket();
        }

        private static String windowName(View view) {
            if (view.findViewById(R.id.ic_bubble) != null) return "bubble";
            if (view.findViewById(R.id.acceptButton) != null) return "popup";
            if (view instanceof android.widget.ImageView) return "trash";
            return "activity " + view.getClass().getSimpleName();
        }

        private static Promise promise(String name) {
            return new Promise() {
                @Override
                public void resolve(Object value) {
                    System.out.println(name + " resolved: " + value);
                }

                @Override
                public void reject(Throwable throwable) {
                    System.out.println(name + " rejected: " + throwable);
                }

                @Override
                public void reject(String code, Throwable throwable) {
                    System.out.println(name + " rejected: " + code);
                }
            };
        }

        /**
         * Runs the main looper until the condition holds (15 s at most).
         */
        private static void waitFor(BooleanSupplier condition) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                Thread.sleep(20);
            }
        }
    }
}
