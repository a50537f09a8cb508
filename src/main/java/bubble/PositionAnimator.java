/*
 * Glides the bubble window toward a target point on the main looper. animateTo stores the target
 * and the start time, then posts this runnable. Each run moves the window by the elapsed fraction
 * of a 400 ms span, applied to the remaining distance. The runnable reposts itself until that
 * fraction reaches 1, and cancel removes any pending run.
 */
package bubble;

import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import app.bubble.BubblePopup;

public class PositionAnimator implements Runnable {
    protected BubblePopup overlay;
    /**
     * Duration in milliseconds: progress reaches 1 after 400 ms.
     */
    private final float animSpeedFactor = 400f;
    private float targetX;
    private float targetY;
    private long startTime;
    private Handler handler = new Handler(Looper.getMainLooper());

    private void moveBy(float deltaX, float deltaY) {
        WindowManager.LayoutParams params = overlay.bubbleParams;
        // The new coordinates are truncated to int before the window layout is updated.
        params.x = (int) (params.x + deltaX);
        params.y = (int) (params.y + deltaY);
        overlay.updateBubbleLayout();
    }

    public void moveToWall() {
        // The target x comes from the overlay's snap position, and y stays unchanged.
        animateTo(overlay.getSnapX(), overlay.bubbleParams.y);
    }

    /**
     * Calling this again restarts the clock toward the new target.
     */
    public void animateTo(float x, float y) {
        targetX = x;
        targetY = y;
        startTime = System.currentTimeMillis();
        handler.post(this);
    }

    public void cancel() {
        // Drops any pending step, leaving the bubble wherever the last step put it.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Ends the animation without moving anything once the bubble view or its params are gone.
        if (overlay.bubbleView == null || overlay.bubbleParams == null) return;

        // For example, after 100 ms progress is 0.25, so a bubble at x 200 with a target of 900
        // moves by 175 to 375. At 400 ms or later, progress is 1 and the bubble lands on the
        // target.
        float progress = Math.min(1, (System.currentTimeMillis() - startTime) / animSpeedFactor);
        float deltaX = (targetX - overlay.bubbleParams.x) * progress;
        float deltaY = (targetY - overlay.bubbleParams.y) * progress;

        moveBy(deltaX, deltaY);
        if (progress < 1) {
            // Reposts with no delay, so steps run as often as the main looper allows.
            handler.post(this);
        }
    }

    private PositionAnimator(@NonNull PositionAnimatorBuilder builder) {
        this.overlay = PositionAnimatorBuilder.getOverlay(builder);
    }

    /**
     * The overlay must be set, because run and moveToWall read it without a null check.
     */
    public static final class PositionAnimatorBuilder {
        private BubblePopup overlay;

        public PositionAnimatorBuilder() {

        }

        static BubblePopup getOverlay(@NonNull PositionAnimatorBuilder builder) {
            return builder.overlay;
        }

        public PositionAnimator build() {
            return new PositionAnimator(this);
        }

        /**
         * Sets overlay
         *
         * @param overlay the {@link BubblePopup}
         * @return the builder
         */
        public PositionAnimatorBuilder setOverlay(@NonNull BubblePopup overlay) {
            this.overlay = overlay;
            return this;
        }
    }
}
