/*
 * Keeps the map's destination point in step with the current order's state: for each order update
 * it writes a GeoPoint into the shared view model's endPos, and when there is no state or no order
 * it clears all non-compass overlays and sets endPos to null.
 */
package com.torvirex.taximan.osm

import androidx.lifecycle.Observer
import com.torvirex.taximan.DashboardActivity
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.compass.CompassOverlay

internal class EndPosObserver(private val vm: MapFragment.ViewModel,
                              private val mapView: MapView
) : Observer<DashboardActivity.ViewState.OrderViewState?> {
    override fun onChanged(state: DashboardActivity.ViewState.OrderViewState?) {
        state?.let { vs ->
            vs.order?.also { order ->
                val displayId = order.getLong("remote_id")
                val rp = GeoPoint(0.0, 0.0)
                // Statuses 3 and 4 take the pickup coordinates, status 5 the destination; any
                // other status leaves the point at (0.0, 0.0), which RouteOverlayObserver treats
                // as having no destination.
                when (order.getInteger("status")) {
                    3, 4 -> try /* Read from source*/ {
                        // A missing field becomes 0.0; if the longitude fails to parse, the
                        // latitude already set is kept and the longitude stays 0.0.
                        rp.latitude = order.getString("from_lat")?.toDouble() ?: 0.0
                        rp.longitude = order.getString("from_lon")?.toDouble() ?: 0.0
                    } catch (e: NumberFormatException) {
                        // keep the coordinates parsed so far
                    }
                    5 -> try /*Read from destination*/ {
                        rp.latitude = order.getString("to_lat")?.toDouble() ?: 0.0
                        rp.longitude = order.getString("to_lon")?.toDouble() ?: 0.0
                    } catch (e: NumberFormatException) {
                        // keep the coordinates parsed so far
                    }
                }
                vm.endPos.value = rp
                return
            }
        }
        mapView.overlays.removeAll { it !is CompassOverlay }
        vm.endPos.value = null
    }

}
