/*
 * Builds a single-marker overlay: each call wraps one point with an optional drawable into an
 * ItemizedOverlayWithFocus, and tapping the marker gives it focus.
 */
package com.torvirex.taximan.osm

import android.graphics.drawable.Drawable
import androidx.fragment.app.FragmentActivity
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus
import org.osmdroid.views.overlay.OverlayItem

internal class MarkerOverlayFactory(private val activity: FragmentActivity) :
    (GeoPoint, Drawable?) -> ItemizedOverlayWithFocus<OverlayItem> {
    override fun invoke(gp: GeoPoint, d: Drawable?): ItemizedOverlayWithFocus<OverlayItem> {
        val markers = ArrayList<OverlayItem>()
        val spOverlay = OverlayItem("Title", "Description", gp)
        // A null drawable is passed straight to setMarker.
        spOverlay.setMarker(d)
        markers.add(spOverlay)
        // The overlay's taps go to an OverlayItemGestureListener.
        val overlay = ItemizedOverlayWithFocus(markers,
            OverlayItemGestureListener(), activity
        )
        overlay.setFocusItemsOnTap(true)
        return overlay
    }
}
