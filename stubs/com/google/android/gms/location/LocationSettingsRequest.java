package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationSettingsRequest (Play services can't run here): the
 * app only declares a field of its Builder type.
 */
public final class LocationSettingsRequest {

    public static final class Builder {
    }
}
