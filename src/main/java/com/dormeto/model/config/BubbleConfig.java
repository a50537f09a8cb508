package com.dormeto.model.config;

import java.io.Serializable;

/**
 * The bubble and its trash target. Sizes are in dp.
 */
public class BubbleConfig implements Serializable {
    public int bubbleSize = 56;
    public int trashIconSize = 64;
    public String trashIcon;
    public String bubbleIcon;
    public boolean rounded = true;
    public boolean vibrateOnTrash = true;
    public boolean moveToWall = true;
    public boolean backToInitialPosition = false;
    public int initialPositionX = 0;
    public int initialPositionY = 200;

    /**
     * Keeps the configured initial position inside 0..max on each axis.
     */
    public void setInitialCoordinates(int maxX, int maxY) {
        initialPositionX = Math.max(0, Math.min(initialPositionX, maxX));
        initialPositionY = Math.max(0, Math.min(initialPositionY, maxY));
    }
}
