/*
 * Runs trip announcements from start to end through the bubble service, the popup window and the
 * backend, with real socket and HTTP traffic. The backend emits a trip for a driver only after
 * that driver's service has joined its room. The service then posts SearchTrip and fills the
 * popup, and accepting, rejecting, a timeout or removal hides it again. Frames are paused and
 * location is granted before each test. Backend log lines are the main way the tests see what was
 * sent, and each test uses its own driver id so the shared log does not mix them.
 */
package com.dormeto;

import android.app.KeyguardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.airbnb.android.react.lottie.LottieAnimationViewManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3, 11, 12 and 16: the app's packages, and the bubble service as showFloatingBubble starts it,
 * against the backend stand-in.
 */
public class TripFlowTest extends AppHarness {

    @Before
    public void grantAndPauseFrames() {
        // Location is granted so the bubble service can receive the fixes simulated below.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The popup's endless animations would keep the looper busy.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The popup is the window that holds the accept button.
     */
    private View popup() {
        return window(R.id.acceptButton);
    }

    private void announce(String reference, String driverId) throws InterruptedException {
        // Waiting for join-room first means the trip is not announced before the service is
        // listening for it.
        waitFor(() -> backend.log().contains("socket join-room " + driverId));
        backend.addTrip(trip(reference, driverId));
    }

    private String text(int id) {
        return ((TextView) popup().findViewById(id)).getText().toString();
    }

    @Test
    public void appHostGivesBothModulesAndLottieAndShowFloatingBubbleAddsTheThreeWindows() {
        // The host gives exactly two modules and one view manager, the Lottie one.
        assertEquals(2, host.createNativeModules(reactContext).size());
        assertEquals("DormeTo", module.getName());
        assertEquals("Socket", socketModule.getName());
        List<Object> managers = host.createViewManagers(reactContext);
        assertEquals(1, managers.size());
        assertTrue(managers.get(0) instanceof LottieAnimationViewManager);

        ServiceController<BubbleService> service = showBubble(config("d-win", ""));

        assertNotNull(window(R.id.ic_bubble));
        assertEquals(View.GONE, popup().getVisibility());
        assertEquals(4, windows().size()); // MainActivity's, the bubble, the trash and the popup
        assertEquals("BUBBLE_BUTTON", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        Answer bad = new Answer();
        // Malformed config JSON rejects the promise instead of starting the service.
        module.showFloatingBubble("{driverId:", bad);
        assertNotNull(bad.error);
    }

    @Test
    public void announcedTripIsSearchedWithTheLastFixShownAndAccepted() throws Exception {
        connectSocket();
        // The sound and the photo base both point at the backend's files, so their downloads show
        // up in its log.
        ServiceController<BubbleService> service = showBubble(config("d-acc", "\"popup\":{\"sound\":\"http://127.0.0.1:" + backend.httpPort()
                + "/files/sound.wav\",\"urlBasePhoto\":\"http://127.0.0.1:" + backend.httpPort() + "/files/\"},"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        // The service must hold the fix before the announcement, because the search sends the last
        // known position.
        shadowOf(service.get().getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> service.get().latitude == -23.5);

        announce("t-acc", "d-acc");
        waitFor(() -> popup().getVisibility() == View.VISIBLE);

        // The search is posted under this driver's user id with the driver id and the last fix in
        // its body.
        assertTrue(backend.log().stream().anyMatch(line -> line.startsWith("POST /Trip/SearchTrip userid=u-d-acc")
                && line.contains("\"driverId\":\"d-acc\"") && line.contains("\"latitude\":-23.5,\"longitude\":-46.6")));
        assertEquals("R$ 30.00", text(R.id.priceText));
        assertEquals("KM/R$ 3.00", text(R.id.kmMoneyText));
        // The price is shown with two decimals, and the customer's full name is shown shortened to
        // "Ana Maria".
        assertEquals("Ana Maria", text(R.id.userNameText));
        // The photo (urlBasePhoto plus customerImage) and the sound are both fetched. These
        // requests carry no user id.
        waitFor(() -> backend.log().contains("GET /files/photo.png userid=null")
                && backend.log().contains("GET /files/sound.wav userid=null"));

        // Accepting hides the popup, posts AcceptTrip once, opens MainActivity and leaves the
        // backend a message naming the trip.
        popup().findViewById(R.id.acceptButton).performClick();
        waitFor(() -> popup().getVisibility() == View.GONE);
        assertEquals(1, requests("/Trip/AcceptTrip userid=u-d-acc"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        waitFor(() -> !backend.messages().isEmpty());
        assertTrue(backend.messages().get(0).contains("\"tripReference\":\"t-acc\""));
    }

    @Test
    public void tripIconRejectsAndHides() throws Exception {
        connectSocket();
        showBubble(config("d-rej", ""));
        announce("t-rej", "d-rej");
        waitFor(() -> popup().getVisibility() == View.VISIBLE);

        // Tapping the trip icon rejects the trip: RejectTrip is posted once and AcceptTrip never.
        popup().findViewById(R.id.tripIcon).performClick();

        waitFor(() -> popup().getVisibility() == View.GONE);
        waitFor(() -> requests("/Trip/RejectTrip userid=u-d-rej") == 1);
        assertEquals(0, requests("/Trip/AcceptTrip userid=u-d-rej"));
    }

    @Test
    public void countdownEndHidesAndSendsNothing() throws Exception {
        connectSocket();
        showBubble(config("d-time", ""));
        announce("t-time", "d-time");
        waitFor(() -> popup().getVisibility() == View.VISIBLE);

        // 21 s passes the trip's 20 s acceptance limit, so the popup hides. Settling then confirms
        // neither accept nor reject was posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));

        assertEquals(View.GONE, popup().getVisibility());
        settle();
        assertEquals(0, requests("/Trip/AcceptTrip userid=u-d-time") + requests("/Trip/RejectTrip userid=u-d-time"));
    }

    @Test
    public void removedTripHidesAndAnnouncementsWhilePopupShowsAreIgnored() throws Exception {
        connectSocket();
        showBubble(config("d-rem", ""));
        announce("t-rem", "d-rem");
        waitFor(() -> popup().getVisibility() == View.VISIBLE);

        // The backend logs the second announcement, but while the popup shows it starts no search,
        // so SearchTrip stays at one.
        backend.addTrip(trip("t-rem-2", "d-rem"));
        waitFor(() -> backend.log().contains("socket trip-available added t-rem-2"));
        settle();
        assertEquals(1, requests("/Trip/SearchTrip userid=u-d-rem"));

        // Removing the shown trip on the backend hides the popup.
        backend.removeTrip("t-rem");
        waitFor(() -> popup().getVisibility() == View.GONE);
    }

    @Test
    public void withShowOnlyInBackgroundTheAppInFrontIgnoresAnnouncements() throws Exception {
        connectSocket();
        // MainActivity from startApp is still in front, so with showOnlyInBackground the
        // announcement starts no search.
        showBubble(config("d-bg", "\"popup\":{\"showOnlyInBackground\":true},"));
        announce("t-bg", "d-bg");
        waitFor(() -> backend.log().contains("socket trip-available added t-bg"));
        settle();
        assertEquals(0, requests("/Trip/SearchTrip userid=u-d-bg"));

        // Another activity is paused and stopped, after which a new announcement does show the
        // popup.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        backend.addTrip(trip("t-bg-2", "d-bg"));
        waitFor(() -> popup().getVisibility() == View.VISIBLE);
    }

    @Test
    public void onALockedScreenTheAppOpensInsteadOfSearching() throws Exception {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        connectSocket();
        showBubble(config("d-lock", ""));
        // Earlier activity starts are cleared so the next one seen comes from the announcement.
        shadowOf(app).clearNextStartedActivities();
        announce("t-lock", "d-lock");

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, requests("/Trip/SearchTrip userid=u-d-lock"));
    }

    @Test
    public void firestoreTripsAreSearchedAfterANotFoundAndHideWhenTaken() throws Exception {
        // Trips come from Firestore documents instead of the socket. The first document names a
        // trip the backend does not have, so its search finds nothing and the popup stays hidden.
        showBubble(config("d-fs", "").replace("\"enableSocket\":true", "\"enableFirestore\":true"));
        FirebaseFirestore db = FirebaseFirestore.getInstance(FirebaseApp.initializeApp(app));
        Map<String, Object> ghost = new HashMap<>();
        ghost.put("callingDriver", "d-fs");
        ghost.put("tripReference", "a-ghost");
        db.collection("trips").document("a-ghost").set(ghost);
        waitFor(() -> requests("/Trip/SearchTrip userid=u-d-fs") == 1);
        settle();
        assertEquals(View.GONE, popup().getVisibility());

        // The backend gets the trip before its document exists, so this second search succeeds and
        // the popup shows.
        backend.addTrip(trip("t-fs", "d-fs"));
        Map<String, Object> real = new HashMap<>(ghost);
        real.put("tripReference", "t-fs");
        db.collection("trips").document("t-fs").set(real);
        db.collection("trips").document("a-ghost").delete();
        waitFor(() -> popup().getVisibility() == View.VISIBLE);
        assertEquals(2, requests("/Trip/SearchTrip userid=u-d-fs"));

        // Once the document names another driver, the trip counts as taken and the popup hides.
        real.put("driverId", "someone-else");
        db.collection("trips").document("t-fs").set(real);
        waitFor(() -> popup().getVisibility() == View.GONE);
    }

    @Test
    public void hideFloatingBubbleStopsTheServiceAndItsClients() throws Exception {
        connectSocket();
        ServiceController<BubbleService> service = showBubble(config("d-hide", ""));
        // The bubble service listens for trip-available on the shared socket.
        assertTrue(sockets.SocketManager.getSocket().hasListeners("trip-available"));

        module.hideFloatingBubble(new Answer());
        Intent hide = shadowOf(app).getNextStartedService();
        // hideFloatingBubble sends the service a start intent with action "1". The test delivers
        // it as start id 2, and the service stops itself.
        assertEquals("1", hide.getAction());
        service.withIntent(hide).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // Only MainActivity's window is left, and the service's trip-available listener is gone
        // from the still-open socket.
        assertEquals(1, windows().size());
        assertTrue(!sockets.SocketManager.getSocket().hasListeners("trip-available"));
    }
}
