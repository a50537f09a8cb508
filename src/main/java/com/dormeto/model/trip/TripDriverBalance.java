package com.dormeto.model.trip;

import java.io.Serializable;

/**
 * The driver's balance when the trip called; the app reads none of it.
 */
public class TripDriverBalance implements Serializable {
}
