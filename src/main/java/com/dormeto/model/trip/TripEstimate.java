package com.dormeto.model.trip;

import java.io.Serializable;

/**
 * The driver's way to the pickup: its duration and distance, each as text and value.
 */
public class TripEstimate implements Serializable {
    public TextValue duration;
    public TextValue distance;

    public static class TextValue implements Serializable {
        public String text;
        public long value;
    }
}
