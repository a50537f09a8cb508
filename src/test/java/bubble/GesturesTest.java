/*
 * Drives the floating bubble with synthetic touch events and checks where its window goes. The
 * tests cover dragging, short taps against held presses, dropping the bubble on the trash,
 * snapping back after release, and restoring a saved position. Positions are read from the bubble
 * window's layout params, and saved positions from the bubble_prefs preferences. Press detection
 * and the release animation depend on wall-clock time, so those tests sleep in real time instead
 * of only advancing the looper.
 */
package bubble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dormeto.AppHarness;
import com.dormeto.MainActivity;
import com.dormeto.R;
import com.dormeto.model.Trip;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the driver's finger on the bubble of the service that showFloatingBubble starts.
 */
public class GesturesTest extends AppHarness {
    /**
     * Set again by each call to start; the second test in one method replaces the first service.
     */
    private ServiceController<com.dormeto.BubbleService> service;
    /**
     * The root of the window that contains the bubble icon, not the icon view itself.
     */
    private View bubble;

    /**
     * Settings are passed as the body of the bubble object inside the config JSON. An empty string
     * keeps the defaults.
     */
    private void start(String bubbleConfig) {
        service = showBubble(config("d-touch", "\"bubble\":{" + bubbleConfig + "},"));
        bubble = window(R.id.ic_bubble);
    }

    private WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private View trash() {
        return service.get().trashView;
    }

    private void touch(int action, float x, float y) {
        // The down time is 0 and the event time is the current uptime. Coordinates are raw and
        // measured from the bubble window.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Moves only the looper's fake clock. Enough for view animations, but the real clock does not
     * move.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Press and tap are told apart by wall-clock time.
     */
    private static void hold() throws InterruptedException {
        // Long enough that the release that follows is not taken as a tap.
        Thread.sleep(300);
    }

    /**
     * PositionAnimator re-posts itself until 400 ms of wall-clock time have passed.
     */
    private static void animate() throws InterruptedException {
        // The 600 ms budget leaves margin over the 400 ms animation. Each round runs one re-posted
        // frame and then lets real time move on.
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }

    /**
     * Returns -1 when nothing was saved, which the tests use to check that no position was stored.
     */
    private int saved(String key) {
        SharedPreferences prefs = app.getSharedPreferences("bubble_prefs", Context.MODE_PRIVATE);
        return prefs.getInt(key, -1);
    }

    @Test
    public void dragMovesTheBubbleOnScreenShowsTheTrashAndLeavesItWhereDropped() throws Exception {
        // The drag moves the bubble by the finger's delta: (1030-1000, 1050-1000) = (30, 50) added
        // to (10, 20) gives (40, 70).
        start("\"moveToWall\":false,\"initialPositionX\":10,\"initialPositionY\":20");
        touch(MotionEvent.ACTION_DOWN, 1000, 1000);
        hold();
        touch(MotionEvent.ACTION_MOVE, 1030, 1050);
        assertEquals(40, params(bubble).x);
        assertEquals(70, params(bubble).y);
        assertEquals(View.VISIBLE, trash().getVisibility());

        // x = 10 + (10-1000) would be negative, so it is clamped to 0.
        touch(MotionEvent.ACTION_MOVE, 10, 1000);
        assertEquals(0, params(bubble).x);
        // A delta of 8000 would push y past the bottom edge, so y is held at the overlay's maxY.
        touch(MotionEvent.ACTION_MOVE, 1030, 9000);
        assertEquals(service.get().overlay.maxY, params(bubble).y);
        // Moving back to the first point shows the clamping kept no offset. The drop therefore
        // lands at (40, 70) again.
        touch(MotionEvent.ACTION_MOVE, 1030, 1050);
        touch(MotionEvent.ACTION_UP, 1030, 1050);
        assertEquals(View.GONE, trash().getVisibility());
        // The looper is drained before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, saved("bubble_x"));
        assertEquals(70, saved("bubble_y"));
    }

    @Test
    public void aShortPressOpensTheAppUnlessThePopupShowsAndPlaysThePressAnimations() throws Exception {
        start("\"moveToWall\":false");
        // While the finger is down, the press animation shrinks the bubble to 0.9 within 200 ms.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        pass(200);
        assertEquals(0.9f, bubble.getScaleX(), 0.01f);
        hold();
        touch(MotionEvent.ACTION_UP, 50, 50);
        pass(200);
        assertEquals(1f, bubble.getScaleX(), 0.01f);
        // A held press grows the bubble back to 1 on release but opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A quick down and up counts as a tap and starts MainActivity. The trash never appears.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, trash().getVisibility());

        // While the popup shows a trip, the same tap opens nothing. The popup is hidden afterwards
        // so the trip does not linger.
        service.get().overlay.showTrip(Trip.fromJson("{}"));
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertNull(shadowOf(app).getNextStartedActivity());
        service.get().overlay.hide();
    }

    @Test
    public void droppingOnTheTrashVibratesAndStopsTheService() throws Exception {
        start("\"vibrateOnTrash\":true");
        // The trash params are copied before the move, because the move enlarges the trash window.
        WindowManager.LayoutParams trash = new WindowManager.LayoutParams();
        trash.copyFrom(params(trash()));
        // Half the width is used for both axes, which puts the finger on the bubble's center.
        float startX = params(bubble).x + bubble.getWidth() / 2f;
        float startY = params(bubble).y + bubble.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, startX, startY);
        hold();
        touch(MotionEvent.ACTION_MOVE, trash.x + trash.width / 2f, trash.y + trash.height / 2f);

        // Over the trash, the trash grows by 25% and the bubble is centered in it. For a 100 px
        // trash and a 60 px bubble: width 125, bubble x = trash x + (125-60)/2 = trash x + 32.
        int enlarged = (int) (trash.width * 1.25f);
        assertEquals(enlarged, params(trash()).width);
        assertEquals(params(trash()).x + (enlarged - bubble.getWidth()) / 2, params(bubble).x);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // With vibrateOnTrash set, reaching the trash starts a 500 ms vibration.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        touch(MotionEvent.ACTION_UP, trash.x + trash.width / 2f, trash.y + trash.height / 2f);
        // Releasing over the trash makes the service stop itself. After it is destroyed, only the
        // activity's window is left.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(1, windows().size());
    }

