package com.torvirex.taximan.osm

import android.view.GestureDetector
import androidx.fragment.app.FragmentActivity
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.views.MapView

/**
 * Consumes no gesture, so the map pans and zooms as usual.
 */
internal class MapGestureListener(
    private val activity: FragmentActivity,
    private val tileSource: ITileSource,
    private val map: MapView
) : GestureDetector.SimpleOnGestureListener()
