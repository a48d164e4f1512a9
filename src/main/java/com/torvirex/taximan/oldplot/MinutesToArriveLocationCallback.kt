/*
 * Runs once a last-known location arrives and sends the order's minutes-to-arrive status through a
 * DbCommitTask. The first reported location becomes a LatLng payload. The local Order row is found
 * or created by its remote id. The task pairs MinutesToArriveRunnable with MinutesToArriveResult,
 * is stored on the click listener and is then committed.
 */
package com.torvirex.taximan.oldplot

import android.location.Location
import com.torvirex.taximan.Application
import com.torvirex.taximan.FusedLastLocHelper
import com.torvirex.taximan.db.data.models.LatLng
import com.torvirex.taximan.lib.db.Database
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria
import com.torvirex.taximan.pojo.Order
import com.torvirex.taximan.transport.dbsync.DbCommitTask

class MinutesToArriveLocationCallback(
    private val co: Order,
    private val listener: OrderMinutesToArriveFragment.MinutesToArriveOnClickListener,
    private val vm: PlotActivity.ViewModel
) : FusedLastLocHelper.LocationCallbacks() {
    override fun onResult(vararg location: Location?) {
        var lat = ""
        var lon = ""
        // Only the first location counts: a latitude of 52.1 becomes "52.1", and with no locations
        // or a null first entry, lat and lon stay empty strings.
        if (location.size > 0 && location[0] != null) {
            lat = "" + location[0]?.latitude
            lon = "" + location[0]?.longitude
        }
        val ll: LatLng? = LatLng()
        try {
            ll?.set("lat", lat)
            ll?.set("lng", lon)
        } catch (e: Model.NoSuchAttributeException) {
            e.printStackTrace()
        }
        val database: Database = Application.getInstance().database
        try {
            val order: com.torvirex.taximan.db.data.models.Order =
                database.findOrInstantiate(
                    com.torvirex.taximan.db.data.models.Order::class.java,
                    QueryCriteria().add("remote_id", co.remoteId)
                )
            // The task is kept on the listener before it is committed. Database or attribute
            // errors only print a stack trace, and no task is committed after them.
            listener.mDbCommitTask = DbCommitTask(
                listener.tgtActivity,
                "/order/" + co.remoteId + "/statusv2",
                2,
                MinutesToArriveRunnable(
                    order,
                    listener
                ),
                MinutesToArriveResult(
                    listener,
                    vm
                ),
                ll
            )
            listener.mDbCommitTask!!.tryCommit()
        } catch (e: Database.Exception) {
            e.printStackTrace()
        } catch (e: Model.NoSuchAttributeException) {
            e.printStackTrace()
        }
    }
}
