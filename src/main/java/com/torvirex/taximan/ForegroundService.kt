/*
 * Runs as a foreground Android service that feeds device location into the Application singleton
 * from two sources: fused location provider fixes and raw NMEA GGA sentences from the platform
 * LocationManager. onCreate builds the location request and callback, starts a handler thread and,
 * on API 24+ with fine location permission, pipes every NMEA message through a piped stream pair
 * into a marine-api SentenceReader whose GGA listener stores a bare position in app.locationNMEA.
 * onStartCommand posts the notification, enters the foreground, then checks the session on the app
 * executor to either request fused updates on the main looper or remove them and leave the
 * foreground. Each fused fix passes through onNewLocation, which adds computed speed, bearing and
 * timestamps as extras before handing it to Application.setLocation and keeping it as
 * lastLocation. onDestroy reverses these registrations.
 */
package com.torvirex.taximan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import net.sf.marineapi.nmea.event.AbstractSentenceListener
import net.sf.marineapi.nmea.io.SentenceReader
import net.sf.marineapi.nmea.parser.DataNotAvailableException
import net.sf.marineapi.nmea.sentence.GGASentence

class ForegroundService : Service() {

    companion object {
        const val DESIRED_ACCURACY = 50f
    }

    /**
     * The same ID names the channel created on API 26+ and the channel given to the notification
     * builder, so both uses must stay equal.
     */
    private val CHANNEL_ID = "com.torvirex.taximan.notification.channel.main_notification"

    /**
     * Started in onCreate, its looper backs serviceHandler, and onDestroy quits it last.
     */
    private var handlerThread: HandlerThread? = null
    /**
     * Assigned only inside the thread-start branch of onCreate; onDestroy clears its queue and
     * would throw if that branch never ran.
     */
    private lateinit var serviceHandler: Handler
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest

    private var lsBuilder: LocationSettingsRequest.Builder? = null
    val TAG: String = ForegroundService::class.java.simpleName
    /**
     * Set true only after requestLocationUpdates returns on the executor thread; onDestroy reads
     * it to decide whether fused updates must be removed.
     */
    var requestingUpdates: Boolean = false

    private var lastTs = System.currentTimeMillis()
    /**
     * The previous fused fix, used as the origin for computed speed and bearing; stays null until
     * the first fix is processed, so that fix gets neither.
     */
    private var lastLocation: Location? = null
    /**
     * The NMEA listener, pipe and reader are kept as fields only so onDestroy can tear them down.
     */
    private var nmeaListener: OnNmeaMessageListener? = null
    private var nmeaOut: PipedOutputStream? = null
    private var sentenceReader: SentenceReader? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Teardown order matters for NMEA: the listener is removed before the reader stops and the
     * pipe closes, so no further message is written into a closed stream.
     */
    override fun onDestroy() {
        // Remove any pending messages
        serviceHandler.removeCallbacksAndMessages(null)

        stopForeground(true)
        if (requestingUpdates) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        requestingUpdates = false

        nmeaListener?.let { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeNmeaListener(it) }
        sentenceReader?.stop()
        nmeaOut?.close()
        handlerThread?.quitSafely()
    }

