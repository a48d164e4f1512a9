/*
 * Runs a periodic check at the interval, in seconds, taken from the app settings. Each tick posts
 * whether location updates are wanted, based on the age of the last location. If neither
 * foreground location service is running, it also posts false for a user whose preferences say
 * logged in and in service. Both start and stop hand their work to the shared scheduled executor
 * and guard scheduledFuture with one lock.
 */
package com.torvirex.taximan

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WatchdogService : Service() {

    companion object

    private var scheduledFuture : ScheduledFuture<*>? = null
    private val lock = Object()
    private val binder = LocalBinder()
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; the check
        // itself only begins when start is called.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        stop()
    }

    fun restart() {
        // Both stop and start queue a task, so the cancel is queued ahead of the new schedule.
        stop()
        start()
    }

    fun start() {
        Application.getInstance().getSTPExecutor().execute {
            Application.getInstance().getSettings()?.apply {
                val wi = watchdogInterval ?: -1L
                // A missing or non-positive interval schedules nothing, leaving the watchdog off.
                if (wi > 0L) {
                    synchronized(lock) {
                        // A future that has not been cancelled means a check is already scheduled,
                        // so another start returns without adding a second one.
                        scheduledFuture?.apply {
                            if (!isCancelled) return@execute
                        }
                        scheduledFuture = Application.getInstance().getSTPExecutor().scheduleAtFixedRate({
                            try {
                                val loc = Application.getInstance().getLocation()
                                // A location older than 60 seconds on the elapsed-realtime clock
                                // counts as stale; for example, a fix from 90 s ago posts false.
                                if (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos > 60 * 1e9.toLong()) {
                                    Application.getInstance().getRequestingLocationUpdates().postValue(false)
                                } else {
                                    Application.getInstance().getRequestingLocationUpdates().postValue(true)
                                }
                                val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                var started = false
                                // The loop stops at the first running service that matches either
                                // foreground service class.
                                for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                                    if (ForegroundServiceLM::class.java.getName() == service.service.getClassName() ||
                                        ForegroundService::class.java.getName() == service.service.getClassName()
                                    ) {
                                        started = true
                                        break
                                    }
                                }
                                if (!started) {
                                    val prefs = Application.getInstance().getSharedPreferences(
                                        Application.getInstance().getPackageName() + "_prefs",
                                        Context.MODE_PRIVATE
                                    )
                                    // InService defaults to true when absent, so only a stored
                                    // LoggedIn of true is needed for false to be posted.
                                    if (prefs.getBoolean(
                                            "LoggedIn",
                                            false) &&
                                        prefs.getBoolean(
                                            "InService",
                                            true)) {
                                        Application.getInstance().getRequestingLocationUpdates().postValue(false)
                                    }
                                }
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }, 0L, wi, TimeUnit.SECONDS)
                    }
                }
            }
        }
    }

    fun stop() {
        Application.getInstance().getSTPExecutor().execute() {
            synchronized(lock) {
                scheduledFuture?.cancel(true)
                scheduledFuture = null
            }
        }
    }

    /**
     * This reads scheduledFuture without the lock, so the answer can lag behind a start or stop
     * that is still queued on the executor.
     */
    fun isStarted() = (scheduledFuture?.isCancelled == false)

    inner class LocalBinder : Binder() {
        fun getService() = this@WatchdogService
    }
}
