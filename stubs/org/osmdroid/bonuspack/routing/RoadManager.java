package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

/**
 * Stand-in for osmbonuspack's RoadManager (osmbonuspack is not served): gives the road through
 * the waypoints and the osmdroid Polyline that draws it. The stand-in asks no routing service, so
 * request options are taken and not used.
 */
public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public void addRequestOption(String option) {
    }

    public static Polyline buildRoadOverlay(Road road) {
        Polyline overlay = new Polyline();
        overlay.setPoints(road.mRouteHigh);
        return overlay;
    }
}
