package com.torvirex.taximan.osm

import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.OverlayItem

/**
 * A tap on a marker only focuses it; a long press is left to the map.
 */
internal class OverlayItemGestureListener : ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    override fun onItemSingleTapUp(index: Int, item: OverlayItem?): Boolean = true

    override fun onItemLongPress(index: Int, item: OverlayItem?): Boolean = false
}
