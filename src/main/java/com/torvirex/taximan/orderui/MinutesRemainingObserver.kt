/*
 * Shows the remaining arrival time, given in seconds, as minutes and seconds. Once it reaches zero
 * or goes below, it shows a red expiry message instead.
 */
package com.torvirex.taximan.orderui

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.torvirex.taximan.R

class MinutesRemainingObserver(private val txtMinutesRemaining : TextView, private val activity: FragmentActivity, private val defColors: ColorStateList) : Observer<Long?> {
    override fun onChanged(t: Long?) {
        t?.let { timeToArriveRemaining ->
            txtMinutesRemaining.let {
                // For example, 125 gives "02" and "05", so the label reads 02, the minutes word,
                // 05, the seconds word.
                var m = String.format("%02d", timeToArriveRemaining / 60)
                var s = String.format("%02d", timeToArriveRemaining % 60)
                it.text = m + " " + activity.resources.getString(R.string.mins) + " " + s + " " + activity.resources.getString(R.string.secs)

                // A value of zero or less overwrites the label just built. The else branch
                // restores the original colors, so red does not linger once a new positive
                // countdown arrives.
                if (timeToArriveRemaining <= 0) {
                    it.setTextColor(Color.RED)
                    it.setText(activity.resources.getString(R.string.arrival_time_expired))
                } else {
                    it.setTextColor(defColors)
                }
            }
        }
    }
}
