package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' MarkerOptions (Google Maps needs the Play services app). */
public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
