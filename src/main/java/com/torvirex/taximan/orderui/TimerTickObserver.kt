package com.torvirex.taximan.orderui

import android.widget.Button
import androidx.lifecycle.Observer
import com.torvirex.taximan.R

/**
 * Shows the seconds left on the button, after its "No" caption; null leaves it as it is.
 */
class TimerTickObserver(private val btn: Button) : Observer<Long?> {
    override fun onChanged(t: Long?) {
        t?.let { btn.text = btn.context.getString(R.string.no) + " (" + it + ")" }
    }
}
