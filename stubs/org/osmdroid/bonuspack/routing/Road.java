package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Stand-in for osmbonuspack's Road (osmbonuspack is not served): the route's points, which here
 * are the waypoints themselves, joined by straight legs.
 */
public class Road {

    public ArrayList<GeoPoint> mRouteHigh;

    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh = new ArrayList<>(waypoints);
    }
}
