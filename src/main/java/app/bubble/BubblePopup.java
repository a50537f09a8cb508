/*
 * Controls a floating overlay made of a bubble view, a trash view and a popup view that share one
 * WindowManager. The builder gathers the views, their layout params and the screen size.
 * Construction derives the bubble's position limits and creates a TripPopup that binds trip data
 * into the popup view. The position and size setters only change layout params, so
 * updateBubbleLayout or updateTrashLayout must follow before the window moves. showTrip binds a
 * trip and slides the popup up, while hide and hideIfRoute clear it on the UI thread and reset the
 * trip controller.
 */
package app.bubble;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.dormeto.model.Trip;
import com.dormeto.model.config.BubbleConfig;
import com.dormeto.model.config.PopupConfig;
import com.facebook.react.bridge.UiThreadUtil;

import bubble2.BubbleLogger;

import events.BubbleEventListener;

public class BubblePopup {

    public Point screenSize;
    public int maxX, maxY;
    public View bubbleView;
    public View trashView;
    public View popupView;           // the popup itself
    public WindowManager windowManager;
    public WindowManager.LayoutParams bubbleParams;
    public WindowManager.LayoutParams trashParams;
    public WindowManager.LayoutParams popupParams;

    Context context;
    protected BubbleEventListener listener;
    public boolean visible = false;

    private TripPopup tripController;
    private PopupConfig popupConfig;
    private BubbleConfig bubbleConfig;

    /**
     * Pins value into 0..max; with max 960, -20 becomes 0 and 1000 becomes 960.
     */
    private int clamp(int value, int max) {
        if (value < 0) {
            return 0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
    private BubblePopup(Builder builder) {
        this.bubbleView          = builder.bubbleView;
        this.trashView          = builder.trashView;
        this.popupView        = builder.popupView;
        this.windowManager       = builder.windowManager;
        this.bubbleParams           = builder.bubbleParams;
        this.trashParams           = builder.trashParams;
        this.popupParams         = builder.popupParams;
        this.screenSize         = builder.screenSize;

        // Largest x and y that keep the bubble fully on screen, taken from the params' width and
        // height; a 1080-wide screen and a 120-wide bubble give maxX 960. screenSize and
        // bubbleParams must be set on the builder before build, or these lines throw a
        // NullPointerException.
        this.maxX = screenSize.x - bubbleParams.width;
        this.maxY = screenSize.y - bubbleParams.height;

        this.context            = builder.context;
        this.listener           = builder.listener;
        this.popupConfig        = builder.popupConfig;
        this.bubbleConfig       = builder.bubbleConfig;

        // The trip controller works on the same popup view and is given the same listener as this
        // class.
        this.tripController = new TripPopup.Builder()
                .setContext(this.context)
                .setConfig(popupConfig)
                .setView(popupView)
                .setListener(listener)
                .build();
    }

    // Show popup
    public void show() {
        popupView.setVisibility(View.VISIBLE);

        visible = true;

        // Start animation only after layout pass
        popupView.post(() -> BubblePopup.this.slideIn());
    }

    // Snap to the left or right edge, depending on which half of the screen the bubble is in
    public float getSnapX() {
        // Uses the measured view width; with a 1080 screen and a 120 bubble, rightX is 960 and
        // half is 480, so x 500 snaps to 960 and x 400 snaps to 0.
        int rightX = screenSize.x - bubbleView.getWidth();
        int half = rightX / 2;

        return (bubbleParams.x >= half) ? rightX : 0;
    }

    // Slide-up animation
    private void slideIn() {
        // Starts the popup one full height below its resting place, then animates its translation
        // back to 0 over 350 ms with easing out.
        int startY = popupView.getHeight() > 0 ? popupView.getHeight() : 1200; // fallback
        popupView.setTranslationY(startY);
        popupView.animate()
                .translationY(0f)
                .setDuration(350)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    // Hide popup instantly
    public void hide() {
        // Every change runs inside the UI-thread runnable, so visible can still read true right
        // after hide returns when it was called from another thread.
        UiThreadUtil.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                popupView.setVisibility(View.GONE);
                tripController.stopSound();
                visible = false;

                tripController.reset();

            }
        });
    }

