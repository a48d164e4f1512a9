package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Stand-in for osmbonuspack's OSRMRoadManager (osmbonuspack is not served, and no routing server
 * can be had here): the road runs through the waypoints in straight legs. The mean of transport
 * and the routing service's address are taken and not used.
 */
public class OSRMRoadManager extends RoadManager {

    public static final String MEAN_BY_CAR = "car";

    public OSRMRoadManager(Context context, String userAgent) {
    }

    public void setMean(String mean) {
    }

    public void setService(String serviceUrl) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        return new Road(waypoints);
    }
}
