package com.torvirex.taximan.osm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvirex.taximan.R
import kotlin.jvm.internal.Ref

/**
 * A missed location update greys the taxi marker where it stands.
 */
internal class MissedLocationUpdateReceiver(
    private val taxiIcon: Ref.IntRef,
    private val vm: MapFragment.ViewModel
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        taxiIcon.element = R.mipmap.ic_local_taxi2_inactive
        vm.startPos.value = vm.startPos.value
    }
}
