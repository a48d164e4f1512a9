package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' CameraPosition (Google Maps needs the Play services app). */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * This stub has no tilt, unlike the Maps SDK class, whose constructor takes target, zoom, tilt
     * and bearing.
     */
    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static final class Builder {

        private LatLng mTarget;
        private float mZoom;
        private float mBearing;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mBearing);
        }
    }
}
