/*
 * Shows each status message in the given text view, and a null message clears it.
 */
package com.torvirex.taximan.oldplot

import android.widget.TextView
import androidx.lifecycle.Observer

class StatusMessageObserver(private val txtStatusInfo: TextView) : Observer<String> {
    override fun onChanged(t: String?) {
        txtStatusInfo.text = t
    }
}
