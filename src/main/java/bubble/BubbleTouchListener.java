/*
 * Turns touches on the bubble window into drags, taps and drops onto the trash target. ACTION_DOWN
 * records the time, the window position and the raw pointer position. Each ACTION_MOVE places the
 * window at that start plus the pointer's travel, snaps it onto an enlarged trash when its centre
 * is inside the trash, and shows the trash once the gesture is older than 250 ms. ACTION_UP hides
 * the trash, then treats a gesture under 250 ms as a click, a drop on the trash as a request to
 * stop the service, and anything else as a call to settleBubble. Positions are saved under the
 * same bubble_prefs keys that BubbleService.restorePosition reads.
 */
package bubble;

import com.dormeto.R;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import app.bubble.BubblePopup;

import com.dormeto.model.config.BubbleConfig;

import events.BubbleEventListener;

public class BubbleTouchListener implements View.OnTouchListener {
    private final PositionAnimator animator;
    private final Context context;
    private final BubbleEventListener listener;
    private final int navBarHeight;
    private final BubblePopup overlay;
    private final BubbleConfig config;

    private final int trashSize;
    /**
     * 1.25 times trashSize, truncated, so 165 px becomes 206 px.
     */
    private final int enlargedTrashSize;
    private long downTime = 0L;
    private int startParamX;
    private int startParamY;
    private long upTime = 0L;
    private float touchStartRawX;
    private float touchStartRawY;
    /**
     * Remembers the previous hit-test result, so onTrashEntered fires once per entry rather than
     * on every move.
     */
    private boolean overTrash = false;

    /**
     * Runs after every move. The trash appears only once 250 ms have passed since ACTION_DOWN, so
     * a drag shorter than that never shows it.
     */
    private void updateTapState() {
        upTime = System.currentTimeMillis();

        if (upTime - downTime > 250) {
            overlay.setTrashVisibility(View.VISIBLE);
        }
    }

    private boolean handleTrashRelease() {
        if (isOverTrash()) {
            notifyTrashDropped();
            return true;
        }
        return false;
    }

    private void notifyClick() {
        if (listener != null) listener.onBubbleClick();
    }

    private void notifyTrashEntered() {
        if (listener != null) listener.onTrashEntered();
    }

    private void notifyTrashDropped() {
        if (listener != null) listener.onServiceStop();
    }

    /**
     * Stores absolute starting values. Each move is computed from these rather than added step by
     * step, so truncation errors do not build up.
     */
    private void handleDown(MotionEvent e) {
        downTime = System.currentTimeMillis();

        startParamX = getBubbleParams().x;
        startParamY = getBubbleParams().y;

        touchStartRawX = e.getRawX();
        touchStartRawY = e.getRawY();

        playPressAnimation();
    }

    private void handleMove(MotionEvent e) {
        // For example, a start x of 100 with a raw x of 500 at down and 560.7 now gives 100 + 60 =
        // 160.
        int newParamX = startParamX + (int) (e.getRawX() - touchStartRawX);
        int newParamY = startParamY + (int) (e.getRawY() - touchStartRawY);
        overlay.setPosition(newParamX, newParamY);
        // This can replace the position just set by centring the bubble on the trash.
        updateTrashPosition();
        overlay.updateBubbleLayout();
        overlay.updateTrashLayout();
    }

    /**
     * The tap test uses only duration, so a quick flick under 250 ms counts as a click even if the
     * bubble moved. A long press without movement takes the trash or settle path.
     */
    private void handleUp() {
        overlay.setTrashVisibility(View.GONE);
        upTime = System.currentTimeMillis();

        playReleaseAnimation();

        long tapDuration = upTime - downTime;
        if (tapDuration < 250) {
            notifyClick();
            return;
        }

        if (!handleTrashRelease()) {
            settleBubble();
        }
    }

    /**
     * When the bubble is over the trash, the trash grows and is re-placed at the bottom centre,
     * and the bubble is centred on it. For example, an enlarged size of 206 on a 1080 px screen
     * gives a trash x of 437, and a 165 px bubble then gets x = 437 + 20 = 457. Otherwise the
     * trash returns to its normal size and position.
     */
    private void updateTrashPosition() {
        if (isOverTrash()) {
            overlay.setTrashSize(enlargedTrashSize, enlargedTrashSize);

            int newParamX = (overlay.screenSize.x - getTrashParams().width) / 2;
            int newParamY = overlay.screenSize.y - getTrashParams().height - navBarHeight;
            overlay.setTrashPosition(newParamX, newParamY);

            newParamX = getTrashParams().x + (enlargedTrashSize - getBubbleView().getWidth()) / 2;
            newParamY = getTrashParams().y + (enlargedTrashSize - getBubbleView().getWidth()) / 2;
            overlay.setPosition(newParamX, newParamY);
        } else {
            overlay.setTrashSize(trashSize, trashSize);

            int newParamX = (overlay.screenSize.x - getTrashParams().width) / 2;
            int newParamY = overlay.screenSize.y - getTrashParams().height - navBarHeight;
            overlay.setTrashPosition(newParamX, newParamY);
        }
    }

