/*
 * Finishes setting up a map view once it is handed over. It hides the progress bar, enables zoom
 * and touch controls, adds a compass, and installs a tile source, a tile provider and gesture
 * handling, then replaces the tile provider again one second later. Next it zooms in, clears every
 * overlay except the compass, and places a taxi marker at the last known location. One icon id is
 * held by reference and shared by the location receivers and the route observer. The receivers are
 * stored on the fragment, and two observers tied to the fragment's view lifecycle follow the
 * position data and the dashboard state.
 */
package com.torvirex.taximan.osm

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.view.GestureDetector
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.torvirex.taximan.Application
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.orderui.Util
import ext.OSRMRoadManager
import kotlin.jvm.internal.Ref
import org.osmdroid.api.IMapController
import org.osmdroid.bonuspack.routing.RoadManager
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider

internal class MapSetupCallback(
    private val fragment: MapFragment,
    private val activity: FragmentActivity,
    private val tileProviderUrl: String,
    private val handler: Handler,
    private val routingUrl: String,
    private val vm: MapFragment.ViewModel,
    private val vmDashboard: DashboardActivity.ViewModel,
    private val app: Application
) : Util.SimpleResultCallback<MapView, Fragment> {

    override fun onResult(map: MapView, f: Fragment) {
        fragment.activity?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
        map.visibility = View.VISIBLE
        // In destroy mode osmdroid releases the map's resources by itself when the view leaves its
        // window.
        map.setDestroyMode(true)

        map.setBuiltInZoomControls(true)
        map.setMultiTouchControls(true)

        val compassOverlay = CompassOverlay(
            fragment.context,
            InternalCompassOrientationProvider(activity),
            map
        )
        compassOverlay.enableCompass()
        map.overlays.add(compassOverlay)

        // Tile source named hot, with zoom levels 1 to 20 and 256-pixel PNG tiles, all fetched
        // from the single tileProviderUrl base.
        val mapSource: ITileSource =
            XYTileSource(
                "hot",
                1,
                20,
                256,
                ".png",
                arrayOf(tileProviderUrl),
                "© OpenStreetMap contributors"
            )
        map.setTileSource(mapSource)
        // Both handlers get each tile-request message: the invalidation handler redraws the map,
        // and MapTileRequestListener receives the same messages.
        val tileProvider: MapTileProviderBasic =
            MapTileProviderBasic(
                Application.getInstance(),
                mapSource
            )
        val tileRqCompleteHandler: Handler =
            SimpleInvalidationHandler(
                map
            )
        tileProvider.tileRequestCompleteHandlers.add(tileRqCompleteHandler)
        tileProvider.tileRequestCompleteHandlers.add(MapTileRequestListener(map))

        map.tileProvider = tileProvider
        val eventsOverlay = MapGestureListener(
            activity,
            mapSource,
            map
        )
        // Touches go through MapTouchListener to this detector, which reports gestures to
        // MapGestureListener.
        val gd =
            GestureDetector(activity, eventsOverlay)
        map.setOnTouchListener(
            MapTouchListener(gd)
        )
        // Replace the tile provider once more after a short delay
        handler.postDelayed({
            // The replacement provider gets only the invalidation handler, without
            // MapTileRequestListener, and it is built on the handler's thread 1000 ms after setup.
            val tileProvider =
                MapTileProviderBasic(
                    Application.getInstance(),
                    mapSource
                )
            val tileRqCompleteHandler =
                SimpleInvalidationHandler(
                    map
                )
            tileProvider.tileRequestCompleteHandlers.add(tileRqCompleteHandler)
            map.tileProvider = tileProvider
            map.invalidate()

        }, 1000L)

        val mapController: IMapController = map.controller
        // The fractional level 16.5 lies inside the source's zoom range of 1 to 20.
        mapController.setZoom(16.5)

        // map markers
        val markerFactory =
            MarkerOverlayFactory(
                activity
            )
        // The compass added above stays.
        map.overlays.removeAll { it !is CompassOverlay }
        // Shared with the receivers and observers below, which may change the icon
        val taxiIcon = Ref.IntRef()
        taxiIcon.element = R.mipmap.ic_local_taxi2
        // With no known location, the map is not centered and no taxi marker is added here.
        Application.getInstance().location?.let {
            val loc = GeoPoint(it.latitude, it.longitude)
            mapController.setCenter(loc)
            map.overlays.add(
                markerFactory(
                    loc,
                    ContextCompat.getDrawable(activity, taxiIcon.element)
                )
            )
        }
        map.invalidate()

        // Used only by the route observer below.
        val roadManager: RoadManager =
            OSRMRoadManager(
                activity,
                routingUrl
            )
        // The fragment registers these in onResume; when it is already resumed they are
        // registered here.
        fragment.mLocationUpdateReceiver =
            LocationUpdateReceiver(
                taxiIcon,
                vm,
                mapController
            )
        fragment.mMissedLocationUpdateReceiver =
            MissedLocationUpdateReceiver(
                taxiIcon,
                vm
            )
        // Below API 26 nothing is registered here, because the registerReceiver overload that
        // takes flags needs API 26.
        if (fragment.isResumed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(fragment.mLocationUpdateReceiver, IntentFilter("com.torvirex.taximan.intent.LocationUpdate"), Context.RECEIVER_NOT_EXPORTED)
            activity.registerReceiver(fragment.mMissedLocationUpdateReceiver, IntentFilter("com.torvirex.taximan.intent.MissedLocationUpdate"), Context.RECEIVER_NOT_EXPORTED)
        }

        // Both observers use viewLifecycleOwner, so they stop when the fragment's view is
        // destroyed. The route observer reuses the marker factory and the shared icon.
        vm.posData.observe(
            fragment.viewLifecycleOwner,
            RouteOverlayObserver(
                map,
                markerFactory,
                activity,
                taxiIcon,
                app,
                roadManager,
                handler
            )
        )

        vmDashboard.viewState.observe(
            fragment.viewLifecycleOwner,
            EndPosObserver(
                vm,
                map
            )
        )

    }

    /**
     * Nothing to do when the callback finishes.
     */
    override fun onFinished() {

    }
}
