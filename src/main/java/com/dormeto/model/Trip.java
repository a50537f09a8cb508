/*
 * Holds one ride offer as Gson parses it from a server response, and turns its raw fields into
 * display text for the driver: addresses, price, bonus, per-hour and per-kilometre rates, and
 * customer name and rating. The price getters share one sum: a base of price or driverValue chosen
 * by isLiquid, plus rewardTrip.value, plus a long-distance bonus decoded from tripLongDistance.
 * Currency labels come from the configGenerals key/value list and fall back to R$. Missing or
 * unparsable values mostly give an empty string, a dash or zero instead of an exception.
 */
package com.dormeto.model;

import com.google.gson.Gson;

import android.graphics.Color;
import android.widget.TextView;

import com.dormeto.model.trip.ConfigGeneral;
import com.dormeto.model.trip.RewardValue;
import com.dormeto.model.trip.TripDriverBalance;
import com.dormeto.model.trip.TripEstimate;
import com.dormeto.model.trip.TripRiskArea;

import bubble2.BubbleLogger;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Trip implements Serializable {

    public List<ConfigGeneral> configGenerals;
    public String type;
    public int tripTypeId;
    public Object typeCalled;
    public int userId;
    public List<String> tolls;
    public List<Object> tripWayPoints;
    /**
     * Typed as Object, so its JSON shape is not fixed. getLongDistanceValue accepts a RewardValue,
     * a Map (Gson reads a JSON object into an Object field this way) or any object whose JSON
     * matches RewardValue.
     */
    public Object tripLongDistance;
    public String startAddress;
    public String startLatitude;
    public String startLongitude;
    public int greaterRadius;
    public String endAddress;
    public String endLatitude;
    public String endLongitude;
    public TripEstimate estimative;
    public double distance;
    public String date;
    public String endDate;
    public int estimatedTripTime;
    public String status;
    public String customerImage;
    public String nameCustomer;
    public double ratingCustomer;
    public int quantityTripsCustomer;
    public int radius;
    public RewardValue rewardTrip;
    public double multiplierDynamic;
    public Object popUpConfig;
    public TripRiskArea riskArea;
    public String tripTypePicture;
    public String tripPaymentForm;
    public int paymentFormTypeId;
    public String missingSeconds;
    public int haveReturn;
    public Object rewardTripId;
    public Object rewardType;
    public Object rewardValue;
    public int timeToExpireTrip;
    public String isFavoriteDriver;
    public String timeLimitToAccept;
    /**
     * Only the string 1 turns on getHourMoney and getKmMoney.
     */
    public String isBoxPrice;
    /**
     * String flag that chooses driverValue instead of price as the base. getPrice tests for "1",
     * but getTripPrice and getTripPriceOnNumber test for anything other than "0", so a null is
     * treated differently by each.
     */
    public String isLiquid;
    public boolean enableQuanityClientTrip;
    public boolean enableDistanceDriverClient;
    public boolean enableEstimativeDriverClient;
    public boolean enableOrigin;
    public boolean enableDestination;
    public boolean enablePayment;
    public boolean enablePrice;
    public boolean turbochargedPrice;
    public TripDriverBalance driverBalanceInStartCall;
    public int allowsFavorite;
    public int idTrip;
    public int callClose;
    public String callingDriver;
    public double price;
    public double driverValue;
    public int cityId;
    public int priceId;
    public int timeToIncrease;
    public int timesShowAlertRecording = 3;
    public String tripReference;

    // region private methods
    private double getLongDistanceValue() {
        // Returns 0.0 when no form gives a value, so callers can always add the result.
        if (tripLongDistance == null) return 0.0;

        if (tripLongDistance instanceof RewardValue) {
            return ((RewardValue) tripLongDistance).value;
        }

        Double fromMap = extractValueFromMap(tripLongDistance);
        if (fromMap != null) return fromMap;

        Double fromJson = deserializeRewardValue(tripLongDistance);
        return fromJson != null ? fromJson : 0.0;
    }

    /**
     * Converts the object to JSON and back, so any object with a value field maps onto
     * RewardValue. Any failure is logged and gives null.
     */
    private Double deserializeRewardValue(Object tripLongDistance) {
        if (tripLongDistance == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            String jsonTripLongDistance = gson.toJson(tripLongDistance);
            if (jsonTripLongDistance == null || jsonTripLongDistance.isEmpty()) {
                return null;
            }

            RewardValue rewardValue = gson.fromJson(jsonTripLongDistance, RewardValue.class);
            return (rewardValue != null) ? rewardValue.value : null;

        } catch (Exception e) {
            BubbleLogger.logDebug("Erro ao deserializar tripLongDistance: " + e.getMessage());
            return null;
        }
    }

    private Double extractValueFromMap(Object obj) {
        if (!(obj instanceof Map)) {
            return null;
        }
        try {
            // A value of 12 gives 12.0 and " 12.5 " gives 12.5. A blank string, another type or a
            // missing key gives null.
            Object value = ((Map<?, ?>) obj).get("value");
            if (value == null) {
                return null;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                String trimmedValue = ((String) value).trim();
                return trimmedValue.isEmpty() ? null : Double.parseDouble(trimmedValue);
            }
        } catch (NumberFormatException e) {
            BubbleLogger.logDebug("Erro ao converter valor de tripLongDistance para número: " + e.getMessage());
        } catch (Exception e) {
            BubbleLogger.logDebug("Erro ao extrair valor de tripLongDistance (Map): " + e.getMessage());
        }
        return null;
    }

    private String getTypeMoney() {
        String typeMoney = findKeyConfigsGenerals("typeMoney");
        return (typeMoney != null) ? typeMoney : "R$";
    }

    // convert request response to trip instance
    public static Trip fromJson(String json) {
        // Returns null when Gson rejects the JSON, so callers must check the result.
        try {
            return new Gson().fromJson(json, Trip.class);
        } catch (Exception e) {
            BubbleLogger.logError(e.getMessage(), e);
            return null;
        }
    }
    //endregion

    //region public methods
    public String findKeyConfigsGenerals(String key) {
        if (configGenerals != null) {
            for (ConfigGeneral config : configGenerals) {
                // key must be non-null. The first entry with that key wins, and a null list or no
                // match gives null.
                if (key.equals(config.getKey())) {
                    return config.getValue();
                }
            }
        }
        return null;
    }

    public String getBonus() {
        // Example: a reward of 5.00 and a long-distance value of 2.50 give "+ R$ 7.50" when there
        // is no typeMoney config; a zero total gives an empty string. String.format uses the
        // default locale, so the decimal separator follows the device.
        double bonusValue = (rewardTrip != null ? rewardTrip.value : 0.00) + getLongDistanceValue();
        if (bonusValue == 0.00d) return "";

        String typeMoney = getTypeMoney();
        return "+ " + typeMoney + " " + String.format("%.2f", bonusValue);
    }

    // region risk area
    public boolean getHasAreaRisk(TextView tripOrigin, TextView tripDestination) {
        try {
            if (tripOrigin == null || tripDestination == null || riskArea == null)
                return false;
            // Only sets red; views for addresses that are not risky keep whatever colour they had.
            if (riskArea.origin) tripOrigin.setTextColor(Color.RED);
            if (riskArea.destination) tripDestination.setTextColor(Color.RED);
            return riskArea.origin || riskArea.destination;
        } catch (Exception ex) {
            BubbleLogger.logError(ex.getMessage(), ex);
            return false;
        }
    }
    // endregion

    public String getDestination() {
        return endAddress != null ? endAddress : "";
    }


    public String getDestinationEstimate() {
        // distance and estimatedTripTime are printed raw: 12.5 and 20 give "12.5 km, 20 mins".
        return distance + " km" + ", " + estimatedTripTime + " mins";
    }

    public String getHourMoney() {
        if (estimative == null || estimative.duration == null) return "";
        if (!Objects.equals(isBoxPrice, "1")) return "";

        // Keeps only digits and dots, so "12 min" becomes 12. Text with no digits fails to parse,
        // and the method then returns an empty string.
        String numericOnly = estimative.duration.text.replaceAll("[^0-9.]", "");
        double estimadeDuration;
        try {
            estimadeDuration = Double.parseDouble(numericOnly);
        } catch (NumberFormatException e) {
            return "";
        }
        
        // Minutes to pickup plus trip minutes. Example: a price of 30 over 12 + 18 = 30 minutes
        // gives 60.00 per hour.
        double minutes = estimadeDuration + estimatedTripTime;
        if (minutes == 0.0) return "";

        double hourCalculate = (getPrice(isLiquid) / minutes) * 60;
        return String.format("%.2f", hourCalculate);
    }

    public String getKmMoney() {
        if (estimative == null || estimative.distance == null || estimative.duration == null) return "";
        if (!Objects.equals(isBoxPrice, "1")) return "";

        // Uses the same stripping as getHourMoney: "3.5 km" becomes 3.5.
        String numericOnly = estimative.distance.text.replaceAll("[^0-9.]", "");
        double estimadeKm;
        try {
            estimadeKm = Double.parseDouble(numericOnly);
        } catch (NumberFormatException e) {
            return "";
        }

        estimadeKm = Double.parseDouble(String.valueOf(estimadeKm));
        double tripKm = Double.parseDouble(String.valueOf(distance));
        double totalKm = estimadeKm + tripKm;

        if (totalKm == 0.0) return "";

        // Example: 3.5 km to pickup plus a 6.5 km trip make 10 km, and a price of 25 gives 2.50
        // per km.
        double kmCalculate = getPrice(isLiquid) / totalKm;
        return String.format("%.2f", kmCalculate);
    }

    public String getOrigin() {
        return startAddress != null ? startAddress : "";
    }

    public String getOriginEstimate() {
        // Each part falls back to its zero text on its own, so a missing duration still shows the
        // real distance.
        String distance = estimative != null && estimative.distance != null && estimative.distance.text != null ? estimative.distance.text : "0 km";
        String duration = estimative != null && estimative.duration != null && estimative.duration.text != null ? estimative.duration.text : "0 min";
        return distance + ", " + duration;
    }

    /**
     * The parameter, not the field, picks the base; the callers in this class pass the isLiquid
     * field.
     */
    public Double getPrice(String isLiquid) {
        double rewardValue = (this.rewardTrip != null) ? this.rewardTrip.value : 0.0d;
        double longDistanceValue = getLongDistanceValue();
        return "1".equals(isLiquid)
                ? driverValue + rewardValue + longDistanceValue
                : price + rewardValue + longDistanceValue;
    }

    // region getTripDescription
    public String getTripDescription() {
        // Turbo takes precedence over favourite when both apply.
        if (turbochargedPrice) return "TURBINADO";
        if (Objects.equals(this.isFavoriteDriver, "1")) return "FAVORITO";
        return "";
    }


    public int getTimesShowAlertRecording() {
        if (configGenerals != null) {
            for (ConfigGeneral config : configGenerals) {
                if ("how_many_times_alert_will_be_shown".equals(config.getKey())) {
                    try {
                        // Only values above 3 replace the default. A 2 or an unparsable value is
                        // skipped and the search goes on, so the result is never below 3.
                        int value = Integer.parseInt(config.getValue());
                        if (value > 3) return value;
                    } catch (NumberFormatException e) {
                        BubbleLogger.logDebug("Valor inválido para a chave 'how_many_times_alert_will_be_shown': " + config.getValue());
                    }
                }
            }
        }
        return 3;
    }

    public String getTripMultiplier() {
        // Multipliers of 1 or below show nothing.
        if (multiplierDynamic <= 0) return "";
        if (multiplierDynamic <= 1) return "";
        String typeMoney = getTypeMoney();
        double tripPrice = getTripPriceOnNumber();
        // Shows the price before the multiplier: 1.5 and a price of 30 give "1.5x = R$ 20.00". The
        // multiplier itself is printed as Java's default double text.
        return multiplierDynamic + "x = " + typeMoney + " " + String.format("%.2f", tripPrice / multiplierDynamic);
    }

    public String getTripPayment() {
        return tripPaymentForm != null ? tripPaymentForm : "";
    }

    public String getTripPrice() {
        // A zero price shows a dash even when driverValue is set.
        if (price == 0) return "-";

        double bonusValue = rewardTrip != null ? rewardTrip.value : 0.00d;
        double longDistanceValue = getLongDistanceValue();
        // Unlike getPrice, any isLiquid other than "0", null included, selects driverValue.
        double originalPrice = !Objects.equals(isLiquid, "0") ? driverValue : price;

        double finalPrice = originalPrice + bonusValue + longDistanceValue;

        String typeMoney = getTypeMoney();
        return typeMoney + " " + String.format("%.2f", finalPrice);
    }

    public Double getTripPriceOnNumber() {
        // Gives the same sum as getTripPrice without formatting; getTripMultiplier uses it.
        if (price == 0) return 0.0;

        double bonusValue = rewardTrip != null ? rewardTrip.value : 0.00d;
        double longDistanceValue = getLongDistanceValue();

        return !Objects.equals(isLiquid, "0")
                ? driverValue + bonusValue + longDistanceValue
                : price + bonusValue + longDistanceValue;
    }

    public String getTripType() {
        return type != null ? type : "-";
    }

    public String getUserName() {
        if (nameCustomer == null || nameCustomer.length() <= 0) return "";
        // Keeps the first two space-separated words: "A B C" gives "A B".
        String firstName = nameCustomer.split(" ")[0];
        return nameCustomer.split(" ").length > 1 ? firstName + " " + nameCustomer.split(" ")[1] : firstName;
    }

    public String getUserPhoto() {
        return customerImage != null ? customerImage : "";
    }

    public String getUserRating() {
        // Example: 4.8 with 12 trips gives "4.8 - 12 viagens"; with zero trips the text ends in
        // "4.8 - ".
        return ratingCustomer == 0f ? "" : ratingCustomer + " - " + getUserTrips();
    }

    public String getUserTrips() {
        // Picks the singular or plural form; zero shows nothing.
        if (quantityTripsCustomer == 0) return "";
        if (quantityTripsCustomer == 1) return "1 viagem";
        return quantityTripsCustomer + " viagens";
    }

    public Integer getTripWayPointsCount() {
        return tripWayPoints == null ? 0 : tripWayPoints.size();
    }

    public boolean isTurbo() {
        return turbochargedPrice;
    }
    // endregion

    @Override
    public String toString() {
        // Only configGenerals is printed; the other fields are left out.
        return "Trip{" +
                "configGenerals=" + configGenerals +
                '}';
    }
    //endregion
}
