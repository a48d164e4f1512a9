package com.torvirex.taximan.osm

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Shows every touch to the gesture detector and still leaves it to the map.
 */
internal class MapTouchListener(private val gd: GestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gd.onTouchEvent(event)
        return false
    }
}
