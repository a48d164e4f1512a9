/*
 * Tests both map views. The OSM map tab takes its tile source from the server's settings and shows
 * markers for the taxi and its target, the route between them and a compass. When positions arrive
 * while routes are still being made, only the newest is drawn. The target moves to the destination
 * as the order advances and is gone after the ride. The Google map on an order offer shows the own
 * car and the other signed-in vehicles, and moves the own car to each new position.
 */
package com.torvirex.taximan;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.Marker;
import com.torvirex.taximan.orderui.OrderInitialFragment;

import org.junit.Test;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.compass.CompassOverlay;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

public class MapTest extends ScreensTestCase {

    @Test
    public void osmMapShowsTilesTaxiClientAndRoute() throws Exception {
        DashboardActivity d = dashboard();
        // Order 4073, assigned to ivan with minutes_arrive set, gives the map a client point to
        // draw.
        server.assignOrder(4073, "ivan");
        orderStatus(4073, "\"minutes_arrive\":5");
        MapView map = openMap(d);
        // Choosing the tab again must not set the map up a second time.
        d.findViewById(R.id.btnTabMap).performClick(); // the tab chosen again sets the map up no second time
        String endpoint = app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).getString("rest_endpoint", null);
        // Tiles come from the /tiles/ path under the configured endpoint.
        assertEquals(endpoint + "/tiles/", ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getBaseUrl());
        // Zoom 16, x 37273 and y 24290 are packed into the single index the tile cache is keyed
        // by.
        long tile = MapTileIndex.getTileIndex(16, 37273, 24290);
        waitFor(() -> map.getTileProvider().getMapTile(tile) != null);

        app.setLocation(location(42.6977, 23.3219));
        sync();
        // The four overlays come in this order: the taxi marker at the set location, the client
        // marker, the route polyline from taxi to client, and the compass.
        waitFor(() -> map.getOverlays().size() == 4);
        assertPoint(42.6977, 23.3219, marker(map, 0));
        assertPoint(42.6920, 23.3260, marker(map, 1));
        Polyline route = (Polyline) map.getOverlays().get(2);
        assertPoint(42.6977, 23.3219, route.getActualPoints().get(0));
        assertPoint(42.6920, 23.3260, route.getActualPoints().get(route.getActualPoints().size() - 1));
        assertTrue(map.getOverlays().get(3) instanceof CompassOverlay);

        // two positions in a row while the routes are being made: only the newer one's is drawn
        CountDownLatch hold = new CountDownLatch(1);
        // Two tasks blocked on the latch go onto the executor ahead of the route work that both
        // position broadcasts start.
        for (int i = 0; i < 2; i++)
            app.getSTPExecutor().execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        for (double lat : new double[] {42.6980, 42.6990})
            app.sendBroadcast(new Intent("com.torvirex.taximan.intent.LocationUpdate").putExtra("latitude", lat).putExtra("longitude", 23.3219));
        later(10);
        hold.countDown();
        waitForAppIdle(1000);
        later(10);
        // A second marker set or route would push the count above four.
        assertEquals(4, map.getOverlays().size());
    }

    @Test
    public void targetIsTheDestinationInTheTaxiAndGoneAfterTheRide() throws Exception {
        DashboardActivity d = dashboard();
        server.assignOrder(4073, "ivan");
        orderStatus(4073, "\"minutes_arrive\":5");
        // After statuses 4 and 5 the second marker is at the destination, 42.6700, 23.2900,
        // instead of at the client.
        orderStatus(4073, "\"status\":4");
        orderStatus(4073, "\"status\":5");
        MapView map = openMap(d);
        app.setLocation(location(42.6977, 23.3219));
        sync();
        waitFor(() -> map.getOverlays().size() == 4);
        assertPoint(42.6700, 23.2900, marker(map, 1));

        // After status 6 with a price only two overlays remain, and the taxi marker is still
        // first.
        orderStatus(4073, "\"status\":6,\"price\":\"9.80\"");
        sync();
        waitFor(() -> map.getOverlays().size() == 2);
        assertPoint(42.6977, 23.3219, marker(map, 0));
    }

    @Test
    public void googleMapOnTheOfferShowsOwnCarAndOtherVehicles() throws Exception {
        // georgi signs in on another car first, so the offer map has one other vehicle to show,
        // with id 6.
        postAs("georgi", "5678", "CA5678BC", "/user/status", "{\"MessageId\":\"UserLogin\"}");
        DashboardActivity d = dashboard();
        app.setLocation(location(42.6977, 23.3219));
        server.assignOrder(4073, "ivan");
        sync();
        // The assigned order shows as an offer fragment that holds the Google map in
        // map_container.
        waitFor(() -> tab(d) instanceof OrderInitialFragment);
        com.torvirex.taximan.googlemaps.MapFragment mf = (com.torvirex.taximan.googlemaps.MapFragment)
                tab(d).getChildFragmentManager().findFragmentById(R.id.map_container);
        // mMarker and mMarkerMap are private fields read by reflection, and both fill in later, so
        // each is waited for.
        waitFor(() -> getField(mf, "mMarker") != null);
        assertPosition(42.6977, 23.3219, getField(mf, "mMarker"));
        waitFor(() -> ((Map<?, ?>) getField(mf, "mMarkerMap")).containsKey(6L));
        Map<Long, Marker> vehicles = getField(mf, "mMarkerMap");
        assertEquals(1, vehicles.size());
        assertPosition(42.6650, 23.2900, vehicles.get(6L));

        // the own car moves to each new position
        app.setLocation(location(42.7010, 23.3300));
        sync();
        // Checked again and again until the own marker is within 1e-6 degrees of the new fix in
        // both coordinates.
        waitFor(() -> {
            later(20);
            Marker own = getField(mf, "mMarker");
            return Math.abs(own.getPosition().latitude - 42.7010) < 1e-6 && Math.abs(own.getPosition().longitude - 23.3300) < 1e-6;
        });
    }

    /** The map tab once the map has its tiles from the server's settings. */
    private static MapView openMap(DashboardActivity d) throws Exception {
        d.findViewById(R.id.btnTabMap).performClick();
        // The map view alone is not enough, because the tile source's name becomes hot only once
        // the server's settings are applied.
        waitFor(() -> d.findViewById(R.id.map) instanceof MapView
                && "hot".equals(((MapView) d.findViewById(R.id.map)).getTileProvider().getTileSource().name()));
        return d.findViewById(R.id.map);
    }

    private static Location location(double lat, double lon) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setExtras(new Bundle());
        return loc;
    }

    @SuppressWarnings("unchecked")
    private static GeoPoint marker(MapView map, int i) {
        // The marker's position is item 0 of the overlay at index i.
        return (GeoPoint) ((ItemizedOverlayWithFocus<OverlayItem>) map.getOverlays().get(i)).getItem(0).getPoint();
    }

    private static void assertPosition(double lat, double lon, Marker m) {
        assertPoint(lat, lon, new GeoPoint(m.getPosition().latitude, m.getPosition().longitude));
    }

    private static void assertPoint(double lat, double lon, org.osmdroid.api.IGeoPoint p) {
        // The failure message gives the actual coordinates when either one is off by 1e-6 degrees
        // or more.
        assertTrue(p.getLatitude() + "," + p.getLongitude(), Math.abs(p.getLatitude() - lat) < 1e-6 && Math.abs(p.getLongitude() - lon) < 1e-6);
    }
}
