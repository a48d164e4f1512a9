package com.google.android.gms.maps;

/** Stand-in for Google Play services' OnMapReadyCallback (Google Maps needs the Play services app). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
