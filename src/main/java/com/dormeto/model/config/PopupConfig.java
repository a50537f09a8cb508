package com.dormeto.model.config;

import android.graphics.Color;

import java.io.Serializable;

/**
 * The trip popup: colours as "#RRGGBB" text, the sound URL and where user photos live.
 */
public class PopupConfig implements Serializable {
    public boolean showOnlyInBackground = false;
    public String sound;
    public String urlBasePhoto;
    public String primaryColor = "#1E88E5";
    public String textColor = "#212121";
    public String backgroundColor = "#FFFFFF";
    public String buttonTextColor = "#FFFFFF";

    public int getPrimaryColor() {
        return Color.parseColor(primaryColor);
    }

    public int getTextColor() {
        return Color.parseColor(textColor);
    }

    public int getBackgroundColor() {
        return Color.parseColor(backgroundColor);
    }

    public int getButtonTextColor() {
        return Color.parseColor(buttonTextColor);
    }

    /**
     * Null when there is no photo, else the photo URL, prefixed by urlBasePhoto when one is set.
     */
    public String getUrlUserPhoto(String photo) {
        if (photo == null || photo.isEmpty()) return null;
        return urlBasePhoto != null ? urlBasePhoto + photo : photo;
    }
}
