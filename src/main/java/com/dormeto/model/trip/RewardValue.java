package com.dormeto.model.trip;

import java.io.Serializable;

public class RewardValue implements Serializable {
    public double value;
}
