package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (Play services can't run here): the desired
 * and fastest intervals in milliseconds and the priority, whose values are the platform's
 * LocationRequest qualities.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = android.location.LocationRequest.QUALITY_HIGH_ACCURACY;

    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = mInterval / 6;
    private int mPriority = android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long millis) {
        mInterval = millis;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public void setFastestInterval(long millis) {
        mFastestInterval = millis;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
}