    public void hideIfRoute(String routeId) {
        // Hides only when the trip controller reports that the given id matches its current trip
        // reference.
        if (tripController.matchesTripReference(routeId)) {
            hide();
        }
    }

    // Move the bubble, clamped to the screen
    public void setPosition(int x, int y) {
        // Changes only the params; call updateBubbleLayout to move the window.
        bubbleParams.x = clamp(x, maxX);
        bubbleParams.y = clamp(y, maxY);
    }

    public void setTrashSize(int width, int height) {
        // Takes effect only after updateTrashLayout().
        this.trashParams.width = width;
        this.trashParams.height = height;
    }

    public void setTrashPosition(int x, int y) {
        // Not clamped, unlike setPosition, and takes effect only after updateTrashLayout.
        this.trashParams.x = x;
        this.trashParams.y = y;
    }

    public void showTrip(Trip trip) {
        // Binds before show, so the popup already holds the trip when it becomes visible and its
        // slide-in starts.
        tripController.bindTrip(trip);
        show();
    }

    public void setTrashVisibility(int visibility) {
        this.trashView.setVisibility(visibility);
    }

    public void updateBubbleLayout() {
        // The bubble view must already be added to windowManager, since updateViewLayout throws
        // for a view it does not hold.
        windowManager.updateViewLayout(this.bubbleView, this.bubbleParams);
    }

    public void updateTrashLayout() {
        windowManager.updateViewLayout(this.trashView, this.trashParams);
    }

    /**
     * Collects the parts without checking them; build hands them all to the constructor, which
     * needs at least screenSize and bubbleParams.
     */
    public static final class Builder {
        private View bubbleView;
        private View trashView;
        private View popupView;
        private WindowManager windowManager;
        private WindowManager.LayoutParams bubbleParams;
        private WindowManager.LayoutParams trashParams;
        private WindowManager.LayoutParams popupParams;
        private Point screenSize;
        private Context context;
        private BubbleEventListener listener;
        private PopupConfig popupConfig;
        private BubbleConfig bubbleConfig;

        public Builder() {
        }

        public Builder setBubbleConfig(BubbleConfig config) {
            this.bubbleConfig = config;
            return this;
        }

        public Builder setBubbleParams(WindowManager.LayoutParams bubbleParams) {
            this.bubbleParams = bubbleParams;
            return this;
        }

        public Builder setBubbleView(View bubbleView) {
            this.bubbleView = bubbleView;
            return this;
        }

        public BubblePopup build() {
            return new BubblePopup(this);
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(BubbleEventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPopupConfig(PopupConfig config) {
            this.popupConfig = config;
            return this;
        }

        public Builder setPopupParams(WindowManager.LayoutParams popupParams) {
            this.popupParams = popupParams;

            // Picks the overlay window type that apps use on Android 8.0 and later, and the older
            // phone type below that.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) this.popupParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else this.popupParams.type = WindowManager.LayoutParams.TYPE_PHONE;

            // ORs flags into the caller's params object, so flags already set are kept; together
            // they keep the popup unfocusable, let it extend past the screen limits, and show it
            // over the lock screen while turning the screen on.
            this.popupParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

            BubbleLogger.logDebug("Setting popupParams. Type: " + this.popupParams.type + ", Flags: " + this.popupParams.flags);
            return this;
        }

        public Builder setPopupView(View popupView) {
            this.popupView = popupView;
            return this;
        }

        public Builder setTrashParams(WindowManager.LayoutParams trashParams) {
            this.trashParams = trashParams;
            return this;
        }

        public Builder setTrashView(View trashView) {
            this.trashView = trashView;
            return this;
        }

        public Builder setWindowManager(WindowManager windowManager) {
            this.windowManager = windowManager;
            return this;
        }

        public Builder setScreenSize(Point screenSize) {
            this.screenSize = screenSize;
            return this;
        }
    }

}
