/*
 * Runs a floating overlay as a started Android service, made of a bubble, a trash target and a
 * popup. When it is started with a non-null intent that shouldStart accepts and no bubble is
 * showing yet, it adds each view to the window manager as an overlay window. It then builds a
 * popup controller, a position animator and a touch listener around these windows, and starts the
 * network and location clients. Every collaborator receives its own listener from
 * createEventListener, and all of these listeners share the service's searching, inBackground,
 * latitude and longitude fields. onDestroy removes the windows, stops the clients and unregisters
 * the activity lifecycle callbacks.
 */
package bubble;

import com.dormeto.R;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bubble.BubblePopup;

import bubble2.BubbleLogger;
import bubble2.RoundedImageLoader;

import com.dormeto.api.FirestoreClient;
import com.dormeto.api.RestClient;
import com.dormeto.api.SocketClient;
import com.dormeto.model.ApiRequest;
import com.dormeto.model.Config;
import com.dormeto.model.Trip;
import com.facebook.react.bridge.UiThreadUtil;

import events.BubbleEventListener;

import location.LocationTracker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BubbleService extends Service {

    /**
     * Popup controller built in createBubbleController from the three views and their params. It
     * stays null until that step, and the event and lifecycle callbacks show or hide the popup
     * through it.
     */
    protected BubblePopup overlay;
    protected WindowManager windowManager;

    protected View bubbleView;
    protected View trashView;
    protected View popupView;

    protected WindowManager.LayoutParams bubbleParams;
    protected WindowManager.LayoutParams trashParams;
    protected WindowManager.LayoutParams popupParams;

    protected LocationTracker locationTracker;

    protected LayoutInflater inflater;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    protected FirestoreClient firestoreClient;
    private PositionAnimator animator;
    private Config config;

    private BubbleTouchListener touchListener;

    /**
     * Last coordinates reported through onLocationChanged, sent with every searchTrip request.
     * Both stay 0.0 until the first location arrives.
     */
    public double latitude, longitude;

    /**
     * Filled by initWindowManager from the default display. Used to keep the bubble on screen, to
     * centre the trash and to set the popup width.
     */
    protected Point screenSize = new Point();
    private SocketClient socketClient;
    private RestClient restClient;
    /**
     * Set when a searchTrip request is sent. Cleared by onTripFound, onSearchEnded or
     * onRouteChanged. While it is true, onTripAvailable starts no new search.
     */
    private boolean searching = false;
    /**
     * Kept current by the activity lifecycle callbacks. When the popup config sets
     * showOnlyInBackground, onTripAvailable ignores trips while this is false.
     */
    private boolean inBackground = false;

    /**
     * Must run before initViews, because inflateViews needs the inflater and the add*View methods
     * need screenSize.
     */
    private void initWindowManager() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        initInflater();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);
    }

    /**
     * Vibrates once for 500 ms. API 26 and later uses a VibrationEffect with default amplitude;
     * older versions use the plain duration call.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibe = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibe);
        } else {
            vibrator.vibrate(500);
        }
    }

    /**
     * Copies the current configuration and forces a font scale of 1 and the device's stable
     * density. Sizes in the overlay then ignore the user's font-size and display-size settings.
     */
    private static Context createUnscaledContext(Context baseContext) {
        android.content.res.Configuration config = new android.content.res.Configuration(baseContext.getResources().getConfiguration());
        config.fontScale = 1.0f;
        config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        return baseContext.createConfigurationContext(config);
    }

    /**
     * Restores bubble position
     */
    protected void restorePosition() {
        // Largest coordinates that keep the whole bubble on screen. The height also uses the width
        // because addBubbleView makes the bubble square. For example, a 1080x2340 screen with a
        // 165 px bubble gives maxX 915 and maxY 2175.
        final int maxX = screenSize.x - bubbleParams.width;
        final int maxY = screenSize.y - bubbleParams.width;

        // Hands the bounds to the config before its initialPositionX and initialPositionY are read
        // below.
        config.bubble.setInitialCoordinates(maxX, maxY);

        SharedPreferences prefs = getAppContext().getSharedPreferences("bubble_prefs", MODE_PRIVATE);
        if (prefs.contains("bubble_x") && prefs.contains("bubble_y")) {
            // A saved position is clamped into [0, max] on both axes, so a saved x of 1000 becomes
            // 915 and a saved x of -20 becomes 0 in the example above. The getInt fallbacks are
            // never used here, because both keys were checked first.
            this.bubbleParams.x = Math.max(0, Math.min(prefs.getInt("bubble_x", config.bubble.initialPositionX), maxX));
            this.bubbleParams.y = Math.max(0, Math.min(prefs.getInt("bubble_y", config.bubble.initialPositionY), maxY));
        } else {
            // With nothing saved, the config's initial position is used without clamping.
            this.bubbleParams.x = config.bubble.initialPositionX;
            this.bubbleParams.y = config.bubble.initialPositionY;
        }
    }

    /**
     * Converts dp to px as densityDpi / 160, rounded. For example, 60 dp at 440 dpi gives a scale
     * of 2.75 and 165 px. The resources come from the context set in attachBaseContext, so the
     * density is the stable one.
     */
    private int dpToPx(float dp) {
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        final float scale = densityDpi / 160f;
        return Math.round(dp * scale);
    }

    /**
     * Loads configuration of the handler
     *
     * @return the configuration class
     */
    abstract protected Config loadConfig();


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(createUnscaledContext(newBase));
    }

    /**
     * Each call returns a new listener. All of them keep state only in the outer service's fields,
     * so the copies handed to the different clients, the overlay and the touch listener behave
     * alike.
     */
    protected BubbleEventListener createEventListener() {
        return new BubbleEventListener() {
            private boolean isKeyguardLocked(Context context) {
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                return keyguardManager != null && keyguardManager.isKeyguardLocked();
            }

            @Override
            public void onServiceStop() {
                stopSelf();
            }

            @Override
            public void onOpenApp() {
                // The hide is posted to the UI thread, while launchApp runs at once on the calling
                // thread.
                UiThreadUtil.runOnUiThread(() -> hidePopupForOpen());
                launchApp();
            }

            @Override
            public void onTripFound(Trip trip) {
                // Clearing the flag before showing the trip lets a later onTripAvailable start a
                // new search.
                searching = false;
                UiThreadUtil.runOnUiThread(() -> showTripOnUi(trip));
            }

            @Override
            public void onTripAccepted(Trip trip) {
                // The accept request goes out at once.
                restClient.acceptTrip(ApiRequest.accept(config.driverId, trip));
                // A fresh single-thread executor sends the bot message 6 seconds later. Calling
                // shutdown right after scheduling still lets that delayed task run by default, and
                // the thread then ends.
                ScheduledExecutorService welcomeExecutor = Executors.newSingleThreadScheduledExecutor();
                welcomeExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        restClient.sendMessageBot(ApiRequest.sendMessageBot(trip));
                    }
                }, 6, TimeUnit.SECONDS);

                welcomeExecutor.shutdown();
            }

            @Override
            public void onTripRejected(Trip trip) {
                UiThreadUtil.runOnUiThread(() -> hidePopupForReject());
                restClient.rejectTrip(ApiRequest.reject(config.driverId, trip));
            }

            @Override
            public void onTripCancelled() {
                UiThreadUtil.runOnUiThread(() -> hidePopupForCancel());
            }

            @Override
            public void onTripDismissed(Trip trip) {
                UiThreadUtil.runOnUiThread(() -> hidePopupForDismiss());
            }

            @Override
            public void onSearchEnded() {
                searching = false;
            }

            @Override
            public void onTripAvailable() {
                // Three checks run in order: the foreground check, then the visible popup or
                // search in progress, then the locked screen. Only if all three pass is a search
                // sent.
                if (config.popup.showOnlyInBackground && !inBackground) {
                    BubbleLogger.logDebug("Trip available but App is in foreground");
                    return;
                }
                if (overlay.visible || searching) {
                    BubbleLogger.logDebug("Trip available but popup already showing or fetching, ignoring");
                    return;
                }
                // On a locked screen the app is opened instead of searching, and searching stays
                // false.
                if (isKeyguardLocked(getAppContext())) {
                    launchApp();
                } else {
                    searching = true;
                    restClient.searchTrip(ApiRequest.search(config.driverId, config.userId, latitude, longitude));
                }

            }

            @Override
            public void onBubbleClick() {
                // Taps are ignored while the popup is visible. Otherwise the app opens, and then
                // the base class's onBubbleClick behaviour runs.
                if (overlay.visible) return;
                launchApp();
                super.onBubbleClick();
            }

            @Override
            public void onTrashEntered() {
                if (config.bubble.vibrateOnTrash) {
                    vibrate();
                }
            }

            @Override
            public void onRouteChanged(String route) {
                // Clears the search flag, then passes the route to overlay.hideIfRoute on the UI
                // thread.
                searching = false;
                UiThreadUtil.runOnUiThread(() -> hideRouteOnUi(route));
            }

            @Override
            public void onLocationChanged(double latitude, double longitude) {
                // Written to the outer fields, so every listener copy and the next search request
                // see the same values.
                BubbleService.this.latitude = latitude;
                BubbleService.this.longitude = longitude;
            }

            // These helpers each make a single overlay call. The callbacks above post them through
            // runOnUiThread because the views must be changed on the UI thread.
            private void showTripOnUi(Trip trip) {
                overlay.showTrip(trip);
            }

            private void hidePopupForReject() {
                overlay.hide();
            }

            private void hidePopupForCancel() {
                overlay.hide();
            }

            private void hidePopupForDismiss() {
                overlay.hide();
            }

            private void hidePopupForOpen() {
                overlay.hide();
            }

            private void hideRouteOnUi(String route) {
                overlay.hideIfRoute(route);
            }
        };
    }

    /**
     * Removes and nulls each view that exists, so repeated calls do nothing. Nulling bubbleView
     * matters because onStartCommand treats a non-null bubbleView as "already running".
     */
    private void removeViews() {
        if (windowManager != null) {
            if (bubbleView != null) {
                windowManager.removeView(bubbleView);
                bubbleView = null;
            }
            if (trashView != null) {
                windowManager.removeView(trashView);
                trashView = null;
            }
            if (popupView != null) {
                windowManager.removeView(popupView);
                popupView = null;
            }
        }
    }

    /**
     * Needs config and screenSize. The width and height are set before restorePosition, which
     * reads the width to bound the position.
     */
    protected void addBubbleView() {

        int bubbleSize = dpToPx(config.bubble.bubbleSize);
        bubbleParams = createDefaultParams();

        bubbleParams.gravity = Gravity.TOP | Gravity.START;
        bubbleParams.width = bubbleSize;
        bubbleParams.height = bubbleSize;
        restorePosition();

        // styleBubble runs after the window is added and sizes the icon to the same pixel size.
        windowManager.addView(bubbleView, bubbleParams);
        styleBubble();
    }

    /**
     * Calls stopClients first, so calling this again does not leave an older location tracker or
     * socket running. Firestore and the socket start only when the connection config enables them.
     */
    protected void startClients() {
        stopClients();
        restClient = new RestClient.Builder()
                .connectionConfig(config.connection)
                .listener(createEventListener())
                .userId(config.userId)
                .build();
        locationTracker = new LocationTracker.LocationTrackerBuilder()
                .interval(config.locationInterval)
                .locationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .listener(createEventListener()).build();
        locationTracker.start();

        if (config.connection.enableFirestore) {
            firestoreClient = new FirestoreClient.Builder()
                    .driverId(config.driverId)
                    .context(getAppContext())
                    .listener(createEventListener()).build();
            firestoreClient.start();
        }

        if (config.connection.enableSocket) {
            socketClient = new SocketClient.Builder()
                    .listener(createEventListener())
                    .driverId(config.driverId).build();
            // The socket client is started by issuing a trip search for the driver.
            socketClient.searchTrip(config.driverId);
        }
    }


    /**
     * Must run after initViews, since it passes on the views and params as they are at this
     * moment.
     */
    protected void createBubbleController() {
        overlay = new BubblePopup.Builder()
                .setWindowManager(windowManager)
                .setBubbleView(bubbleView)
                .setBubbleParams(bubbleParams)
                .setTrashView(trashView)
                .setTrashParams(trashParams)
                .setScreenSize(screenSize)
                .setPopupView(popupView)
                .setPopupParams(popupParams)
                .setContext(getAppContext())
                .setListener(createEventListener())
                .setPopupConfig(config.popup)
                .setBubbleConfig(config.bubble)
                .build();
    }

    /**
     * The popup spans the full screen width with bottom gravity. Its y offset is minus the
     * navigation bar height, and with bottom gravity that offset is measured from the bottom edge.
     * It is added hidden. A failure while adding it is only logged, unlike the trash and bubble
     * windows.
     */
    protected void addPopupView() {

        popupParams = createDefaultParams();

        popupParams.gravity = Gravity.BOTTOM;
        popupParams.width = screenSize.x;
        popupParams.y = -getNavigationBarHeight();
        popupView.setVisibility(View.GONE);
        try {
            windowManager.addView(popupView, popupParams);
            BubbleLogger.logDebug("View added to WindowManager.");
        } catch (Exception e) {
            BubbleLogger.logDebug("Error adding view to WindowManager: " + e.getMessage());
        }
    }

    /**
     * Centres the trash horizontally, just above the navigation bar. For example, on a 1080x2340
     * screen with a 165 px trash and a 126 px bar, x = (1080-165)/2 = 457 and y = 2340-165-126 =
     * 2049.
     */
    protected void addTrashView() {
        int navigationBarHeight = getNavigationBarHeight();
        trashParams = createDefaultParams();

        trashParams.gravity = Gravity.TOP | Gravity.START;
        trashParams.width = dpToPx(config.bubble.trashIconSize);
        trashParams.height = dpToPx(config.bubble.trashIconSize);

        trashParams.x = (screenSize.x - trashParams.width) / 2;
        trashParams.y = screenSize.y - trashParams.height - navigationBarHeight;

        // Starts hidden. The touch listener shows it once a gesture passes 250 ms.
        trashView.setVisibility(View.GONE);
        trashView.setAlpha(1f);
        windowManager.addView(trashView, trashParams);
    }

    /**
     * loadConfig must run first, because every later step reads config.
     */
    protected void initViews() {
        config = loadConfig();

        inflateViews();
        addTrashView();
        addBubbleView();
        addPopupView();
    }

    /**
     * Works even when no client was started. The rest client is only dropped, while the others are
     * stopped before they are nulled.
     */
    protected void stopClients() {
        if (restClient != null) {
            restClient = null;
        }
        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker = null;
        }
        if (socketClient != null) {
            socketClient.finish();
            socketClient = null;
        }
        if (firestoreClient != null) {
            BubbleLogger.logDebug("finish firestore listener");
            firestoreClient.finish();
            firestoreClient = null;
        }
    }

    /**
     * Tracks this app's activities: create, start and resume mark it as foreground, while pause,
     * stop and destroy mark it as background. With several activities, the last event wins.
     */
    protected Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            private void hideOverlay() {
                overlay.hide();
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                BubbleLogger.logDebug("onActivityCreated called");
                inBackground = false;
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                BubbleLogger.logDebug("onActivityStarted called");
                inBackground = false;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                BubbleLogger.logDebug("onActivityResumed called");
                inBackground = false;
                // Skips the hide when the config has not been loaded.
                if (config == null || config.popup == null) return;
                if (config.popup.showOnlyInBackground) {
                    // When the popup is meant only for the background, bringing the app forward
                    // hides it.
                    UiThreadUtil.runOnUiThread(() -> hideOverlay());
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                BubbleLogger.logDebug("onActivityPaused called");
                inBackground = true;
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                BubbleLogger.logDebug("onActivityStopped called");
                inBackground = true;
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                BubbleLogger.logDebug("onActivitySaveInstanceState called");
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                BubbleLogger.logDebug("onActivityDestroyed called");
                inBackground = true;
            }
        };
    }

    /**
     * Reads the system navigation_bar_height dimension, or returns 0 when that resource is
     * missing. The code does not check whether a bar is actually shown.
     */
    private int getNavigationBarHeight() {
        Resources resources = getAppContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
     * SINGLE_TOP brings an existing instance forward. Nothing happens when the package has no
     * launch intent.
     */
    private void launchApp() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        }
    }

    /**
     * Start-only service: binding returns no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        BubbleLogger.logDebug("onDestroy");
        super.onDestroy();
        // Windows are removed before the clients are stopped. The callbacks are unregistered and
        // nulled so a later start registers a fresh set.
        removeViews();
        stopClients();
        if (lifecycleCallbacks != null) {
            getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    /**
     * Hook that lets subclasses refuse a start intent. The default accepts every intent.
     */
    protected boolean shouldStart(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one refused by shouldStart, returns START_NOT_STICKY without building
        // anything.
        if (intent != null && shouldStart(intent)) {
            // When a bubble already exists, it returns without rebuilding anything.
            if (bubbleView != null) {
                return super.onStartCommand(intent, flags, START_STICKY);
            }

            // The order matters: the window manager and screen size first, then the config and
            // views, then the controller that captures them. The animator needs the controller,
            // and the touch listener needs both.
            removeViews();
            initWindowManager();
            initViews();
            createBubbleController();
            createAnimator();
            initTouchListener();
            startClients();
            lifecycleCallbacks = createLifecycleCallbacks();
            getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            return super.onStartCommand(intent, flags, START_STICKY);
        } else {
            return START_NOT_STICKY;
        }
    }

    protected Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Uses TYPE_APPLICATION_OVERLAY on API 26 and later, and TYPE_PHONE before that.
     * FLAG_NOT_FOCUSABLE leaves key input to other windows. The other flags keep the screen on,
     * show the window over the lock screen and let it extend past the screen limits.
     */
    protected WindowManager.LayoutParams createParams(int width, int height) {
        return new WindowManager.LayoutParams(
                width,
                height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);
    }

    protected LayoutInflater initInflater() {
        inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        return inflater;
    }

    /**
     * Both dimensions are WRAP_CONTENT. Callers overwrite the width and height where they need a
     * fixed size.
     */
    protected WindowManager.LayoutParams createDefaultParams() {
        return createParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected void inflateViews() {
        // Inflate the bubble, trash and popup views
        bubbleView = inflater.inflate(R.layout.bubble_view, null);
        trashView = inflater.inflate(R.layout.trash_view, null);
        popupView = inflater.inflate(R.layout.bubble_popup_view, null);
    }

    protected void createAnimator() {
        // Needs overlay, so it must follow createBubbleController.
        animator = new PositionAnimator.PositionAnimatorBuilder().setOverlay(overlay).build();
    }

    protected void styleBubble() {
        ImageView bubbleIcon = bubbleView.findViewById(R.id.ic_bubble);
        int defaultIcon = getAppContext().getApplicationInfo().icon;
        int bubbleSizePx = dpToPx(config.bubble.bubbleSize);
        // A rounded bubble gets a radius of half its size, which makes it a circle. For example,
        // 165 px gives a radius of 82; a non-rounded bubble gets 0.
        int radius = config.bubble.rounded && bubbleSizePx > 0 ? bubbleSizePx / 2 : 0;

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(radius);
        bubbleView.setBackground(background);

        ViewGroup.LayoutParams iconParams = bubbleIcon.getLayoutParams();
        iconParams.width = bubbleSizePx;
        iconParams.height = bubbleSizePx;
        bubbleIcon.setLayoutParams(iconParams);

        // Loads the configured icon URL with that radius and size. The app's own launcher icon is
        // used as both the fallback and the error image.
        RoundedImageLoader.Builder imageBuilder = new RoundedImageLoader.Builder()
                .setImageView(bubbleIcon)
                .setContext(getAppContext())
                .setErrorRes(defaultIcon)
                .setUrl(config.bubble.bubbleIcon)
                .setFallbackRes(defaultIcon)
                .setCornerRadius(radius)
                .setResizeSize(bubbleSizePx);
        imageBuilder.build().load();
    }

    /**
     * The trash size is converted from dp the same way as in addTrashView, so the hit test uses
     * the same pixel size as the trash window.
     */
    protected void initTouchListener() {
        touchListener = new BubbleTouchListener.TouchListenerBuilder()
                .withListener(createEventListener())
                .withConfig(config.bubble)
                .withContext(getAppContext())
                .withAnimator(animator)
                .withOverlay(overlay)
                .withTrashSize(dpToPx(config.bubble.trashIconSize))
                .withNavBarHeight(getNavigationBarHeight())
                .build();
        bubbleView.setOnTouchListener(touchListener);
    }

    /**
     * These static accessors give classes in this package access to the service's private state
     * and helpers.
     */
    static RestClient getRestClient(@NonNull BubbleService bubbleService) {
        return bubbleService.restClient;
    }

    static Config getConfig(@NonNull BubbleService bubbleService) {
        return bubbleService.config;
    }

    static boolean isInBackground(@NonNull BubbleService bubbleService) {
        return bubbleService.inBackground;
    }

    static boolean isSearching(@NonNull BubbleService bubbleService) {
        return bubbleService.searching;
    }

    static void setInBackground(@NonNull BubbleService bubbleService, boolean isInBackground) {
        bubbleService.inBackground = isInBackground;
    }

    static void setSearching(@NonNull BubbleService bubbleService, boolean isSearching) {
        bubbleService.searching = isSearching;
    }

    static void launchHostApp(@NonNull BubbleService bubbleService) {
        bubbleService.launchApp();
    }

    static void triggerVibrate(@NonNull BubbleService bubbleService) {
        bubbleService.vibrate();
    }
}
