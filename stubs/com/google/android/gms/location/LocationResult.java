package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** Stand-in for Google Play services' LocationResult (Play services can't run here): the fixes of one delivery. */
public final class LocationResult {

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /** The newest fix, or null if there is none. */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
