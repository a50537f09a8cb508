package com.dormeto.model.trip;

import java.io.Serializable;

/**
 * One key / value setting of the backend.
 */
public class ConfigGeneral implements Serializable {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
