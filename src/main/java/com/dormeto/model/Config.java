package com.dormeto.model;

import com.dormeto.model.config.BubbleConfig;
import com.dormeto.model.config.ConnectionConfig;
import com.dormeto.model.config.PopupConfig;

import java.io.Serializable;

/**
 * What showFloatingBubble hands to the bubble service. Every section has its defaults, so a bare
 * new Config() is usable.
 */
public class Config implements Serializable {
    public String driverId;
    public String userId;
    public long locationInterval = 5000;
    public BubbleConfig bubble = new BubbleConfig();
    public PopupConfig popup = new PopupConfig();
    public ConnectionConfig connection = new ConnectionConfig();
}
