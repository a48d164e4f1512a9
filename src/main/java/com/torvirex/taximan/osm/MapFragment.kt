/*
 * Hosts the OpenStreetMap view on the dashboard and wires it to the order and tab state. When the
 * activity is created, the tile and road service URLs from settings flow into the shared
 * ViewModel. Its initMapTrigger fires once both URLs are known and a tab value exists. The first
 * firing locates the map view and sets up tiles, zoom, icons, routing and observers. From then on,
 * order updates feed endPos, and each change of start or end position redraws the markers and
 * route. Location broadcast receivers are registered while the fragment is resumed.
 */
package com.torvirex.taximan.osm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory
import com.torvirex.taximan.orderui.DashboardTabsFragment
import com.torvirex.taximan.orderui.Util
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref
import org.osmdroid.bonuspack.routing.OSRMRoadManager
import org.osmdroid.bonuspack.routing.RoadManager
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView

class MapFragment : Fragment() {

    /**
     * Holds one snapshot of both route ends; either end may be null while it is not yet known.
     */
    class Positions(var startPos: GeoPoint? = null, var endPos: GeoPoint? = null) {}

    /**
     * Obtained from the activity's ViewModelProviders, so every fragment of the same activity
     * shares one instance.
     */
    class ViewModel : androidx.lifecycle.ViewModel() {
        val startPos = MutableLiveData<GeoPoint>()
        val endPos = MutableLiveData<GeoPoint>()
        val posData = MediatorLiveData<Positions>()
        val tabClicked = MutableLiveData<String>()
        val osmServiceURLs = MutableLiveData<Array<String>>()
        val initMapTrigger = MediatorLiveData<Array<String>>()

        init {
            // Each source emits a new Positions built from its own value and the other source's
            // current value: setting startPos first gives Positions(start, null), and a later
            // endPos gives Positions(start, end).
            posData.addSource(startPos, Observer {
                posData.value = Positions(it, endPos.value)
            })

            posData.addSource(endPos, Observer {
                posData.value = Positions(startPos.value, it)
            })



            // Whichever of the two sources changes last fires the trigger, provided tabClicked is
            // non-null and the array has exactly two non-empty strings; an array of one string or
            // with an empty entry is ignored.
            initMapTrigger.addSource(tabClicked, Observer {

                // Trigger only once both service URLs are known
                val values = osmServiceURLs.value
                if (it != null && values != null && values.size == 2 && values[0].isNotEmpty() && values[1].isNotEmpty())
                    initMapTrigger.value = values
            })


            initMapTrigger.addSource(osmServiceURLs, Observer {
                if (it != null && it.size == 2 && it[0].isNotEmpty() && it[1].isNotEmpty() && tabClicked.value != null)
                    initMapTrigger.value = it
            })
        }
    }

