package com.dormeto.model.trip;

import java.io.Serializable;

/**
 * Whether the trip's origin or destination lies in a risk area.
 */
public class TripRiskArea implements Serializable {
    public boolean origin;
    public boolean destination;
}
