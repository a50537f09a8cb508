/*
 * Builds the JSON request bodies for accepting, rejecting and searching for trips and for the chat
 * bot message, by joining strings instead of using a JSON library. The trip methods read fields
 * straight from a Trip. String values pass through escapeJson, while numbers are written unquoted.
 */
package com.dormeto.model;

public class ApiRequest {

    // create request to accept ride
    public static String accept(String driverId, Trip trip) {
        // The literal text null is kept when there is no estimate, so the field is written as a
        // JSON null instead of a number.
        String estimatedTime = "null";
        String driverArrival = "null";
        if (trip.estimative != null && trip.estimative.duration != null) {
            estimatedTime = String.valueOf(trip.estimative.duration.value);
        }
        if (trip.estimative != null && trip.estimative.distance != null) {
            driverArrival = String.valueOf(trip.estimative.distance.value);
        }
        return "{" +
                "\"stdObject\":[" +
                "{" +
                "\"driverId\":\"" + escapeJson(driverId) + "\"," +
                "\"tripReference\":\"" + escapeJson(trip.tripReference) + "\"," +
                "\"estimatedTimeDriverArrival\":" + estimatedTime + "," +
                "\"distanceDriverArrival\":" + driverArrival +
                "}]}";
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
     * for each quote would be doubled too. A null value becomes an empty string.
     */
    private static String escapeJson(String value) {
        if (value == null) return "";
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    // create request to reject ride
    public static String reject(String driverId, Trip trip) {
        return "{" +
                "\"stdObject\":[" +
                "{" +
                "\"driverId\":\"" + escapeJson(driverId) + "\"," +
                "\"tripReference\":\"" + escapeJson(trip.tripReference) + "\"" +
                "}]}";
    }

    /**
     * Coordinates are appended with Java's default double text, and the denied-trips list is
     * always sent empty.
     */
    public static String search(String driverId, String userId, double latitude, double longitude) {
        return "{" +
                "\"stdObject\":[" +
                    "{" +
                        "\"driverId\":\"" + escapeJson(driverId) + "\"," +
                        "\"listTripsDenied\":[]," +
                        "\"location\":{" +
                            "\"latitude\":" + latitude + "," +
                            "\"longitude\":" + longitude +
                        "}," +
                        "\"userId\":\"" + escapeJson(userId) + "\"" +
                    "}" +
                "]" +
        "}";
    }

    public static String sendMessageBot(Trip trip){
        int chatBotTripTypeId = 1;
        // status must be non-null here. "pre_accepted" selects bot type 2 and anything else
        // selects type 1, and the id is sent as a quoted string.
        if(trip.status.equals("pre_accepted")){
            chatBotTripTypeId =2;
        }
        return "{" +
                "\"userId\":\"" + trip.userId + "\",\"tripReference\":\"" + trip.tripReference + "\" ," +
                "\"chatBotTripTypeId\":\"" + chatBotTripTypeId + "\"" +
                "}";
    }
}
