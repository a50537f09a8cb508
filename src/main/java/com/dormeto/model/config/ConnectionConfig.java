package com.dormeto.model.config;

import com.dormeto.model.trip.ConfigGeneral;

import java.io.Serializable;
import java.util.List;

/**
 * The REST API, the trip sources to listen to, and the popup's field flags copied onto each trip.
 */
public class ConnectionConfig implements Serializable {
    public String apiBaseUrl = "http://localhost/";
    public String apiTokenAuthorization = "";
    public String apiGetTripPath = "Trip/SearchTrip";
    public String apiAcceptTripPath = "Trip/AcceptTrip";
    public String apiRejectTripPath = "Trip/RejectTrip";
    public boolean enableSocket = false;
    public boolean enableFirestore = false;
    public String configIsLiquid;
    public String configIsBoxPrice;
    public boolean enablePrice = true;
    public boolean enablePayment = true;
    public boolean enableOrigin = true;
    public boolean enableDestination = true;
    public boolean enableEstimativeDriverClient = true;
    public boolean enableDistanceDriverClient = true;
    public boolean enableQuanityClientTrip = true;
    public List<ConfigGeneral> configGenerals;
}
