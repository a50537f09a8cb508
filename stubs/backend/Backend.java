/*
 * Stand-in for the app's backend (its REST API, its socket.io server and its files), which can't be
 * had here. It listens on 127.0.0.1 only and holds the trips it is given.
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * REST: POST Trip/SearchTrip, Trip/AcceptTrip, Trip/RejectTrip and ChatBotTrip/SendMessage (401
 * unless the "token" header is the one it was started with), GET files/NAME from its files folder.
 * socket.io: "join-room" {driverId} joins that driver's room; a new trip is announced there as
 * "trip-available" {type:"added"}, a taken or removed one as {type:"removed"}. "driver-location"
 * events are logged.
 */
public class Backend {
    private static final String HOST = "127.0.0.1";

    private final String token;
    private final Path files;
    private final List<JsonObject> trips = new ArrayList<>();
    private final Map<String, String> takenBy = new HashMap<>();
    private final Map<String, Set<String>> deniedBy = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private SocketIOServer socket;

    public Backend(String token, Path files) {
        this.token = token;
        this.files = files;
    }

    /**
     * Starts both servers; port 0 takes a free port.
     */
    public void start(int httpPort, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();

        Configuration configuration = new Configuration();
        configuration.setHostname(HOST);
        configuration.getSocketConfig().setReuseAddress(true);
        // A ping answers the long poll that a client upgrading to websocket waits on.
        configuration.setPingInterval(1000);
        if (socketPort == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                socketPort = free.getLocalPort();
            }
        }
        configuration.setPort(socketPort);
        socket = new SocketIOServer(configuration);
        socket.addEventListener("join-room", Map.class, (client, data, ack) -> {
            String driverId = String.valueOf(data.get("driverId"));
            log("socket join-room " + driverId);
            client.joinRoom(driverId);
        });
        socket.addEventListener("driver-location", Map.class, (client, data, ack) -> log("socket driver-location " + data));
        socket.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (socket != null) socket.stop();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socket.getConfiguration().getPort();
    }

    /**
     * The requests received, one line each.
     */
    public List<String> log() {
        return new ArrayList<>(log);
    }

    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    /**
     * Holds the trip and announces it to its calling driver.
     */
    public synchronized void addTrip(JsonObject trip) {
        trips.add(trip);
        announce(trip, "added");
    }

    public synchronized void removeTrip(String tripReference) {
        JsonObject trip = find(tripReference);
        if (trip != null) {
            trips.remove(trip);
            announce(trip, "removed");
        }
    }

    private void announce(JsonObject trip, String type) {
        if (socket == null || !trip.has("callingDriver")) return;
        Map<String, Object> data = new HashMap<>();
        data.put("tripReference", trip.get("tripReference").getAsString());
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", type);
        payload.put("data", data);
        socket.getRoomOperations(trip.get("callingDriver").getAsString()).sendEvent("trip-available", payload);
        log("socket trip-available " + type + " " + data.get("tripReference"));
    }

    private JsonObject find(String tripReference) {
        for (JsonObject trip : trips) {
            if (trip.get("tripReference").getAsString().equals(tripReference)) return trip;
        }
        return null;
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String userId = exchange.getRequestHeaders().getFirst("userid");
        log(exchange.getRequestMethod() + " " + path + " userid=" + userId + (body.isEmpty() ? "" : " " + body));
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                Path file = files.resolve(path.substring("/files/".length())).normalize();
                if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "");
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
                return;
            }
            if (!token.equals(exchange.getRequestHeaders().getFirst("token"))) {
                send(exchange, 401, "{\"message\":\"unauthorized\"}");
                return;
            }
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                switch (path) {
                    case "/Trip/SearchTrip":
                        send(exchange, 200, search(first(request)).toString());
                        break;
                    case "/Trip/AcceptTrip":
                        send(exchange, 200, accept(first(request)));
                        break;
                    case "/Trip/RejectTrip":
                        send(exchange, 200, reject(first(request)));
                        break;
                    case "/ChatBotTrip/SendMessage":
                        messages.add(request.toString());
                        send(exchange, 200, "{}");
                        break;
                    default:
                        send(exchange, 404, "{}");
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    private static JsonObject first(JsonObject request) {
        return request.getAsJsonArray("stdObject").get(0).getAsJsonObject();
    }

    /**
     * The first trip calling this driver that is neither taken nor denied by it.
     */
    private JsonObject search(JsonObject request) {
        String driverId = request.get("driverId").getAsString();
        JsonArray data = new JsonArray();
        for (JsonObject trip : trips) {
            String reference = trip.get("tripReference").getAsString();
            if (trip.has("callingDriver") && driverId.equals(trip.get("callingDriver").getAsString())
                    && !takenBy.containsKey(reference)
                    && !deniedBy.getOrDefault(reference, Collections.emptySet()).contains(driverId)) {
                data.add(trip);
                break;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", data.size() > 0);
        answer.add("data", data);
        return answer;
    }

    private String accept(JsonObject request) {
        JsonObject trip = find(request.get("tripReference").getAsString());
        if (trip == null || takenBy.containsKey(trip.get("tripReference").getAsString())) {
            return null;
        }
        takenBy.put(trip.get("tripReference").getAsString(), request.get("driverId").getAsString());
        announce(trip, "removed");
        return trip.toString();
    }

    private String reject(JsonObject request) {
        JsonObject trip = find(request.get("tripReference").getAsString());
        if (trip == null) return null;
        deniedBy.computeIfAbsent(trip.get("tripReference").getAsString(), r -> new HashSet<>())
                .add(request.get("driverId").getAsString());
        return trip.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            send(exchange, 404, "{\"message\":\"no such trip\"}");
            return;
        }
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Loads a JSON array of trips, e.g. example/trips.json.
     */
    public static List<JsonObject> readTrips(Path file) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement trip : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
            list.add(trip.getAsJsonObject());
        }
        return list;
    }

    /**
     * Settings: backend.httpPort, backend.socketPort, backend.token, backend.trips, backend.files.
     * Each line on standard input is a trip to add (a JSON object) or "remove REFERENCE".
     */
    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(System.getProperty("backend.token", "example-token"),
                Paths.get(System.getProperty("backend.files", "example/files")).toAbsolutePath());
        backend.start(Integer.getInteger("backend.httpPort", 18080), Integer.getInteger("backend.socketPort", 18081));
        for (JsonObject trip : readTrips(Paths.get(System.getProperty("backend.trips", "example/trips.json")))) {
            backend.addTrip(trip);
        }
        System.out.println("[backend] REST http://" + HOST + ":" + backend.httpPort() + "/, socket.io http://" + HOST + ":" + backend.socketPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("remove ")) {
                backend.removeTrip(line.substring(7).trim());
            } else if (line.startsWith("{")) {
                backend.addTrip(JsonParser.parseString(line).getAsJsonObject());
            }
        }
        backend.stop();
    }
}
