package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Play services' BitmapDescriptorFactory (Google Maps needs the Play services app). */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }
}
