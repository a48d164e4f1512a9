/*
 * Shows a Google Map in a fragment with a marker for the driver's own position, a marker for the
 * current order's pickup or destination point, and one labelled marker per vehicle from shared
 * vehicle data. onActivityCreated polls for the MapView, forwards onCreate to it and requests the
 * map asynchronously, and builds two broadcast receivers that onResume registers and onPause
 * unregisters. onMapReady stores the map in mMap, then waits for OrderInitialActivity's
 * mapDimensionsReady flag, set once the MapView has a nonzero size, before placing the own marker,
 * moving the camera and subscribing to order, camera and vehicle updates. A zoomed-in bit in the
 * fragment ViewModel's ViewState decides whether the back button is visible.
 */
package com.torvirex.taximan.googlemaps

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.OrderInitialActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelInitializable
import com.torvirex.taximan.orderui.Util
import com.torvirex.taximan.pojo.VehicleLocation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import kotlin.math.abs

/**
 * Implements OnMapReadyCallback so getMapAsync can hand the map back to onMapReady, and
 * OnGlobalLayoutListener through onGlobalLayout, which sets the same dimensions flag as the inline
 * layout listener.
 */
class MapFragment : Fragment(), OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Receives own-location broadcasts; built in onActivityCreated, registered in onResume and
     * unregistered in onPause.
     */
    private var mLocationUpdateReceiver: BroadcastReceiver? = null

    /**
     * Receives the missed-location broadcast and switches the own marker to the inactive icon.
     */
    private var mMissedLocationUpdateReceiver: BroadcastReceiver? = null

    private val TAG = MapFragment::class.java.simpleName

    private var mVehicleLocationsUpdateReceiver: BroadcastReceiver? = null

    /**
     * Marker for the current order's pickup or destination point; null while the order has no
     * usable location.
     */
    internal var mOrderMarker: Marker? = null

    /**
     * The driver's own position marker, shared by the back button and both receivers; each of them
     * does nothing to it while it is null.
     */
    internal var mMarker: Marker? = null

    /**
     * Vehicle markers keyed by vehicleId; each vehicle update adds, moves or removes entries so
     * the map ends up holding exactly the ids of that update.
     */
    internal val mMarkerMap = HashMap<Long, Marker>()

    /**
     * Zoom used whenever the camera centres on the own marker; a camera zoom within ZOOM_DELTA of
     * it counts as not zoomed in.
     */
    internal val mTargetMapZoomLevel = 15.0f

    /**
     * Set by the camera listener: false near mTargetMapZoomLevel, true when the zoomed-in bit is
     * set.
     */
    internal var mZoomMode: Boolean = false

    /**
     * Last zoom that differed from the previous stored one by more than ZOOM_DELTA; it starts at
     * ZOOM_DELTA itself.
     */
    internal var mCurrentMapZoomLevel: Float = ZOOM_DELTA

    /**
     * Taxi drawable per login_status, filled for 0 to 4 in onCreate and read by makeIcon.
     */
    private val mIconMap = HashMap<Int, Drawable?>()

    /**
     * Text style resource per login_status, filled alongside mIconMap.
     */
    private val mIconColorMap = HashMap<Int, Int>()

    /**
     * Assigned only in onMapReady; the location receiver checks isInitialized before touching it.
     */
    internal lateinit var mMap: GoogleMap

    /**
     * Bit flags kept in a ULong and stored in the ViewModel's LiveData; the camera listener
     * mutates the same instance and sets it back so observers are notified.
     */
    class ViewState internal constructor(var flags: ULong) {

        // bit 0 holds the zoomed-in flag
        fun setZoomedIn(zoomedIn: Boolean) {
            // Only bit 0 changes: with flags 0b10, true gives 0b11 and false gives 0b10 again.
            flags = if (zoomedIn)
                flags.or(1uL)
            else
                flags.and(1uL.inv())
        }

        /**
         * True when bit 0 is set, whatever the other bits hold.
         */
        val isZoomedIn: Boolean
            get() = flags.and(1uL) == 1uL
    }

    /**
     * Fragment-scoped ViewModel implementing ViewModelInitializable; initialize fills vehicleData
     * from the Application and starts viewState with every bit cleared.
     */
    internal class ViewModel: androidx.lifecycle.ViewModel(), ViewModelInitializable {

        var lastPos: LatLng? = null
            private set

        val vehicleData  = MutableLiveData<Array<VehicleLocation?>>()

        val viewState = MutableLiveData<ViewState>()

        override fun initialize(activity: Activity) {
            vehicleData.setValue(Application.getInstance().vehicleLocationData)
            // Starting at 0uL means not zoomed in, so the back button observer hides the button at
            // first.
            viewState.value = ViewState(0uL)
        }
    }

    companion object {
        /**
         * Zoom difference treated as no change; also the initial value of mCurrentMapZoomLevel.
         */
        val ZOOM_DELTA = 0.1f
        /**
         * Passed to setMinZoomPreference in onMapReady, so the camera cannot zoom out past it.
         */
        val MIN_ZOOM_LEVEL = 12.0f
    }

    /**
     * Renders a vehicle marker bitmap: the map_car_marker layout gets the car text and the status
     * drawable, and IconGenerator draws it. Expects status to be one of the keys 0 to 4 that
     * onCreate fills.
     */
    internal fun makeIcon(status: Int, text: String): Bitmap {
        val ig = IconGenerator(requireActivity())

        // Inflated without a parent because IconGenerator takes the view as its content.
        val v: View = layoutInflater.inflate(R.layout.map_car_marker, null)
        val img: ImageView = v.findViewById(R.id.img)
        val txt: TextView = v.findViewById(R.id.text)
        txt.text = text
        img.setImageDrawable(mIconMap[status])
        ig.setContentView(v)
        // onCreate maps a text style for login_status 0 to 4.
        ig.setTextAppearance(mIconColorMap[status]!!)
        // With a null background only the layout's own image and text are drawn.
        ig.setBackground(null)
        return ig.makeIcon()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)
        // login_status 1 is free; any other status shows as busy.
        for (status in 0..4) {
            // For example, status 1 stores ic_local_taxi2 with VehicleTextFree, while 3 stores
            // ic_local_taxi2_inactive with VehicleTextBusy.
            mIconMap[status] = requireContext().getDrawable(if (status == 1) R.mipmap.ic_local_taxi2 else R.mipmap.ic_local_taxi2_inactive)
            mIconColorMap[status] = if (status == 1) R.style.VehicleTextFree else R.style.VehicleTextBusy
        }

    }

    /**
     * Only inflates fragment_map; the MapView inside it is wired up later in onActivityCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_map, container, false)


        return view
    }

    /**
     * Runs once the host activity exists so the activity-scoped ViewModels can be fetched; setup
     * that needs views is done in the callbacks of findViewByIdWithPolling.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val fragmentActivity = activity

        if (fragmentActivity != null) {


            // vm carries mapDimensionsReady, which onMapReady waits on before placing anything.
            val vm = ViewModelProviders.of(fragmentActivity).get(OrderInitialActivity.ViewModel::class.java)
            //for order data
            val model = ViewModelProviders.of(fragmentActivity).get(DashboardActivity.ViewModel::class.java)

            //for mapdata

            val vmFactory = com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(fragmentActivity)
            // Fragment-scoped, so onMapReady gets this same instance back and its camera listener
            // writes the viewState observed here.
            val myvm = ViewModelProviders.of(this,vmFactory).get(MapFragment.ViewModel::class.java)


            // Util.findViewByIdWithPolling hands over the MapView through onResult; everything
            // that needs the MapView is set up there.
            Util.findViewByIdWithPolling(this, R.id.map, object :
                Util.SimpleResultCallback<MapView, Fragment> {
                override fun onResult(v: MapView, f: Fragment) {
                    val mv = v

                    // getMapAsync calls onMapReady on this fragment later, so mMap is not yet set
                    // when this returns.
                    mv.getMapAsync(this@MapFragment)
                    // MapView needs the fragment's lifecycle calls forwarded to it; onStart,
                    // onStop, onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy
                    // below do the same.
                    mv.onCreate(savedInstanceState)


                    val vto: ViewTreeObserver = mv.viewTreeObserver

                    // Fires on each layout pass; the first pass with a nonzero size sets
                    // mapDimensionsReady, and onMapReady's observer removes itself at that first
                    // true, so later passes trigger nothing more in this class.
                    vto.addOnGlobalLayoutListener {
                        val mW = mv.width

                        val mH = mv.height

                        // Zero width or height means the MapView has not been measured yet, so the
                        // flag is left unset.
                        if (mW > 0 && mH > 0) {
                                vm.mapDimensionsReady.setValue(true)
                        }
                    }
                }

                override fun onFinished() {

                }
            })

            Util.findViewByIdWithPolling(
                this,
                R.id.btnBack,
                object : Util.SimpleResultCallback<ImageView, Fragment> {
                    override fun onResult(v: ImageView, f: Fragment) {

                        val btnBack = v

                        // Recentres on the own marker at mTargetMapZoomLevel; that camera change
                        // lands within ZOOM_DELTA of the target, clears the zoomed-in bit and so
                        // hides this button again. With no own marker the click does nothing.
                        btnBack.setOnClickListener {
                            val map = mMap
                            val mrkr = mMarker

                            if (mrkr != null) {

                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mrkr.position, mTargetMapZoomLevel))
                            }

                        }

                        // Tied to the fragment's view lifecycle so the observer ends with the
                        // view; a ViewState with bit 0 set shows the button.
                        myvm.viewState.observe(f.viewLifecycleOwner, Observer {
                            if (it != null) {
                                if(it.isZoomedIn) {
                                    btnBack.visibility = View.VISIBLE
                                } else {
                                    btnBack.visibility = View.GONE
                                }
                            }
                        })

                    }

                    override fun onFinished() {

                    }
                })

            // Moves the own marker to the broadcast position, creating it on the first fix once
            // the map exists.
            mLocationUpdateReceiver = object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent
                ) {
                    val lat = intent.getDoubleExtra("latitude", 0.0)

                    val lon = intent.getDoubleExtra("longitude", 0.0)

                    // A zero in either coordinate, which is also the default when an extra is
                    // missing, makes the broadcast ignored.
                    if (lat == 0.0 || lon == 0.0)
                        return

                    val pos: LatLng = LatLng(lat, lon)

                    // Updates that arrive before onMapReady are dropped rather than queued.
                    if (this@MapFragment::mMap.isInitialized) {

                    if (mMarker == null) {
                        mMarker = createMarker(pos, "*", R.mipmap.ic_local_taxi2)
                    } else {

                        val mrkr = mMarker

                        if (mrkr != null) {
                            // Restores the active icon that the missed-update receiver may have
                            // replaced.
                            mrkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_local_taxi2))

                            val handler = Handler(Looper.getMainLooper())
                            val start = SystemClock.uptimeMillis()
                            // Lasts 800 ms with a frame about every 16 ms, which is roughly 50
                            // steps.
                            val duration: Long = 800
                            val interpolator: Interpolator = LinearInterpolator()
                            val initialPosition = mrkr.position
                            val latDiff = pos.latitude - initialPosition.latitude
                            val lngDiff = pos.longitude - initialPosition.longitude
                            handler.post(object : Runnable {
                                override fun run() {
                                    val elapsed = SystemClock.uptimeMillis() - start
                                    // Linear, so t is elapsed divided by duration: at 400 ms t is
                                    // 0.5 and the marker sits halfway.
                                    val t = interpolator.getInterpolation(elapsed.toFloat() / duration)

                                    // Position is pos minus (1 - t) of the difference: moving from
                                    // (10, 20) to (10.2, 20), t = 0.25 gives latitude 10.2 - 0.75
                                    // * 0.2 = 10.05.
                                    if (t < 1.0f) {
                                        // step from the old position towards the new one
                                        mrkr.position = LatLng(
                                            pos.latitude - (1 - t) * latDiff,
                                            pos.longitude - (1 - t) * lngDiff
                                        )
                                        // Reposts itself about every 16 ms until t reaches 1.
                                        handler.postDelayed(this, 16)
                                    } else {
                                        // The last frame sets pos exactly, so no offset from the
                                        // interpolation remains.
                                        mrkr.position = pos
                                    }
                                }
                            })
                        }
                    }
                }
                }
            }

            // Shows the own marker with the inactive icon; with no own marker yet it does nothing.
            mMissedLocationUpdateReceiver = object : BroadcastReceiver() {

                override fun onReceive(
                    context: Context,
                    intent: Intent
                ) {

                    val mrkr = mMarker

                    if (mrkr != null) {
                        val h: Handler = Handler(
                            Looper.getMainLooper()
                        )
                        // Posted to the main looper, where Google Maps marker calls are made.
                        h.post {
                            mrkr.setIcon(
                                BitmapDescriptorFactory.fromResource(
                                    R.mipmap.ic_local_taxi2_inactive
                                )
                            )
                        }
                    }
                }
            }


        }
    }


    /**
     * Forwards the fragment lifecycle to the MapView found through the activity; when no view with
     * that id is found, nothing is forwarded.
     */
    override fun onStart() {
        super.onStart()

        val mv = requireActivity().findViewById<MapView>(R.id.map)

        if (mv != null)
            mv.onStart()
    }

    override fun onStop() {
        super.onStop()

        val mv = requireActivity().findViewById<MapView>(R.id.map)

        if (mv != null)
            mv.onStop()

    }

    /**
     * Receivers are registered only on API level O and later; below that, the own marker is placed
     * only by onMapReady.
     */
    override fun onResume() {
        super.onResume()
        val fragmentActivity = requireActivity()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            fragmentActivity.registerReceiver(
                this@MapFragment.mLocationUpdateReceiver, IntentFilter(
                    "com.torvirex.taximan.intent.LocationUpdate"
                ),
                Context.RECEIVER_NOT_EXPORTED
            )

            fragmentActivity.registerReceiver(
                this@MapFragment.mMissedLocationUpdateReceiver, IntentFilter(
                    "com.torvirex.taximan.intent.MissedLocationUpdate"
                ),
                Context.RECEIVER_NOT_EXPORTED
            )
        }

        val mv = requireActivity().findViewById<MapView>(R.id.map)

        if( mv != null) {
            // A NullPointerException from MapView.onResume is printed and otherwise ignored, so
            // the fragment still finishes resuming.
            try {
                mv.onResume()
            } catch (nullex: NullPointerException) {
                nullex.printStackTrace()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val mv = requireActivity().findViewById<MapView>(R.id.map)

        if( mv != null)
            mv.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()

        val mv = requireActivity().findViewById<MapView>(R.id.map)

        if( mv != null)
            mv.onLowMemory()
    }


    override fun onPause() {
        super.onPause()

        // unregisterReceiver throws for a receiver that is not registered, as below API level O;
        // each call has its own catch so the second receiver and the MapView are still handled.
        try {
            requireActivity().unregisterReceiver(mLocationUpdateReceiver)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        try {
            requireActivity().unregisterReceiver(mMissedLocationUpdateReceiver)
        } catch (t: Throwable) {
            t.printStackTrace()
        }


        val mv = requireActivity().findViewById<MapView>(R.id.map)

        if( mv != null) {

            try {
                mv.onPause()
            } catch (nullex: NullPointerException) {
            }
        }


    }

    /**
     * Forwards destruction to the MapView after the fragment's own onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()

        val mv = requireActivity().findViewById<MapView>(R.id.map)

        if( mv != null)
            mv.onDestroy()

    }

    /**
     * Adds a marker at loc with the given title and mipmap icon and needs mMap to be set; it is
     * called from onMapReady's observer or after the isInitialized check.
     */
    internal fun createMarker(loc: LatLng, title: String = "*", mipmapId: Int): Marker {
        val m: Marker? = mMap.addMarker(
            MarkerOptions()
                .position(loc)
                .title(title)
        )

        if (m != null)
            m.setIcon(BitmapDescriptorFactory.fromResource(mipmapId))

        return m!!
    }




    /**
     * Stores the map and defers all drawing until mapDimensionsReady is true; the rest of the
     * setup sits inside that first-true observer, so it runs once per onMapReady.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        if (activity == null)
            return


        val fragmentActivity = requireActivity()

        val vmFactory = com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(fragmentActivity)

        val myvm = ViewModelProviders.of(this,vmFactory).get(MapFragment.ViewModel::class.java)

        // A NullPointerException here leaves the dashboard model null, which only skips the
        // order-marker observer.
        val vmDashboardActivity = try {
            ViewModelProviders.of(requireActivity()).get(DashboardActivity.ViewModel::class.java)
        } catch (ne: NullPointerException) { null }


        // Without the order model there is no dimensions flag to wait for, so the method returns
        // before mMap is set.
        val vm = try {
            ViewModelProviders.of(requireActivity()).get(OrderInitialActivity.ViewModel::class.java)
        } catch (ne: NullPointerException) {
            return
        }

        mMap = googleMap

        mMap.setMinZoomPreference(MIN_ZOOM_LEVEL)

        // Bottom padding of 100 pixels shifts the map's controls and centre point upward.
        mMap.setPadding(0, 0, 0, 100)

        // The observer removes itself at the first true value, so the setup inside runs only once.
        vm.mapDimensionsReady.observe(requireActivity(), object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if(t == true){
                    vm.mapDimensionsReady.removeObserver(this)

                    // Without a last known location no own marker is created and the camera stays
                    // where it was.
                    Application.getInstance().getLocation()?.let {

                        val lastKnownLocation: LatLng = LatLng(it.latitude, it.longitude)

                        mMarker = createMarker(lastKnownLocation, "*", R.mipmap.ic_local_taxi2)

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, mTargetMapZoomLevel))

                        // A second camera move keeps the target and zoom from the first and only
                        // adds the device bearing.
                        if (it.hasBearing()) {
                            val bearing = it.bearing
                            mMap.moveCamera(
                                CameraUpdateFactory.newCameraPosition(
                                    CameraPosition.Builder()
                                        .target(mMap.cameraPosition.target)
                                        .zoom(mMap.cameraPosition.zoom)
                                        .bearing(bearing)
                                        .build()
                                )
                            )
                        }

                    }


                    // Statuses 3 and 4 place the order marker at from_lat/from_lon and status 5 at
                    // to_lat/to_lon; any other status, a null state, a missing order or an
                    // unparsable coordinate removes it.
                    vmDashboardActivity?.viewState?.observe(viewLifecycleOwner, object : Observer<DashboardActivity.ViewState.OrderViewState?> {
                        override fun onChanged(t: DashboardActivity.ViewState.OrderViewState?) {
                            if(t != null) {
                                val order = t.getOrder()
                                var location: LatLng? = null

                                order?.apply {
                                    val remoteId: Long? = this.getLong("remote_id")
                                    val status = this.getInteger("status")


                                    if (status != null) {
                                        location = when (status) {
                                            // pickup point
                                            3,
                                            4 -> {
                                                var lat : Double? = null
                                                var lon : Double? = null

                                                // A malformed number leaves lat or lon null, so this
                                                // branch yields null and the marker is removed.
                                                try {
                                                    lat = this.getString("from_lat")?.toDouble()
                                                    lon = this.getString("from_lon")?.toDouble()
                                                } catch (e:NumberFormatException) {

                                                }

                                                if (lat != null && lon != null) {
                                                    LatLng(lat, lon)
                                                } else null

                                            }

                                            // destination
                                            5 -> {
                                                var lat : Double? = null
                                                var lon : Double? = null
                                                try {
                                                    lat = this.getString("to_lat")?.toDouble()
                                                    lon = this.getString("to_lon")?.toDouble()
                                                } catch (e: NumberFormatException) {

                                            }

                                                if (lat != null && lon != null) {
                                                    LatLng(lat, lon)
                                                } else
                                                null
                                            }

                                            else -> null
                                        }
                                    }
                                }

                                // The first location creates the marker and later ones move it, so
                                // there is at most one order marker.
                                if(location != null) {
                                    //show marker on map
                                    if (mOrderMarker == null) {
                                        mOrderMarker = createMarker(location!!, "*", R.mipmap.ic_person2)
                                    } else {
                                        mOrderMarker?.position = location!!
                                    }
                                } else {
                                    mOrderMarker?.remove()
                                    mOrderMarker = null
                                }
                            } else {
                                mOrderMarker?.remove()
                                mOrderMarker = null
                            }
                        }

                    })


                    mMap.uiSettings.isZoomControlsEnabled = true

                    // With target 15: a camera at 15.05 is within ZOOM_DELTA, so the zoomed-in bit
                    // clears and the back button hides; a camera at 13 stores 13 as the current
                    // level and, since that exceeds ZOOM_DELTA, sets the bit so the button shows.
                    this@MapFragment.mMap.setOnCameraChangeListener { cameraPosition ->

                        val vs = myvm.viewState.value

                        // Zoom changes of ZOOM_DELTA or less do not update the stored level.
                        if (abs(cameraPosition.zoom - mCurrentMapZoomLevel) > ZOOM_DELTA) {
                            mCurrentMapZoomLevel = cameraPosition.zoom
                        }

                        if (abs(cameraPosition.zoom.minus(mTargetMapZoomLevel)) < ZOOM_DELTA) {
                            if (vs != null) {
                                vs.setZoomedIn(false)
                                // setValue with the same mutated object still notifies observers,
                                // which is how the back button follows the camera.
                                myvm.viewState.setValue(vs)
                            }
                            this@MapFragment.mZoomMode = false
                        } else if (mCurrentMapZoomLevel > ZOOM_DELTA) {

                            mZoomMode = true

                            if (vs != null) {
                                vs.setZoomedIn(true)
                                myvm.viewState.value = vs
                            }
                        }
                    }


                    val activity = this@MapFragment.activity

                    if(activity != null) {

                        val vmFactory = com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(activity)

                        // Fragment-scoped through the library factory; its vehicle data drives the
                        // vehicle markers.
                        val mapActivityVm = ViewModelProviders.of(
                            this@MapFragment,
                            vmFactory
                        )
                            .get(com.torvirex.taximan.MapActivity.ViewModel::class.java)

                        if (mapActivityVm == null)
                            return


                        // Each update reconciles mMarkerMap with the array: known ids are moved
                        // and re-rendered, new ids get a marker titled with carNumber, and ids
                        // absent from the array lose their marker.
                        mapActivityVm.getVehicleData()
                            .observe(this@MapFragment.requireActivity(), object : Observer<Array<VehicleLocation?>> {
                                override fun onChanged(ld: Array<VehicleLocation?>?) {
                                    // Collects the ids seen in this update; a null array leaves it
                                    // empty, so every vehicle marker is removed.
                                    val vehiclesInUpdate = HashSet<Long>()
                                    if (ld != null) {
                                        for (vehicle in ld) {
                                            if (vehicle != null) {
                                                vehiclesInUpdate.add(vehicle.vehicleId)

                                                val loc: LatLng = LatLng(vehicle.latitude, vehicle.longitude)
                                                if (mMarkerMap.containsKey(vehicle.vehicleId)) {
                                                    val mrkr: Marker = mMarkerMap[vehicle.vehicleId]!!
                                                    mrkr.setPosition(loc)
                                                    // The icon is rebuilt on each update so a changed
                                                    // login_status or car number shows.
                                                    mrkr.setIcon(
                                                        BitmapDescriptorFactory.fromBitmap(
                                                            makeIcon(
                                                                vehicle.login_status,
                                                                vehicle.carNumber
                                                            )
                                                        )
                                                    )
                                                } else {
                                                    val mrkr: Marker = mMap.addMarker(
                                                        MarkerOptions().position(loc).title(vehicle.carNumber)
                                                    )!!
                                                    mrkr.setIcon(
                                                        BitmapDescriptorFactory.fromBitmap(
                                                            makeIcon(
                                                                vehicle.login_status,
                                                                vehicle.carNumber
                                                            )
                                                        )
                                                    )
                                                    mMarkerMap[vehicle.vehicleId] = mrkr
                                                }
                                            }
                                        }
                                    }

                                    // An explicit iterator lets entries be removed while walking
                                    // the map without a ConcurrentModificationException.
                                    val i: MutableIterator<MutableMap.MutableEntry<Long, Marker>> =
                                        mMarkerMap.entries.iterator()
                                    while (i.hasNext()) {
                                        val x: MutableMap.MutableEntry<Long, Marker> = i.next()
                                        if (!vehiclesInUpdate.contains(x.key)) {
                                            x.value.remove()
                                            i.remove()
                                        }
                                    }
                                }
                            }
                            )
                    }
                }
            }

        })
    } //end onMapReady



    /**
     * Sets the same mapDimensionsReady flag as the inline listener, looking the MapView up through
     * the activity.
     */
    override fun onGlobalLayout() {
        val vm = ViewModelProviders.of(requireActivity()).get(OrderInitialActivity.ViewModel::class.java)

        val mv = requireActivity().findViewById<MapView>(R.id.map)

        val mW = mv.width

        val mH = mv.height

        if(mW > 0 && mH > 0) {
            vm.mapDimensionsReady.value = true
        }

    }

}
