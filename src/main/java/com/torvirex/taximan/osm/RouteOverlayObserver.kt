/*
 * Redraws the map's markers and route on every position change. Each change first removes all
 * overlays except the compass, then adds the taxi marker for startPos and, when the destination
 * has non-zero coordinates, the person marker. A route from the app's current location to the
 * destination is then fetched on a background executor. The resulting route overlay is added on
 * the main thread only if the same person marker is still shown.
 */
package com.torvirex.taximan.osm

import android.graphics.drawable.Drawable
import android.os.Handler
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.torvirex.taximan.Application
import com.torvirex.taximan.R
import kotlin.jvm.internal.Ref
import org.osmdroid.bonuspack.routing.RoadManager
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.compass.CompassOverlay

/**
 * Overlay order is fixed: index 0 taxi marker, 1 person marker, 2 route; the compass stays after
 * them.
 */
internal class RouteOverlayObserver(private val mapView: MapView,
                                    private val markerOverlayFactory: (gp: GeoPoint, d: Drawable?) -> ItemizedOverlayWithFocus<OverlayItem>,
                                    private val activity: FragmentActivity?,
                                    private val taxiIcon: Ref.IntRef,
                                    private val app: Application,
                                    private val roadManager: RoadManager,
                                    private val h: Handler) : Observer<MapFragment.Positions> {
    override fun onChanged(positions: MapFragment.Positions?) {

        // Add the waypoints
        mapView.overlays.removeAll { it !is CompassOverlay }
        positions?.let { posData ->
            posData.startPos?.let { startPos ->
                mapView.overlays.add(
                    0,
                    markerOverlayFactory(
                        startPos,
                        ContextCompat.getDrawable(
                            activity!!,
                            taxiIcon.element
                        )
                    )
                )

                // A 0.0 latitude or longitude, as EndPosObserver sets for unknown coordinates,
                // counts as no destination: the method returns here with only the taxi marker
                // added, and the final invalidate is not reached.
                posData.endPos?.also { endPos ->
                    if (endPos.latitude == 0.0 || endPos.longitude == 0.0)
                        return


                    mapView.overlays.add(
                        1,
                        markerOverlayFactory(
                            endPos,
                            ContextCompat.getDrawable(
                                activity!!,
                                R.mipmap.ic_person2
                            )
                        )
                    )
                    // The marker instance is kept so that the posted callback can tell whether a
                    // newer position change has replaced it.
                    val personOverlay = mapView.overlays[1]

                    // Set route
                    val markerLocations = ArrayList<GeoPoint>()
                    // The route starts at the app's current location, not at startPos.
                    markerLocations.add(
                        GeoPoint(
                            app.location.latitude,
                            app.location.longitude
                        )
                    )
                    markerLocations.add(endPos)
                    // getRoad makes a network request, so it runs on the executor and not on the
                    // main thread.
                    Application.getInstance().stpExecutor.execute {
                        val thisRoute = roadManager.getRoad(markerLocations)
                        val roadOverlay =
                            RoadManager.buildRoadOverlay(thisRoute)

                        // The overlays are the main thread's, which may have redrawn them for a
                        // newer position meanwhile; the route goes only beside its own markers.
                        h.post {
                            // A reference comparison: if a later onChanged rebuilt the overlays,
                            // index 1 holds a different object and this stale route is dropped.
                            if (mapView.overlays.getOrNull(1) === personOverlay) {
                                mapView.overlays.add(2, roadOverlay)
                                mapView.invalidate()
                            }
                        }
                    }
                }
            }
        }
        // Redraws after the markers change, including the case where everything except the compass
        // was cleared.
        mapView.invalidate()

    }

}
