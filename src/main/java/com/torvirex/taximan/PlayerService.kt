/*
 * Bound service that plays sounds from the app's raw resources through one shared MediaPlayer.
 * Clients bind, obtain the instance through LocalBinder and call the play methods. Each
 * playSoundEntry variant stops and resets the player before calling play, so setDataSource always
 * starts from the idle state. Looping playback is ended by a delayed stop posted on a Handler.
 * play clears that pending stop whenever a new sound begins. getDefault reads the configured
 * notification sound name from default shared preferences.
 */
package com.torvirex.taximan

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.preference.PreferenceManager
import java.io.File

class PlayerService() : Service() {
    private val binder = LocalBinder()
    val TAG = PlayerService::class.java.simpleName

    /**
     * Created with the service and released in onDestroy, so it must not be used after the service
     * is destroyed.
     */
    val mediaPlayer = MediaPlayer()
    private var loopTimeout: Handler? = null

    /**
     * Returns the binder through which bound components reach this service
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * This method used to start this service from other component using startService()
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    inner class LocalBinder : Binder() {
        fun getService(): PlayerService {
            return this@PlayerService
        }
    }

    fun playSoundEntry(soundEntry: String) {
        if (mediaPlayer.isPlaying) mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.isLooping = false
        play(soundEntry)
    }

    fun playSoundEntryLooping(soundEntry: String, timeout: Long) {
        doPlayLooping(soundEntry)
        // The stop is posted on the calling thread's looper, falling back to the main looper when
        // that thread has none.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        // Kept so that the next sound cancels this delayed stop.
        loopTimeout = handler
        handler.postDelayed(
            {
                // Stopping here ends a looping sound after timeout milliseconds.
                mediaPlayer.stop()
            },
            timeout
        )
    }

    private fun doPlayLooping(soundEntry: String) {
        if (mediaPlayer.isPlaying) mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.isLooping = true
        play(soundEntry)
    }

    fun playSoundEntryLooping(soundEntry: String) {
        playSoundEntryLooping(soundEntry, BuildConfig.LOOP_SOUND_MAX_DURATION)
    }

    fun getDefault(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultSound = resources.getString(R.string.notifications_sound_default)
        // A null stored value becomes an empty string.
        val sound = prefs.getString("notifications_sound", defaultSound) ?: ""
        return sound
    }

    fun play(name: String) {
        // A looped sound's pending delayed stop would stop this one too early.
        loopTimeout?.removeCallbacksAndMessages(null)

        mediaPlayer.setDataSource(
            applicationContext,
            Uri.parse("android.resource://" + this.packageName + "/raw/" + name)
        )


        val soundUri: Uri = Uri.parse("android.resource://" + this.packageName + "/raw/" + name)
        val ringtone: File = File(soundUri.path)
        ringtone.exists()
        // Preparation runs asynchronously, and the prepared listener starts playback once it
        // completes.
        mediaPlayer.prepareAsync()
        mediaPlayer.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp ->
            mp?.start()
        })
    }
}
