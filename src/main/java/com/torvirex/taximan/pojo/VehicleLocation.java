package com.torvirex.taximan.pojo;

/**
 * Position and state of one vehicle, from the sync reply's vehicle_location data.
 */
public class VehicleLocation {
    public long vehicleId;
    public String carNumber;
    public double latitude;
    public double longitude;
    public int login_status;
    public int in_order;
}
