package com.dormeto.model;

import java.util.List;

/**
 * Body of the search answer: a status and the trips found.
 */
public class ApiResponse {
    public boolean status;
    public List<Trip> data;
}
