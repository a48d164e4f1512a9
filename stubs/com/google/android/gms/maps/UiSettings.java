package com.google.android.gms.maps;

/** Stand-in for Google Play services' UiSettings (Google Maps needs the Play services app). */
public final class UiSettings {

    private boolean mZoomControlsEnabled;

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