    /**
     * Fine location permission is checked explicitly before the NMEA listener is added.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()

        // Must run before onStartCommand, which passes locationRequest to requestLocationUpdates.
        createLocationRequest()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Forwards every result to onNewLocation; because updates are requested with the main
        // looper, these calls arrive on the main thread.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                onNewLocation(locationResult)
            }
        }

        if (handlerThread == null || handlerThread?.isAlive == false) {
            handlerThread = HandlerThread(TAG)
            handlerThread?.start()
            serviceHandler = Handler(handlerThread!!.looper)
        }

        val app: Application = Application.getInstance()

        // OnNmeaMessageListener exists only from API 24, so older devices get fused locations
        // only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // this should never happen - only if the user removed the permission
            } else {
                val mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Raw NMEA sentences are piped into the sentence reader
                val out = PipedOutputStream()
                nmeaOut = out

                // Each non-null sentence is written as bytes into the pipe, and the listener is
                // stored through also for later removal.
                mLocationManager.addNmeaListener(object : OnNmeaMessageListener {
                    override fun onNmeaMessage(messageArg: String?, timestampArg: Long) {
                        if (null != messageArg) {
                            out.write(messageArg.toByteArray())
                        }
                    }
                }.also { nmeaListener = it })

                // The connected input end feeds SentenceReader, which parses the byte stream into
                // sentences.
                val input = PipedInputStream()
                out.connect(input)
                val reader = SentenceReader(input)
                sentenceReader = reader
                // Typed to GGASentence, so only GGA fix sentences reach this callback.
                reader.addSentenceListener(object : AbstractSentenceListener<GGASentence>() {
                    override fun sentenceRead(sentence: GGASentence?) {
                        if (sentence != null) {
                            var gga = sentence

                            try {
                                // Reading position throws DataNotAvailableException when the
                                // sentence has no fix fields; that case is logged and no location
                                // is stored.
                                val lat = gga.position.latitude
                                val lon = gga.position.longitude

                                // Carries only latitude and longitude, with no time, accuracy or
                                // speed.
                                val nmeaLocation = Location("com.torvirex.taximan.NMEALocation")
                                nmeaLocation.latitude = lat
                                nmeaLocation.longitude = lon
                                app.locationNMEA = nmeaLocation
                            } catch (e: DataNotAvailableException) {
                                Log.d(TAG, "NMEA GGA, data not available: $gga")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Runs after the try, so the counter grows for every non-null GGA
                            // sentence, including ones without position data.
                            Application.getInstance().updateNmeaCounter()

                        }
                    }
                })
                // Starts parsing; the listener is invoked from the reader's own thread, not the
                // main thread.
                reader.start()
            }
        }
    }

    private fun createLocationRequest() {
        // Asks for a fix about every 5000 ms, accepts them as often as every 3000 ms, with high
        // accuracy priority.
        locationRequest = LocationRequest()
        locationRequest.interval = 5000
        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        locationRequest.fastestInterval = 3000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private fun onNewLocation(lr: LocationResult) {
        // A result without a last location is dropped; debug builds show a toast about it.
        if (lr?.lastLocation == null) {
            // sometimes lastLocation is null
            if (BuildConfig.DEBUG) {
                Toast.makeText(
                    Application.getInstance(),
                    "**** Not updating app location because of null location", Toast.LENGTH_LONG
                ).show()
            }
        } else {
            var loc = lr.lastLocation
            loc?.let {
                var xtras = loc?.extras
                // Makes sure a Bundle exists for the extras written below.
                if (xtras == null) {
                    xtras = Bundle()
                    loc?.extras = xtras
                }

                val now = System.currentTimeMillis()
                // Milliseconds since the previous fix; lastTs starts at construction, so the first
                // fix measures from service creation. The seconds keep their fraction, e.g. 6500 ms
                // gives 6.5 seconds.
                val millisPassed = now - lastTs
                val secondsElapsed = millisPassed / 1000f
                this.lastTs = now

                // Only a fix without a provider speed gets a computed one; if no time has passed,
                // secondsElapsed is 0 and the float division yields Infinity, or NaN for zero
                // distance.
                if (!loc.hasSpeed()) {
                    lastLocation?.let {
                        val distanceInMeters = lastLocation!!.distanceTo(loc)
                        // Fallback speed in metres per second, e.g. 30 m over 6 s gives 5.0.
                        // It is set only when a previous fix exists.
                        loc?.extras?.putFloat("speed_calculated", distanceInMeters / secondsElapsed) ?: 0
                    }
                }

                // Only a fix without a provider bearing gets a computed one from the previous fix.
                if (!loc.hasBearing()) {
                    lastLocation?.let {
                        // bearingTo returns -180 to 180 and % 360 keeps the sign, e.g. -90 stays
                        // -90 rather than becoming 270.
                        val bearingInDegrees = lastLocation!!.bearingTo(loc) % 360
                        loc?.extras?.putFloat(
                            "bearing_calculated",
                            bearingInDegrees
                        ) ?: 0
                    }
                }

                var diff: Long
                // compare to realtime
                diff = SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()
                Log.d(TAG, "Location update elapsed realtime nanos diff: " + diff)
                // internal_ts is the current time formatted in the Europe/Sofia zone, not the fix
                // time.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                format.timeZone = TimeZone.getTimeZone("Europe/Sofia")
                val date = Date()
                xtras?.putString("internal_ts", format.format(date))
                // Whole epoch seconds by integer division, e.g. 12345 ms gives 12.
                xtras?.putLong("ts", System.currentTimeMillis() / 1000)
                if (loc.hasAccuracy()) {
                    // Accuracy is copied only when the fix reports one.
                    xtras?.putFloat("accuracy", loc.accuracy)
                }
                xtras?.putInt("source", 1)
                val app = Application.getInstance()
                // The fix goes to the app before becoming lastLocation, the origin for the next
                // computed speed and bearing.
                app.setLocation(loc)
                lastLocation = loc
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        //Create a notification with the app name, description and icon
        val notificationIntent = Intent(this, DashboardActivity::class.java)
        // Tapping the notification opens DashboardActivity; FLAG_IMMUTABLE keeps the intent from
        // being altered by the receiver.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val name = getString(R.string.channel_name)
        val descriptionText = getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        var mChannel: NotificationChannel? = null

        // Channels exist only from API 26, so below that mChannel stays null and no channel is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = NotificationChannel(
                CHANNEL_ID, name,
                importance
            )
        }
        if (mChannel != null) {
            mChannel.setDescription(descriptionText)
            val notificationManager = getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(mChannel)
        }

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getText(R.string.notification_title))
            .setContentText(getText(R.string.notification_message))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(contentIntent)
            .setTicker(getText(R.string.ticker_text))
            .build()

        // Notification ID cannot be 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                1,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(1, notification)
        }

        // The session check runs on the app executor; a present login_status other than 4 requests
        // fused updates, while a missing session or status, or status 4, removes them and leaves
        // the foreground.
        Application.getInstance().executor.execute(Runnable {
            val sess = Application.getInstance().session
            if (sess != null && sess?.getInteger("login_status") != null
                && sess?.getInteger("login_status") != 4
            ) {
                try {
                    fusedLocationClient.requestLocationUpdates(
                        locationRequest,
                        locationCallback, Looper.getMainLooper()
                    )

                    val app = Application.getInstance()
                    // Publishes the request state with postValue because this runs off the main
                    // thread.
                    app.getRequestingLocationUpdates().postValue(true)
                    requestingUpdates = true
                } catch (unlikely: SecurityException) {
                    Application.getInstance().getRequestingLocationUpdates().postValue(false)
                    Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely)
                }
            } else {
                // Removal is called even if no updates were requested earlier.
                fusedLocationClient.removeLocationUpdates(locationCallback)
                requestingUpdates = false

                stopForeground(true)
            }
        })

        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // intent may be null, which this method does not read.
        return START_STICKY
    }

}
