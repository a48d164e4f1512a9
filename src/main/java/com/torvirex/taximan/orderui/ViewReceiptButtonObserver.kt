/*
 * Shows the view-receipt button only when the value is true; a null button is skipped.
 */
package com.torvirex.taximan.orderui

import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer

class ViewReceiptButtonObserver(private val btn: Button?) : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        btn?.visibility = if (t == true) View.VISIBLE else View.GONE
    }
}
