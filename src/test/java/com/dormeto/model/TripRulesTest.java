/*
 * Parses trips from inline JSON with Trip.fromJson and checks the texts and amounts derived from
 * them. It then inflates the real popup layout under Robolectric to check TripPopup's waypoint
 * text, accept timeout, field visibility and sound playback. Last, it parses ApiRequest's bodies
 * back with org.json. The popup tests advance time only by idling the main looper, so the timeout
 * fires when the test moves the clock. The sound test runs a local HTTP server and counts its
 * downloads with a semaphore, so it knows when each bind's download has been served.
 */
package com.dormeto.model;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.bubble.TripPopup;

import com.dormeto.AppHarness;
import com.dormeto.R;
import com.dormeto.model.config.PopupConfig;

import events.BubbleEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the popup shows a trip by (Trip's texts and money, TripPopup's waypoints, time limit,
 * enabled fields and sound) and the request bodies ApiRequest writes.
 */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {

    private static Trip trip(String json) {
        return Trip.fromJson(json);
    }

    @Test
    public void priceFollowsIsLiquidAndAddsRewardAndLongDistance() {
        // Shared amounts: price 30, driverValue 24 and a reward of 5.
        String money = "\"price\":30,\"driverValue\":24,\"rewardTrip\":{\"value\":5},";
        // With isLiquid "0" the base is price: 30 + 5 + 2.5 long distance = 37.50.
        assertEquals("R$ 37.50", trip("{" + money + "\"isLiquid\":\"0\",\"tripLongDistance\":{\"value\":2.5}}").getTripPrice());
        // With isLiquid "1" the base is driverValue: 24 + 5 + 2.5 = 31.50; the long distance value
        // is read from a string as well as from a number.
        assertEquals("R$ 31.50", trip("{" + money + "\"isLiquid\":\"1\",\"tripLongDistance\":{\"value\":\"2.5\"}}").getTripPrice());
        // A missing isLiquid also gives the driverValue base, and an unreadable long distance adds
        // nothing: 24 + 5 = 29.00.
        assertEquals("R$ 29.00", trip("{" + money + "\"tripLongDistance\":{\"value\":\"x\"}}").getTripPrice());
        // A zero price shows as "-" even though driverValue is set.
        assertEquals("-", trip("{\"price\":0,\"driverValue\":24}").getTripPrice());
        // getPrice takes its liquid flag from the argument, whatever the trip's own isLiquid: "1"
        // gives 24 + 5 = 29, and null gives 30 + 5 = 35.
        assertEquals(29.0, trip("{" + money + "\"isLiquid\":\"1\"}").getPrice("1"), 0.001);
        assertEquals(35.0, trip("{" + money + "\"isLiquid\":\"1\"}").getPrice(null), 0.001);
    }

    @Test
    public void bonusAddsTheLongDistanceValueInTheConfiguredMoney() {
        // A trip without a reward or a long distance has no bonus text at all.
        assertEquals("", trip("{}").getBonus());
        // Reward and long distance add up, 5 + 2.5, in the default R$ money.
        assertEquals("+ R$ 7.50", trip("{\"rewardTrip\":{\"value\":5},\"tripLongDistance\":{\"value\":2.5}}").getBonus());
        // The money sign comes from the configGenerals entry keyed typeMoney.
        assertEquals("+ US$ 2.00", trip("{\"tripLongDistance\":{\"value\":2},"
                + "\"configGenerals\":[{\"key\":\"typeMoney\",\"value\":\"US$\"}]}").getBonus());
    }

    @Test
    public void kmAndHourMoneyNeedBoxPriceAndNumericEstimates() {
        // The expected values fit price over total distance, 30 / (7.5 + 2.5 km) = 3.00, and price
        // per hour over total time, 30 / ((20 + 10) / 60 h) = 60.00.
        String estimate = "\"price\":30,\"distance\":7.5,\"estimatedTripTime\":20,\"isLiquid\":\"0\","
                + "\"estimative\":{\"duration\":{\"text\":\"10 mins\"},\"distance\":{\"text\":\"2.5 km\"}}";
        Trip box = trip("{" + estimate + ",\"isBoxPrice\":\"1\"}");
        assertEquals("3.00", box.getKmMoney());
        assertEquals("60.00", box.getHourMoney());
        // The same estimate without box price gives empty texts.
        Trip noBox = trip("{" + estimate + ",\"isBoxPrice\":\"0\"}");
        assertEquals("", noBox.getKmMoney());
        assertEquals("", noBox.getHourMoney());
        // Estimate texts with no number in them give empty texts even with box price on.
        Trip noNumbers = trip("{\"isBoxPrice\":\"1\",\"estimative\":{\"duration\":{\"text\":\"soon\"},\"distance\":{\"text\":\"near\"}}}");
        assertEquals("", noNumbers.getKmMoney());
        assertEquals("", noNumbers.getHourMoney());
    }

    @Test
    public void multiplierUserNameAndRating() {
        // A multiplier of 1 shows nothing.
        assertEquals("", trip("{\"price\":30,\"multiplierDynamic\":1}").getTripMultiplier());
        // The amount shown is price divided by the multiplier: 30 / 1.5 = 20.00.
        assertEquals("1.5x = R$ 20.00", trip("{\"price\":30,\"isLiquid\":\"0\",\"multiplierDynamic\":1.5}").getTripMultiplier());
        // Only the first two words of the customer's name are kept; a single word stays as it is.
        assertEquals("Ana Maria", trip("{\"nameCustomer\":\"Ana Maria Souza\"}").getUserName());
        assertEquals("Ana", trip("{\"nameCustomer\":\"Ana\"}").getUserName());
        // A count of one trip takes the singular word.
        assertEquals("4.8 - 1 viagem", trip("{\"ratingCustomer\":4.8,\"quantityTripsCustomer\":1}").getUserRating());
    }

    @Test
    public void popupCountsWaypointsAndDefaultsTheTimeLimitTo30Seconds() {
        ShadowChoreographer.setPaused(true);
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.bubble_popup_view, null);
        List<Trip> dismissed = new ArrayList<>();
        TripPopup popup = new TripPopup.Builder().setContext(RuntimeEnvironment.getApplication()).setConfig(new PopupConfig())
                .setView(view).setListener(new BubbleEventListener() {
                    @Override
                    public void onTripDismissed(Trip trip) {
                        dismissed.add(trip);
                    }
                }).build();

        // One waypoint gives the singular text; timeLimitToAccept "abc" is not a number, so the
        // default limit applies.
        popup.bindTrip(trip("{\"tripWayPoints\":[{}],\"timeLimitToAccept\":\"abc\",\"quantityTripsCustomer\":9}"));
        assertEquals("+1 parada", ((TextView) view.findViewById(R.id.waypointsText)).getText().toString());
        // Looper time moves only through these idles: at 29 seconds the trip is still shown, and
        // at 31 it has been dismissed exactly once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(dismissed.isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, dismissed.size());

        // Three waypoints give the plural text.
        popup.bindTrip(trip("{\"tripWayPoints\":[{},{},{}]}"));
        assertEquals("+3 paradas", ((TextView) view.findViewById(R.id.waypointsText)).getText().toString());

        // The binds above hid the fields they had disabled; a trip that enables them shows them.
        popup.bindTrip(trip("{\"enablePrice\":true,\"enablePayment\":true,\"enableOrigin\":true}"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.priceText).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.paymentText).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.originText).getVisibility());
    }

    @Test
    public void aSoundDownloadedAfterTheTripWasAcceptedOrHiddenStaysSilent() throws Exception {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // Serves four zero bytes and releases one permit after each response, so each bind's
        // download can be awaited on its own.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Semaphore served = new Semaphore(0);
        server.createContext("/sound.wav", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
            served.release();
        });
        server.start();
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the test can check whether any of them is
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Gives the shadow player a 600-second media entry for the cache file the popup is
        // expected to save the sound to, so a player set to that path can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getCacheDir(), "temp_sound.mp3").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        PopupConfig config = new PopupConfig();
        config.sound = "http://127.0.0.1:" + server.getAddress().getPort() + "/sound.wav";
        View view = LayoutInflater.from(app).inflate(R.layout.bubble_popup_view, null);
        TripPopup popup = new TripPopup.Builder().setContext(app).setConfig(config).setView(view)
                .setListener(new BubbleEventListener() { }).build();
        try {
            popup.bindTrip(trip("{}"));
            // Accepting before the download finishes must keep the late sound from starting.
            view.findViewById(R.id.acceptButton).performClick();
            awaitDownload(served);
            assertTrue(players.stream().noneMatch(MediaPlayer::isPlaying));

            popup.bindTrip(trip("{}"));
            // The download still completes after stopSound and reset, and the sound must stay
            // silent.
            popup.stopSound();
            popup.reset(); // as the popup's hide does
            awaitDownload(served);
            assertTrue(players.stream().noneMatch(MediaPlayer::isPlaying));

            // A bind left alone must play, which shows that the two silent checks above are not
            // silent for some other reason.
            popup.bindTrip(trip("{}"));
            AppHarness.waitFor(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Waits until the server has sent the sound, then runs the main looper for the callback.
     */
    private static void awaitDownload(Semaphore served) throws InterruptedException {
        // Fails after 10 seconds without a served request instead of hanging.
        assertTrue(served.tryAcquire(10, TimeUnit.SECONDS));
        AppHarness.settle();
    }

    @Test
    public void requestBodiesParseBackAsJson() throws Exception {
        // The reference holds a quote and the driver id a backslash, so the asserts below prove
        // both are escaped when the bodies are written.
        Trip trip = trip("{\"tripReference\":\"t\\\"1\",\"userId\":7,\"status\":\"pre_accepted\","
                + "\"estimative\":{\"duration\":{\"value\":600}}}");
        // Accept, reject and search bodies each wrap their object as the first entry of a
        // stdObject array.
        JSONObject accept = new JSONObject(ApiRequest.accept("d\\1", trip)).getJSONArray("stdObject").getJSONObject(0);
        assertEquals("d\\1", accept.getString("driverId"));
        assertEquals("t\"1", accept.getString("tripReference"));
        // The arrival time comes from estimative.duration.value; with no estimative distance, the
        // arrival distance is null.
        assertEquals(600, accept.getInt("estimatedTimeDriverArrival"));
        assertTrue(accept.isNull("distanceDriverArrival"));

        // A null driver id is written as an empty string.
        JSONObject reject = new JSONObject(ApiRequest.reject(null, trip)).getJSONArray("stdObject").getJSONObject(0);
        assertEquals("", reject.getString("driverId"));

        JSONObject search = new JSONObject(ApiRequest.search("d", "u", -23.5, -46.6)).getJSONArray("stdObject").getJSONObject(0);
        // The fourth argument of search is the longitude.
        assertEquals(-46.6, search.getJSONObject("location").getDouble("longitude"), 0);
        assertEquals("u", search.getString("userId"));
        // listTripsDenied is present even when empty.
        assertEquals(0, search.getJSONArray("listTripsDenied").length());

        trip.tripReference = "t1";
        // The bot message body is read without a stdObject wrapper; its type id is "2" while the
        // status is pre_accepted and "1" once it is accepted.
        assertEquals("2", new JSONObject(ApiRequest.sendMessageBot(trip)).getString("chatBotTripTypeId"));
        trip.status = "accepted";
        assertEquals("1", new JSONObject(ApiRequest.sendMessageBot(trip)).getString("chatBotTripTypeId"));
    }
}
