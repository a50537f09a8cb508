/*
 * Listens on the socket held by SocketManager for trip-available events, forwards them to a
 * BubbleEventListener, and joins the driver's room on the server. searchTrip must run first: it
 * fetches the socket, registers both handlers, and joins at once if the socket is already
 * connected. The connect handler rejoins on each later connection. finish() detaches both handlers
 * but does not close the socket.
 */
package com.dormeto.api;

import sockets.SocketManager;

import bubble2.BubbleLogger;

import events.BubbleEventListener;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class SocketClient {

    private static final String EVENT_JOIN_ROOM      = "join-room";
    private static final String EVENT_TRIP_AVAILABLE = "trip-available";

    /**
     * The socket stays null until searchTrip fetches it from SocketManager, so finish() and
     * joinRoom do nothing before then.
     */
    private Socket socket;
    private String driverId;
    private BubbleEventListener listener;

    public static final class Builder {
        private String driverId;
        private BubbleEventListener listener;

        public SocketClient build() {
            return new SocketClient(this);
        }

        public Builder driverId(String driverId) {
            this.driverId = driverId;
            return this;
        }

        public Builder listener(BubbleEventListener listener) {
            this.listener = listener;
            return this;
        }
    }

    private SocketClient(Builder builder) {
        this.driverId = builder.driverId;
        this.listener = builder.listener;
    }

    // ==================== LIFECYCLE ====================

    public void finish() {
        if (socket != null) {
            BubbleLogger.logDebug("Removendo listeners do Socket");
            // off(event) with no handler argument drops every handler for trip-available on this
            // socket, not only onSearchTrip, whereas the connect handler is removed by reference.
            socket.off(EVENT_TRIP_AVAILABLE);
            socket.off("connect", onSocketConnect);
        }
    }

    /**
     * This runs on every connect event the socket emits, so the room join is repeated for each
     * one.
     */
    private final Emitter.Listener onSocketConnect = args -> {
        BubbleLogger.logDebug("SocketClient: conectado, entrando na sala do motorista");
        joinDriverRoom();
    };

    // ==================== EVENTOS ====================

    private final Emitter.Listener onSearchTrip = args -> {
        try {
            // args[0] is expected to be a JSONObject with a string type and an optional data
            // object. A missing type, no argument, or another argument type throws and is caught
            // below.
            JSONObject payload = (JSONObject) args[0];
            JSONObject data = payload.optJSONObject("data");
            // The type is lowercased so ADDED, Added and added match alike, and other types, e.g.
            // "unknown", are ignored.
            String dataEvent = payload.getString("type").toLowerCase();
            String tripReference = null;

            if (data != null) {
                // optString with a null fallback yields null when tripReference is absent, and
                // such events then trigger no callback.
                tripReference = data.optString("tripReference", null);
            }

            if ("added".equals(dataEvent) || "modified".equals(dataEvent)) {
                BubbleLogger.logDebug("tripReference entrando: " + tripReference);
                if (tripReference != null) {
                    listener.onTripAvailable();
                }

            } else if ("removed".equals(dataEvent)) {
                BubbleLogger.logDebug("tripReference removendo: " + tripReference);
                if (tripReference != null) {
                    listener.onTripRemoved(tripReference);
                }
            }

        } catch (Exception e) {
            BubbleLogger.logDebug("onSearchTrip error: " + e.getMessage());
        }
    };

    // ==================== SALA ====================

    public void joinDriverRoom() {
        // A null or empty driverId is rejected here, before joinRoom repeats its own check.
        if (driverId == null || driverId.isEmpty()) {
            BubbleLogger.logDebug("Cannot join driver room - driverId is null or empty");
            return;
        }
        joinRoom(driverId);
    }

    public void joinRoom(String roomId) {
        // Nothing is sent unless socket is set, connected() is true and roomId is non-empty.
        // Otherwise the attempt is only logged.
        if (socket != null && socket.connected() && roomId != null && !roomId.isEmpty()) {
            try {
                JSONObject obj = new JSONObject();
                // The room id is sent under the key driverId, e.g. {"driverId":"abc"}.
                obj.put("driverId", roomId);
                socket.emit(EVENT_JOIN_ROOM, obj);
                BubbleLogger.logDebug("Joined room: " + roomId);
            } catch (Exception e) {
                BubbleLogger.logDebug("Error creating join-room object: " + e.getMessage());
            }
        } else {
            BubbleLogger.logDebug("Cannot join room - socket not connected or roomId is invalid");
        }
    }

    // ==================== BUSCA DE VIAGEM ====================

    public void searchTrip(String tripData) {
        // The socket is re-read from SocketManager on every call, so a socket replaced there since
        // the last call is picked up.
        socket = SocketManager.getSocket();

        if (socket == null) {
            BubbleLogger.logDebug("Socket não disponível — chame connectSocket antes");
            return;
        }

        BubbleLogger.logDebug("Iniciando viagem disponível por Socket");

        // Calling off before on keeps one handler per event when searchTrip is called repeatedly;
        // for trip-available this also removes handlers added elsewhere.
        socket.off(EVENT_TRIP_AVAILABLE);
        socket.on(EVENT_TRIP_AVAILABLE, onSearchTrip);

        socket.off("connect", onSocketConnect);
        socket.on("connect", onSocketConnect);

        // onSocketConnect handles the "connect" event. This branch joins right away when
        // connected() is already true.
        if (socket.connected()) {
            joinDriverRoom();
        }
    }
}
