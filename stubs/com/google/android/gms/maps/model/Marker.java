package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services' Marker (Google Maps needs the Play services app): a marker
 * kept in its map's list until removed.
 */
public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;

    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
