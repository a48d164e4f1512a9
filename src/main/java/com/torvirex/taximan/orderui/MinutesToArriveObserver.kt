/*
 * Writes the chosen arrival time as the number followed by the localized minutes word, so 7
 * becomes "7 " plus that word. A null value or a null TextView is ignored.
 */
package com.torvirex.taximan.orderui

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.torvirex.taximan.R

class MinutesToArriveObserver(private val txtMinutesToArrive : TextView?, private val activity: FragmentActivity) : Observer<Int?> {
    override fun onChanged(t: Int?) {
        t?.let { minutesToArriveSelected ->
            txtMinutesToArrive?.let {
                it.setText((minutesToArriveSelected).toString() + " " + activity.resources.getString(R.string.mins))
            }
        }
    }
}
