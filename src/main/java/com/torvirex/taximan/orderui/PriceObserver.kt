package com.torvirex.taximan.orderui

import android.widget.EditText
import androidx.lifecycle.Observer

/**
 * Shows the view model's price in the field, with the watcher detached so the text set here is
 * not stored back.
 */
class PriceObserver(
    private val vm: OrderDetailsFragment.ViewModel,
    private val et: EditText,
    private val tw: PriceWatcher
) : Observer<String?> {
    override fun onChanged(t: String?) {
        if (et.text.toString() != (t ?: "")) {
            et.removeTextChangedListener(tw)
            et.setText(t)
            et.addTextChangedListener(tw)
        }
    }
}
