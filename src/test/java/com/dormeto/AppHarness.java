/*
 * Base class that sets up the app as React Native would for each Robolectric test. One backend
 * instance per test class answers HTTP and socket.io on 127.0.0.1. Before each test, MainActivity
 * is built and resumed into a fresh React context, and the two native modules are taken from
 * MainApplication's host. Events the modules send to JavaScript are kept as strings in jsEvents.
 * The helpers start the bubble service from the intent the module sends, find overlay windows by a
 * view id inside them, count logged backend requests, and step the main looper alongside real time
 * until a condition holds.
 */
package com.dormeto;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import backend.Backend;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sockets.SocketManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as React Native joins it: the React context over the app with MainActivity current, the
 * modules from the packages of MainApplication's host, JavaScript's events recorded, and the
 * backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Static, so every test in a class shares it and its log. Tests keep their entries apart
     * through distinct driver ids.
     */
    protected static Backend backend;
    protected Application app;
    protected MainActivity activity;
    protected ReactApplicationContext reactContext;
    protected ReactNativeHost host;
    protected DormeToModule module;
    protected SocketModule socketModule;
    protected final List<String> jsEvents = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        // The token must match apiTokenAuthorization in config(). Tests read the ports back with
        // httpPort and socketPort rather than fixing them.
        backend = new Backend("test-token", Paths.get("example/files").toAbsolutePath());
        backend.start(0, 0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The activity is set up before the context resumes with it, so the modules see
        // MainActivity as the current activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(activity);
        // Each event is kept as "name data". Tests compare these strings exactly, so the format of
        // the data matters.
        reactContext.setDeviceEventEmitter((name, data) -> jsEvents.add(name + " " + data));
        host = ((ReactApplication) app).getReactNativeHost();
        // The casts assume DormeToModule comes first and SocketModule second in the host's module
        // list.
        List<?> modules = host.createNativeModules(reactContext);
        module = (DormeToModule) modules.get(0);
        socketModule = (SocketModule) modules.get(1);
    }

    @After
    public void closeSocket() {
        // The socket is a static in SocketManager and would outlive the test, so it is closed
        // after each one.
        SocketManager.disconnect();
    }

    /**
     * The config JSON JavaScript would pass, pointing at the backend stand-in, with extra fields.
     */
    protected String config(String driverId, String more) {
        // The extra fields go right after userId, so a non-empty more must end with a comma.
        // Sockets are enabled unless a test edits the string.
        return "{\"driverId\":\"" + driverId + "\",\"userId\":\"u-" + driverId + "\"," + more
                + "\"connection\":{\"apiBaseUrl\":\"http://127.0.0.1:" + backend.httpPort() + "/\","
                + "\"apiTokenAuthorization\":\"test-token\",\"enableSocket\":true,\"configIsBoxPrice\":\"1\"}}";
    }

    /**
     * showFloatingBubble, then the service start that Android would make from its intent.
     */
    protected ServiceController<BubbleService> showBubble(String json) {
        // Robolectric only records the service start, so the service is built from that recorded
        // intent and sent one start command with start id 1. The promise's answer is ignored.
        Answer answer = new Answer();
        module.showFloatingBubble(json, answer);
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BubbleService.class, started).create().startCommand(0, 1);
    }

    protected void connectSocket() throws InterruptedException {
        module.connectSocket("http://127.0.0.1:" + backend.socketPort());
        // socket.io connects on its own threads, so the looper is stepped until the shared socket
        // reports connected.
        waitFor(() -> SocketManager.getSocket().connected());
    }

    protected static JsonObject trip(String reference, String driverId) {
        return JsonParser.parseString("{\"tripReference\":\"" + reference + "\",\"callingDriver\":\"" + driverId + "\","
                + "\"status\":\"pending\",\"userId\":7,\"nameCustomer\":\"Ana Maria Souza\",\"customerImage\":\"photo.png\","
                + "\"startAddress\":\"Rua A\",\"endAddress\":\"Rua B\",\"price\":30.0,\"distance\":7.5,\"estimatedTripTime\":20,"
                + "\"estimative\":{\"duration\":{\"text\":\"10 mins\",\"value\":600},\"distance\":{\"text\":\"2.5 km\",\"value\":2500}},"
                + "\"timeLimitToAccept\":\"20\"}").getAsJsonObject();
    }

    protected List<View> windows() {
        // The list includes MainActivity's own window as well as the overlays.
        return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
    }

    protected View window(int idInside) {
        // Returns the first window whose view tree holds the id, or null when no window does.
        for (View view : windows()) {
            if (view.findViewById(idInside) != null) return view;
        }
        return null;
    }

    protected long requests(String path) {
        // Counts POST lines that start with the given text. Callers append "userid=..." to count
        // one driver's requests only.
        return backend.log().stream().filter(line -> line.startsWith("POST " + path)).count();
    }

    /**
     * Runs the main looper, the clock going on, until the condition holds (15 s at most).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper's clock by 20 ms and sleeps 20 ms of real time. Both clocks
        // advance together, and work from background threads can reach the main looper.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper for a while, for what must not happen.
     */
    public static void settle() throws InterruptedException {
        // 25 rounds of 20 ms, about half a second on both clocks, after which an absent effect is
        // taken as not happening.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Records what a module settles with. value stays null until resolve, which tests use to see a
     * request still pending.
     */
    protected static class Answer implements Promise {
        public Object value;
        public Throwable error;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(Throwable throwable) {
            this.error = throwable;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            this.error = throwable;
        }
    }
}
