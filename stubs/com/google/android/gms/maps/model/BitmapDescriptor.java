package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Play services' BitmapDescriptor (Google Maps needs the Play services app): a marker image, a bitmap or a resource id. */
public final class BitmapDescriptor {

    final Bitmap mBitmap;
    final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }
}
