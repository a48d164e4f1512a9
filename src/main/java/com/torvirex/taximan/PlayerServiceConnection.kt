/*
 * Hooks the play and stop buttons to the bound player service once the binding arrives, so before
 * onServiceConnected runs neither button has a click listener set here.
 */
package com.torvirex.taximan

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Button
import android.widget.Spinner

class PlayerServiceConnection(private val btnPlay : Button, private val btnStop : Button,
                              private val soundEntryValues : Array<String>, private val spnSounds : Spinner) : ServiceConnection {
    override fun onServiceDisconnected(name: ComponentName?) {
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val binder = service as PlayerService.LocalBinder
        val mService = binder.getService()
        btnPlay.apply {
            setOnClickListener {
                // The spinner position is read at click time, so each play uses whatever sound
                // entry is selected at that moment.
                val se = soundEntryValues?.get(spnSounds.selectedItemPosition)
                mService?.playSoundEntryLooping(se!!)
            }
        }

        btnStop.apply {
            setOnClickListener {
                mService?.mediaPlayer?.apply {
                    stop()
                }
            }
        }

    }

}
