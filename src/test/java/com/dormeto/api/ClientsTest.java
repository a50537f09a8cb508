/*
 * Drives the trip clients against the harness's local backend and checks, through a Recorder set
 * as their listener, which callbacks each client fires and in what order. Each test builds a
 * client and makes it talk to the backend, a throwaway HTTP server, a freed port, or a socket
 * handler called by hand. It then calls expect, which waits for the callbacks, compares the whole
 * recorded list and clears it. Because expect clears the shared recorder, each step's events must
 * be asserted before the next step starts, or they would be counted against that step.
 */
package com.dormeto.api;

import com.dormeto.AppHarness;
import com.dormeto.model.ApiRequest;
import com.dormeto.model.Trip;
import com.dormeto.model.config.ConnectionConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import events.BubbleEventListener;

import io.socket.emitter.Emitter;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sockets.SocketManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The trip clients' rules: RestClient's outcomes, and how SocketClient and FirestoreClient hand on
 * added, modified, removed and reference-less trips. The recorder listens where the hand-ons end.
 */
public class ClientsTest extends AppHarness {

    static class Recorder extends BubbleEventListener {
        /**
         * Synchronized because the clients may call back from their own threads while the test
         * thread waits on and reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onTripFound(Trip trip) {
            // isLiquid and isBoxPrice are joined without a space, so "found r-1 01 false" reads as
            // isLiquid "0", isBoxPrice "1", enablePrice false.
            events.add("found " + trip.tripReference + " " + trip.isLiquid + trip.isBoxPrice + " " + trip.enablePrice);
        }

        @Override
        public void onSearchEnded() {
            events.add("ended");
        }

        @Override
        public void onTripAvailable() {
            events.add("available");
        }

        @Override
        public void onRouteChanged(String tripReference) {
            events.add("route " + tripReference);
        }

        @Override
        public void onOpenApp() {
            events.add("open");
        }

        @Override
        public void onTripRejected() {
            events.add("rejected");
        }
    }

    private final Recorder recorder = new Recorder();

    /**
     * A new client per call, built with configIsBoxPrice "1" and enablePrice false, the values the
     * found event is expected to carry.
     */
    private RestClient rest(String baseUrl, String token) {
        ConnectionConfig connection = new ConnectionConfig();
        connection.apiBaseUrl = baseUrl;
        connection.apiTokenAuthorization = token;
        connection.configIsBoxPrice = "1";
        connection.enablePrice = false;
        return new RestClient.Builder().connectionConfig(connection).listener(recorder).userId("u-rest").build();
    }

    private void expect(String... events) throws InterruptedException {
        // With no expected events this wait passes at once, so expect() with no arguments only
        // settles and then asserts that nothing at all arrived.
        waitFor(() -> recorder.events.size() >= events.length);
        // Settling lets late callbacks land, so an extra event after the expected ones fails the
        // exact comparison instead of leaking into the next call.
        settle();
        assertEquals(List.of(events), recorder.events);
        recorder.events.clear();
    }

    @Test
    public void searchFindsTheTripOrEndsOnFalseStatusEmptyDataErrorCodeAndFailure() throws Exception {
        String base = "http://127.0.0.1:" + backend.httpPort() + "/";
        backend.addTrip(trip("r-1", "rest-d"));
        rest(base, "test-token").searchTrip(ApiRequest.search("rest-d", "u-rest", 1, 2));
        expect("found r-1 01 false");

        rest(base, "test-token").searchTrip(ApiRequest.search("nobody", "u-rest", 1, 2));
        expect("ended");

        // A server that always answers status true with an empty data array; the search must still
        // end, so a true status alone does not count as a found trip.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            byte[] body = "{\"status\":true,\"data\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        rest("http://127.0.0.1:" + empty.getAddress().getPort() + "/", "test-token").searchTrip(ApiRequest.search("rest-d", "u", 1, 2));
        expect("ended");
        empty.stop(0);

        // The backend answers 401 to a token other than the one it was started with.
        rest(base, "wrong-token").searchTrip(ApiRequest.search("rest-d", "u-rest", 1, 2));
        expect("ended");

        int closed;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago, so the
        // request fails to connect rather than getting any response.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        rest("http://127.0.0.1:" + closed + "/", "test-token").searchTrip(ApiRequest.search("rest-d", "u-rest", 1, 2));
        expect("ended");
    }