    @Test
    public void releaseGoesBackToTheInitialPositionOrSnapsToTheNearerWall() throws Exception {
        // With backToInitialPosition set, release animates the bubble back to (10, 20). The last
        // position is not saved, so bubble_x stays absent (-1).
        start("\"backToInitialPosition\":true,\"initialPositionX\":10,\"initialPositionY\":20");
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        hold();
        touch(MotionEvent.ACTION_MOVE, 250, 250);
        touch(MotionEvent.ACTION_UP, 250, 250);
        animate();
        assertEquals(10, params(bubble).x);
        assertEquals(20, params(bubble).y);
        assertEquals(-1, saved("bubble_x"));
        service.destroy();

        // With moveToWall set, release snaps to the nearer side. Moving rightWall/2 + 5 from x 0
        // passes the midpoint: for rightWall 260, x = 135 > 130, so the bubble ends at 260 and
        // that value is saved.
        start("\"moveToWall\":true,\"initialPositionX\":0,\"initialPositionY\":20");
        int rightWall = service.get().screenSize.x - bubble.getWidth();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        hold();
        touch(MotionEvent.ACTION_MOVE, 100 + rightWall / 2 + 5, 110);
        touch(MotionEvent.ACTION_UP, 100 + rightWall / 2 + 5, 110);
        animate();
        assertEquals(rightWall, params(bubble).x);
        assertEquals(rightWall, saved("bubble_x"));
    }

    @Test
    public void aSavedPositionIsRestoredKeptOnTheScreen() throws Exception {
        // commit writes synchronously, so the values are in place before the service starts.
        app.getSharedPreferences("bubble_prefs", Context.MODE_PRIVATE).edit()
                .putInt("bubble_x", 5000).putInt("bubble_y", -40).commit();
        // Both saved values lie off the screen: x is clamped to screen width minus bubble width,
        // and -40 is clamped to 0.
        start("");
        assertEquals(service.get().screenSize.x - params(bubble).width, params(bubble).x);
        assertEquals(0, params(bubble).y);
    }
}
