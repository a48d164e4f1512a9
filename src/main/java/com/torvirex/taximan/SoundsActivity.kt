/*
 * Sound picker: a spinner over the sound entries whose selection is stored at once, and a service
 * binding for playback. The entries and entry-values arrays are read in parallel, so a spinner
 * position is also the index of the saved value. The binding made in onCreate is released in
 * onDestroy.
 */
package com.torvirex.taximan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

/**
 * The choice of the offer's sound: Play and Stop over the app's sounds, through PlayerService. The
 * chosen entry is the driver's sound, notifications_sound in the default preferences.
 */
class SoundsActivity : BaseAppCompatActivity() {
    private lateinit var connection: PlayerServiceConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sounds)
        applyCustomActionbarStyle()
        val soundEntryValues = resources.getStringArray(R.array.sound_entry_values)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val spnSounds = findViewById<Spinner>(R.id.spnSounds)
        spnSounds.adapter = ArrayAdapter.createFromResource(this, R.array.sound_entries, R.layout.spinner_item)
        // The saved value is turned back into a position by its index among the entry values.
        spnSounds.setSelection(soundEntryValues.indexOf(prefs.getString("notifications_sound", getString(R.string.notifications_sound_default))))
        spnSounds.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // apply stores asynchronously; the preference changes on each selection, not on
                // Play.
                prefs.edit().putString("notifications_sound", soundEntryValues[position]).apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        connection = PlayerServiceConnection(findViewById(R.id.btnPlay), findViewById(R.id.btnStop), soundEntryValues, spnSounds)
        // BIND_AUTO_CREATE starts PlayerService if it is not running; the connection gets the
        // buttons, values and spinner it works with.
        bindService(Intent(this, PlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }
}
