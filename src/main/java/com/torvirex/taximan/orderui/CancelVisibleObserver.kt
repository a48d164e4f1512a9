package com.torvirex.taximan.orderui

import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer

/**
 * Shows the cancel button only for true; null and false hide it.
 */
class CancelVisibleObserver(private val btnCancel: Button) : Observer<Boolean?> {
    override fun onChanged(t: Boolean?) {
        btnCancel.visibility = if (t == true) View.VISIBLE else View.GONE
    }
}