    private boolean isOverTrash() {
        int widthDimens;
        // Before layout the view width is 0, so the configured trashSize stands in for it.
        if (getTrashView().getWidth() == 0) {
            widthDimens = trashSize;
        } else {
            widthDimens = getTrashView().getWidth();
        }
        int topBorder = getTrashParams().y;
        int rightBorder = getTrashParams().x + widthDimens;
        int bottomBorder = getTrashParams().y + widthDimens;
        int leftBorder = getTrashParams().x;

        // The bubble's centre point, using the width on both axes because the bubble is square. A
        // hit requires this point to lie strictly inside the square trash box.
        int x = getBubbleParams().x + getBubbleView().getWidth() / 2;
        int y = getBubbleParams().y + getBubbleView().getWidth() / 2;

        boolean intersecting = x > leftBorder && x < rightBorder
                && y > topBorder && y < bottomBorder;
        if (intersecting) {
            if (!overTrash) {
                overTrash = true;
                notifyTrashEntered();
            }
        } else {
            if (overTrash) {
                overTrash = false;
            }
        }
        return intersecting;
    }

    private void playPressAnimation() {
        // The animator set is loaded fresh for each press and release, so the two animations never
        // share state.
        AnimatorSet animSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.bubble_press);
        animSet.setTarget(overlay.bubbleView);
        animSet.start();
    }

    private void playReleaseAnimation() {
        AnimatorSet animSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.bubble_release);
        animSet.setTarget(overlay.bubbleView);
        animSet.start();
    }

    private void savePosition(int x, int y) {
        SharedPreferences prefs = context.getSharedPreferences("bubble_prefs", Context.MODE_PRIVATE);
        // apply() writes asynchronously without blocking the touch thread.
        prefs.edit().putInt("bubble_x", x).putInt("bubble_y", y).apply();
    }

    protected WindowManager.LayoutParams getBubbleParams() {
        return overlay.bubbleParams;
    }

    protected View getBubbleView() {
        return overlay.bubbleView;
    }

    protected WindowManager.LayoutParams getTrashParams() {
        return overlay.trashParams;
    }

    protected View getTrashView() {
        return overlay.trashView;
    }

    /**
     * backToInitialPosition takes priority and saves nothing. moveToWall saves the snap x straight
     * away, without waiting for the animation to finish. Otherwise the current position is saved
     * as it is.
     */
    public void settleBubble() {
        if (config.backToInitialPosition) {
            animator.animateTo(config.initialPositionX, config.initialPositionY);
        } else if (config.moveToWall) {
            animator.moveToWall();
            savePosition((int) overlay.getSnapX(), overlay.bubbleParams.y);
        } else {
            savePosition(overlay.bubbleParams.x, overlay.bubbleParams.y);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event is consumed.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            handleDown(event);
            // Any running settle animation stops on touch, after handleDown has captured the
            // position at that instant.
            animator.cancel();
        } else if (action == MotionEvent.ACTION_MOVE) {
            handleMove(event);
            updateTapState();
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handleUp();
        }

        return true;
    }

    private BubbleTouchListener(@NonNull TouchListenerBuilder builder) {
        this.animator = TouchListenerBuilder.getAnimator(builder);
        this.trashSize = TouchListenerBuilder.getTrashSize(builder);
        this.config = TouchListenerBuilder.getConfig(builder);
        this.listener = TouchListenerBuilder.getListener(builder);
        this.context = TouchListenerBuilder.getContext(builder);
        this.overlay = TouchListenerBuilder.getOverlay(builder);
        // Truncated to int, so a trashSize of 165 gives 206.
        this.enlargedTrashSize = (int) (this.trashSize * 1.25f);
        this.navBarHeight = TouchListenerBuilder.getNavBarHeight(builder);
    }

    /**
     * Does no validation: any setter left uncalled leaves its field null or 0 in the built
     * listener.
     */
    public static final class TouchListenerBuilder {
        private PositionAnimator animator;
        private BubblePopup overlay;
        private BubbleConfig config;
        private BubbleEventListener listener;
        private Context context;
        private int trashSize;
        private int navBarHeight;

        public TouchListenerBuilder() {

        }

        static PositionAnimator getAnimator(@NonNull TouchListenerBuilder builder) {
            return builder.animator;
        }

        static int getNavBarHeight(@NonNull TouchListenerBuilder builder) {
            return builder.navBarHeight;
        }

        static BubbleConfig getConfig(@NonNull TouchListenerBuilder builder) {
            return builder.config;
        }

        static Context getContext(@NonNull TouchListenerBuilder builder) {
            return builder.context;
        }

        static BubblePopup getOverlay(@NonNull TouchListenerBuilder builder) {
            return builder.overlay;
        }

        static BubbleEventListener getListener(@NonNull TouchListenerBuilder builder) {
            return builder.listener;
        }

        static int getTrashSize(@NonNull TouchListenerBuilder builder) {
            return builder.trashSize;
        }

        @NonNull
        public TouchListenerBuilder withNavBarHeight(int navBarHeight) {
            this.navBarHeight = navBarHeight;
            return this;
        }

        @NonNull
        public TouchListenerBuilder withConfig(@NonNull BubbleConfig config) {
            this.config = config;
            return this;
        }

        @NonNull
        public BubbleTouchListener build() {
            return new BubbleTouchListener(this);
        }

        @NonNull
        public TouchListenerBuilder withContext(@NonNull Context context) {
            this.context = context;
            return this;
        }

        @NonNull
        public TouchListenerBuilder withAnimator(@NonNull PositionAnimator animator) {
            this.animator = animator;
            return this;
        }

        @NonNull
        public TouchListenerBuilder withOverlay(@NonNull BubblePopup overlay) {
            this.overlay = overlay;
            return this;
        }

        @NonNull
        public TouchListenerBuilder withListener(@NonNull BubbleEventListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public TouchListenerBuilder withTrashSize(int trashSize) {
            this.trashSize = trashSize;
            return this;
        }
    }
}
