/*
 * Keeps location tracking running as a foreground service with a notification. Each start command
 * shows the notification and then reads two stored flags. If both are set, it builds a location
 * listener and, on API 24+ with fine permission, an NMEA listener; otherwise the service stops
 * itself. Location fixes get derived speed, bearing, timestamps and accuracy in their extras and
 * are passed to the application singleton. Raw NMEA text is piped into a sentence reader whose GGA
 * positions are stored on the application. The manager and listener are built once per instance,
 * requestingUpdates prevents registering twice, and onDestroy undoes each registration.
 */
package com.torvirex.taximan

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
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

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import net.sf.marineapi.nmea.event.AbstractSentenceListener
import net.sf.marineapi.nmea.parser.DataNotAvailableException
import net.sf.marineapi.nmea.sentence.GGASentence
import net.sf.marineapi.nmea.io.SentenceReader

class ForegroundServiceLM: Service() {

    /**
     * The same ID names the channel created on O+ and the builder's channel, so the two must stay
     * equal.
     */
    private val CHANNEL_ID = "com.torvirex.taximan.notification.channel.main_notification"

    val TAG: String = ForegroundServiceLM::class.java.simpleName

    /**
     * Created in onCreate; in the code here the handler posts nothing, and onDestroy only clears
     * its queue and quits the thread.
     */
    private lateinit var handlerThread: HandlerThread
    private lateinit var serviceHandler: Handler

    /**
     * Set after requestLocationUpdates succeeds so later start commands skip registering again,
     * and read in onDestroy to decide whether removeUpdates is needed.
     */
    var requestingUpdates = false

    /**
     * Previous fix and wall-clock time of the previous callback, used to derive speed and bearing;
     * lastTs starts at construction, but the first fix derives nothing because lastLocation is
     * still null.
     */
    private var lastLocation: Location? = null
    private var lastTs: Long = System.currentTimeMillis()
    lateinit var locationManager: LocationManager
    lateinit var locationListener: LocationListener
    /**
     * Nullable because the NMEA path is set up only on API 24+ with fine permission; onDestroy
     * uses safe calls on them.
     */
    private var nmeaListener: OnNmeaMessageListener? = null
    private var nmeaOut: PipedOutputStream? = null
    private var sentenceReader: SentenceReader? = null

    override fun onCreate() {
        super.onCreate()

        handlerThread = HandlerThread(TAG)
        handlerThread.start()

        serviceHandler = Handler(handlerThread.looper)
    }

    override fun onDestroy() {

        serviceHandler.removeCallbacksAndMessages(null)

        // locationManager is lateinit, so it is touched only when updates were registered, which
        // implies it was initialized.
        if (requestingUpdates) {
            locationManager.removeUpdates(locationListener)
        }

        requestingUpdates = false

        // nmeaListener is assigned only after locationManager, so this never reaches an
        // uninitialized manager.
        nmeaListener?.let { locationManager.removeNmeaListener(it) }
        sentenceReader?.stop()
        nmeaOut?.close()
        // quitSafely lets messages already due run before the looper stops.
        handlerThread.quitSafely()
    }