    /**
     * Both receivers are registered in onResume only on API 26 and above, and unregistered in
     * onPause.
     */
    var mLocationUpdateReceiver : BroadcastReceiver? = null
    var mMissedLocationUpdateReceiver : BroadcastReceiver? = null
    /**
     * Set in onActivityCreated and disposed in onDestroyView.
     */
    private var osmServiceSubscription : Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_map_osm, container, false)
    }

    override fun onResume() {
        super.onResume()

        with(requireActivity()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                registerReceiver(mLocationUpdateReceiver, IntentFilter("com.torvirex.taximan.intent.LocationUpdate"), Context.RECEIVER_NOT_EXPORTED)
                registerReceiver(mMissedLocationUpdateReceiver, IntentFilter("com.torvirex.taximan.intent.MissedLocationUpdate"), Context.RECEIVER_NOT_EXPORTED)
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Each unregister call has its own try block, so failing on the first receiver, for
        // example one that was never registered, still lets the second be unregistered.
        try
        {
            requireActivity().unregisterReceiver(mLocationUpdateReceiver)
        }
        catch (t: Throwable)
        {
            t.printStackTrace()
        }

        try
        {
            requireActivity().unregisterReceiver(mMissedLocationUpdateReceiver)
        }
        catch (t: Throwable)
        {
            t.printStackTrace()
        }
    }

    override fun onDestroyView() {
        // The subscription is disposed before super so that no further emissions write into the
        // view model once the view is gone.
        osmServiceSubscription?.dispose()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both view models come from the activity scope, so they match the instances other
        // fragments of the same activity see.
        val app = Application.getInstance()
        val settings = app.settings
        val vmDashboard = ViewModelProviders.of(requireActivity()).get(DashboardActivity.ViewModel::class.java)
        val vm = ViewModelProviders.of(requireActivity()).get(ViewModel::class.java)

        // LiveData.value may only be set on the main thread, hence observeOn; null emissions are
        // ignored and the last URLs are kept. The subscription ends with the view.
        osmServiceSubscription = settings.osmServiceData.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                it?.also {
                    vm.osmServiceURLs.value = it
                }
            }

        // A handler on the main looper, handed to the route observer so that routes computed on a
        // background executor can be added to the map on the main thread.
        val h: Handler = Handler(Looper.getMainLooper())
        // Loads osmdroid's configuration from the app's default shared preferences before the map
        // is set up.
        Configuration.getInstance().load(
            Application.getInstance(),
            PreferenceManager.getDefaultSharedPreferences(Application.getInstance())
        )


        // Setup runs only while the fragment is attached to an activity; otherwise no map
        // observers are installed.
        activity?.also { activity ->
            val vmTabs = ViewModelProviders.of(activity, Factory.newFromActivity(activity))
                    .get(DashboardTabsFragment.ViewModel::class.java)
            // The map is set up once per view: the trigger emits again when the tab is chosen
            // again, which would add its overlays, receivers and observers once more.
            vm.initMapTrigger.observe(viewLifecycleOwner, object : Observer<Array<String>> {
                override fun onChanged(urls: Array<String>?) {
                    urls?.also {
                        vm.initMapTrigger.removeObserver(this)
                        // The map view is looked up through Util.findViewByIdWithPolling, with a
                        // setup callback that receives both URLs, the main-thread handler, both
                        // view models and the application.
                        Util.findViewByIdWithPolling(this@MapFragment, R.id.map, MapSetupCallback(
                                this@MapFragment,
                                activity,
                                it[0],
                                h,
                                it[1],
                                vm,
                                vmDashboard,
                                app))
                    }
                }
            })

            // Each tab change is copied into vm.tabClicked, which is one of the two inputs to
            // initMapTrigger.
            vmTabs.currentViewClass.observe(viewLifecycleOwner, TabChangeObserver(vm))
        }
    }

    /**
     * Configures a found MapView: the tile server, the zoom, the taxi icon for the current tab,
     * routing, and the observers that keep the destination and the route overlays current.
     */
    class MapReadyCallback(
        private val fragment: MapFragment,
        private val activity: FragmentActivity,
        private val tileProviderURL : String,
        private val handler : Handler,
        private val roadProviderURL : String,
        private val vm : MapFragment.ViewModel,
        private val vmDashboard : DashboardActivity.ViewModel,
        private val app : Application,
    ): Util.SimpleResultCallback<MapView, MapFragment> {

        override fun onResult(mapView: MapView, f: MapFragment) {

            mapView?.also { mapView ->

                val locRec: Rect = mapView.projection.screenRect
                val locRecHeight = locRec.height()
                val locRecWidth = locRec.width()
                // The pixel centre of the visible screen rectangle is converted to a geo point; a
                // 1080×1920 rectangle gives pixels (540, 960).
                var locMidPoint = mapView.projection.fromPixels((locRecWidth/2), (locRecHeight/2))

                // setup map tiler server
                mapView.setTileSource(object : OnlineTileSourceBase(
                        "custom",
                        0, 25, 256, ".png",
                        arrayOf(tileProviderURL)) {
                    override fun getTileURLString(pMapTileIndex: Long): String? {
                        // Builds base/zoom/x/y plus the ending: zoom 15, x 19295, y 24641 gives
                        // "<base>/15/19295/24641.png".
                        return "$baseUrl/${MapTileIndex.getZoom(pMapTileIndex)}/${MapTileIndex.getX(
                            pMapTileIndex
                        )}/${MapTileIndex.getY(pMapTileIndex)}$mImageFilenameEnding"
                    }
                })
                mapView.setMultiTouchControls(true)
                // Animates to the current centre at the stored zoom level over 1200 ms; the !!
                // throws if no zoom level has been stored yet.
                mapView.controller.animateTo(locMidPoint, app.settings.mapZoomLevelData.value!!, 1200.toLong())

                mapView.isTilesScaledToDpi = true

                // pick the taxi icon for the current dashboard tab
                val tabClickedValue = vmDashboard.viewPagerCurrentItemPosition.value

                // The icon is chosen once here, and the holder is passed to RouteOverlayObserver,
                // which reads element each time it draws the taxi marker.
                val taxiIcon = Ref.IntRef()
                // Any other tab value, including null, selects the offline icon.
                when (tabClickedValue) {
                    "online" -> taxiIcon.element = R.mipmap.ic_online_taxi
                    "reserve" -> taxiIcon.element = R.mipmap.ic_reserve_taxi
                    "self" -> taxiIcon.element = R.mipmap.ic_selfdrive_taxi
                    "travel" -> taxiIcon.element = R.mipmap.ic_travel_taxi
                    else -> taxiIcon.element = R.mipmap.ic_offline_taxi
                }

                val markerOverlayFactory = MarkerOverlayFactory(activity!!)
                // Bound to the view lifecycle, so order updates stop reaching this map view when
                // the view is destroyed.
                vmDashboard.viewState.observe(fragment.viewLifecycleOwner, EndPosObserver(vm, mapView))


                // setup map RoadOverlay (contain a route like a polyline)
                val roadManager: RoadManager = OSRMRoadManager(activity, "com.torvirex.taximan")
                (roadManager as OSRMRoadManager).setMean(OSRMRoadManager.MEAN_BY_CAR)
                // Each option is added to the routing request; together they ask for one shortest
                // car route with step details, GeoJSON geometry and English instructions.
                roadManager.addRequestOption("routeType=shortest") // fastest is alternative
                roadManager.addRequestOption("overview=false")
                roadManager.addRequestOption("alternatives=false")
                roadManager.addRequestOption("geometries=geojson") // polyline
                roadManager.addRequestOption("steps=true")
                roadManager.addRequestOption("language=en")
                // Requests go to the road service URL taken from settings instead of the road
                // manager's default server.
                roadManager.setService(roadProviderURL)

                // Every change of start or end position redraws the markers and requests a new
                // route.
                vm.posData.observe(
                        fragment.viewLifecycleOwner,
                        RouteOverlayObserver(
                                mapView,
                                markerOverlayFactory,
                                activity!!,
                                taxiIcon,
                                app,
                                roadManager,
                                handler
                        )
                )
            }
        }
    }

    /**
     * Forwards the tab-pager's current view class, including null, into the map view model.
     */
    class TabChangeObserver(private val vm : ViewModel) : Observer<String> {
        override fun onChanged(t: String?) {
            vm.tabClicked.value = t
        }
    }
}
