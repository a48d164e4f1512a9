package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap (Google Maps needs the Play services app): keeps
 * the markers, the camera (no zoom below the minimum preference), the padding and the UI settings;
 * each camera move is reported to the camera change listener.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    final List<Marker> mMarkers = new ArrayList<>();
    final int[] mPadding = new int[4];
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0);
    private float mMinZoom;
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.apply(mCameraPosition);
        mCameraPosition = new CameraPosition(p.target, Math.max(p.zoom, mMinZoom), p.bearing);
        if (mCameraChangeListener != null)
            mCameraChangeListener.onCameraChange(mCameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setMinZoomPreference(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }
}