    /**
     * Runs on every start, including restarts after START_STICKY, so the stored flags are checked
     * again each time.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)


        val notificationIntent = Intent(this, DashboardActivity::class.java)

        // Tapping the notification opens DashboardActivity.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE)


        val name: CharSequence = getString(R.string.channel_name)
        val description = getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT

        // Notification channels exist only from API 26; creating one with an existing ID does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(
                NotificationManager::class.java)

            notificationManager.createNotificationChannel(channel)
        }

        val notification: Notification = NotificationCompat.Builder(this,
            CHANNEL_ID)
            .setContentTitle(getText(R.string.notification_title))
            .setContentText(getText(R.string.notification_message))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setTicker(getText(R.string.ticker_text))
            .build()
// Notification ID cannot be 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground happens before the flag check, so even a start that ends in stopSelf
            // enters the foreground first.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        }
        else {
            startForeground(1, notification)
        }



        // Both flags default to false, so missing keys take the stop branch.
        val sharedPref: SharedPreferences = getSharedPreferences(packageName + "_prefs", Context.MODE_PRIVATE)
        val loggedIn = sharedPref.getBoolean("LoggedIn", false)
        val inService = sharedPref.getBoolean("InService", false)

        // Tracking runs only while both stored flags are set. Otherwise the service leaves the
        // foreground, stops itself and returns START_NOT_STICKY, so the system does not recreate
        // it.
        if (loggedIn && inService) {

            val app = (Application.getInstance())

            // Later start commands reuse the manager and skip the NMEA setup, so the pipe and
            // reader are built at most once per service instance.
            if (!this::locationManager.isInitialized) {
                locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    val outputStream = PipedOutputStream()
                    nmeaOut = outputStream

                    // Each non-null NMEA message is written as bytes into the pipe; the timestamp
                    // is ignored.
                    locationManager.addNmeaListener(OnNmeaMessageListener { message, timestamp ->
                        if (message != null) {
                            outputStream.write(message.toByteArray())
                        }
                    }.also { nmeaListener = it })

                    val inputStream = PipedInputStream()
                    // Connects both ends so the reader consumes exactly what the listener writes.
                    outputStream.connect(inputStream)

                    val reader = SentenceReader(inputStream)
                    sentenceReader = reader

                    // The generic type restricts this listener to GGA sentences.
                    reader.addSentenceListener(object:
                        AbstractSentenceListener<GGASentence>() {
                        override fun sentenceRead(event: GGASentence?) {

                            // The counter below is updated for every non-null GGA sentence,
                            // whether or not a position could be read.
                            if (event != null) {
                                try {
                                    // The position getter throws DataNotAvailableException when
                                    // the sentence carries no fix; that case is only logged.
                                    val latitude = event.position.latitude
                                    val longitude = event.position.longitude

                                    // Only latitude and longitude are copied; no time, altitude or
                                    // accuracy is set.
                                    val nmeaLocation = Location("com.torvirex.taximan.NMEALocation")
                                    nmeaLocation.latitude = latitude
                                    nmeaLocation.longitude = longitude
                                    app.locationNMEA = nmeaLocation
                                }
                                catch (e: DataNotAvailableException) {
                                    Log.d(TAG, "NMEA GGA, data not available: " + event)
                                }
                                catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                (Application.getInstance()).updateNmeaCounter()
                            }

                        }
                    })

                    reader.start()


                }
            }

            if (!this::locationListener.isInitialized) {
                locationListener = object : LocationListener {

                    override fun onLocationChanged(location: Location) {
                        // Without a Bundle every later extras?.put call would store nothing.
                        if (location.extras==null) {
                            location.extras = Bundle()
                        }

                        val ts: Long = System.currentTimeMillis()
                        // The interval in seconds with its fraction, e.g. 5000 ms gives 5. With
                        // 40 m covered, speed_calculated is 40 / 5 = 8 m/s.
                        val tsElapsed = ((ts - lastTs) / 1000f)

                        lastTs = ts

                        // Speed is derived only when the provider gave none and a previous fix
                        // exists.
                        if (!location.hasSpeed() && lastLocation != null) {
                            val distanceM: Float = (lastLocation!!.distanceTo(location))
                            location.extras?.putFloat("speed_calculated", distanceM/tsElapsed)
                        }
                        if (!location.hasBearing() && lastLocation != null) {
                            // bearingTo returns -180..180 degrees, and Kotlin's % keeps the sign,
                            // so -90 stays -90.
                            val bearing: Float = (lastLocation!!.bearingTo(location) % 360)
                            location.extras?.putFloat("bearing_calculated", bearing)
                        }

                        // Age of the fix in nanoseconds at delivery; it is only logged.
                        val diff  = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()

                        Log.d(TAG, "Location update elapsed realtime nanos diff: " + diff)

                        // internal_ts is the callback's wall-clock time in the Europe/Sofia zone,
                        // not the fix time.
                        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        df.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"))
                        val dateobj = Date()

                        location.extras?.putString("internal_ts", df.format(dateobj))
                        // Epoch seconds by integer division, e.g. 12345678 ms gives 12345.
                        location.extras?.putLong("ts", System.currentTimeMillis()/1000 )

                        if (location.hasAccuracy()) {
                            location.extras?.putFloat("accuracy", location.accuracy)
                        }

                        // Every fix from this listener gets the same source value.
                        location.extras?.putInt("source", 2)

                        (Application.getInstance()).setLocation(location)
                        // Saved after hand-off so the next callback derives speed and bearing from
                        // this fix.
                        lastLocation = location
                    }

                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

                    }

                    // Provider availability is posted to the application's
                    // requestingLocationUpdates.
                    override fun onProviderEnabled(provider: String) {

                        (Application.getInstance()).requestingLocationUpdates.postValue(true)
                    }

                    override fun onProviderDisabled(provider: String) {

                        (Application.getInstance()).requestingLocationUpdates.postValue(false)
                    }

                }
            }

            // With neither permission the service stays in the foreground without updates and
            // returns START_STICKY, so a restart checks permissions again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                (Application.getInstance()).requestingLocationUpdates.postValue(false)
                return START_STICKY
            }

            // Prevents a second registration when the service receives another start command.
            if (!requestingUpdates) {
                // Before Android 12 GPS needs the fine permission; with coarse alone the network
                // provider is used.
                val provider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
                // This local shadows the lastLocation field. The provider's last fix is preferred,
                // then network, and the result may still be null.
                var lastLocation: Location? = locationManager.getLastKnownLocation(provider)

                // Falls back to the network provider's cached fix when the chosen provider has
                // none.
                if (lastLocation==null) {
                    lastLocation = locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER)
                }

                // The seed fix handed to the application has non-null extras, matching what the
                // listener produces.
                lastLocation?.let { if (it.extras == null) it.extras = Bundle() }
                (Application.getInstance()).setLocation(lastLocation)

                // 5000 ms minimum interval and 0 m minimum distance, delivered on the main looper,
                // so tsElapsed is usually about 5 s.
                locationManager.requestLocationUpdates(provider,
                    5000, 0f, locationListener,
                    Looper.getMainLooper());

                requestingUpdates = true
                (Application.getInstance()).requestingLocationUpdates.postValue(true)
            }

        }
        else {
            // Stop the foreground service
            stopForeground(true)
            // stopSelf leads to onDestroy, which removes any registrations from an earlier
            // tracking start.
            stopSelf()
            return START_NOT_STICKY
        }

        // START_STICKY asks the system to restart the service after it is killed, passing a null
        // intent, which this method does not read.
        return START_STICKY

    }

    /**
     * Binding is not supported; clients only start and stop the service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }



}
