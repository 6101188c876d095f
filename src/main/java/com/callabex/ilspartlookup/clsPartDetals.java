package com.callabex.ilspartlookup;

/**
 * One row of a part lookup: the part text, the shed address, the distance text and the shed's
 * position. Built by PartDetailsActivity and shown by clsAdapter.
 */
public class clsPartDetals {
    private String name;
    private String address;
    private String distance;
    private Double latitude;
    private Double longitude;

    public clsPartDetals(String name, String address, String distance, Double latitude, Double longitude) {
        this.name = name;
        this.address = address;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
