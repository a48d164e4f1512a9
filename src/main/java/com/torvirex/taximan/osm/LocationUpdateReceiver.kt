package com.torvirex.taximan.osm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvirex.taximan.R
import kotlin.jvm.internal.Ref
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint

/**
 * Each accepted location update moves the taxi marker (vm.startPos) there, with the active icon,
 * and centres the map on it. A fix without both coordinates is dropped.
 */
internal class LocationUpdateReceiver(
    private val taxiIcon: Ref.IntRef,
    private val vm: MapFragment.ViewModel,
    private val mapController: IMapController
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val lat = intent.getDoubleExtra("latitude", 0.0)
        val lon = intent.getDoubleExtra("longitude", 0.0)
        if (lat == 0.0 || lon == 0.0) return
        val gp = GeoPoint(lat, lon)
        taxiIcon.element = R.mipmap.ic_local_taxi2
        vm.startPos.value = gp
        mapController.animateTo(gp)
    }
}