    @Test
    public void acceptOpensTheAppOnlyWhenTakenAndRejectIsReported() throws Exception {
        String base = "http://127.0.0.1:" + backend.httpPort() + "/";
        Trip trip = new Trip();
        trip.tripReference = "r-2";
        backend.addTrip(trip("r-2", "rest-d2"));
        // Reject comes before accept: the backend only records the denial, so the same driver can
        // still take the trip afterwards.
        rest(base, "test-token").rejectTrip(ApiRequest.reject("rest-d2", trip));
        expect("rejected");

        rest(base, "test-token").acceptTrip(ApiRequest.accept("rest-d2", trip));
        expect("open");
        // r-2 is now taken, so the backend answers 404 and no callback at all is expected.
        rest(base, "test-token").acceptTrip(ApiRequest.accept("other", trip));
        expect();
    }

    @Test
    public void socketClientHandsOnAddedModifiedRemovedAndDropsAMissingReference() throws Exception {
        connectSocket();
        SocketClient client = new SocketClient.Builder().driverId("sock-d").listener(recorder).build();
        client.searchTrip("sock-d");
        // Wait until the backend has put the driver in its room; a trip announced before that goes
        // to an empty room and is never seen.
        waitFor(() -> backend.log().contains("socket join-room sock-d"));
        backend.addTrip(trip("s-1", "sock-d"));
        expect("available");

        // Takes the client's registered handler from the shared socket to feed it payloads the
        // backend never sends.
        Emitter.Listener onTrip = SocketManager.getSocket().listeners("trip-available").get(0);
        // Expected outcome of these five calls: upper-case MODIFIED is handed on as available, and
        // removed as a route change. The added event without a reference, the removed event
        // without data and the event without a type hand on nothing.
        onTrip.call(new JSONObject("{\"type\":\"MODIFIED\",\"data\":{\"tripReference\":\"s-1\"}}"));
        onTrip.call(new JSONObject("{\"type\":\"removed\",\"data\":{\"tripReference\":\"s-1\"}}"));
        onTrip.call(new JSONObject("{\"type\":\"added\",\"data\":{}}"));
        onTrip.call(new JSONObject("{\"type\":\"removed\"}"));
        onTrip.call(new JSONObject("{\"data\":{\"tripReference\":\"s-1\"}}"));
        expect("available", "route s-1");

        // finish must take the handler off the shared socket, which outlives this client.
        client.finish();
        assertFalse(SocketManager.getSocket().hasListeners("trip-available"));
    }

    @Test
    public void firestoreClientHandsOnAddedModifiedRemovedAndDropsAMissingReference() throws Exception {
        // The first write has no tripReference, so nothing is handed on; the later writes change
        // the same document and each shows as available.
        FirestoreClient client = new FirestoreClient.Builder().driverId("fs-d").context(app).listener(recorder).build();
        client.start();
        CollectionReference trips = FirebaseFirestore.getInstance(FirebaseApp.initializeApp(app)).collection("trips");
        Map<String, Object> document = new HashMap<>();
        document.put("callingDriver", "fs-d");
        trips.document("f-0").set(document);
        expect();

        // A numeric reference is accepted and later reaches the route callback as "42".
        document.put("tripReference", 42);
        trips.document("f-0").set(document);
        expect("available");
        document.put("price", 10);
        trips.document("f-0").set(document);
        expect("available");
        trips.document("f-0").delete();
        expect("route 42");

        // The reused map still holds callingDriver fs-d and a reference, so f-1 would match;
        // nothing arriving shows that finish stopped the listening.
        client.finish();
        document.put("tripReference", "f-1");
        trips.document("f-1").set(document);
        expect();
    }
}
