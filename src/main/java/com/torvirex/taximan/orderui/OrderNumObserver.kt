/*
 * Copies each non-null order number into the TextView. Nothing happens when the value or the view
 * is null.
 */
package com.torvirex.taximan.orderui

import android.widget.TextView
import androidx.lifecycle.Observer

class OrderNumObserver(private val txtOrderNum: TextView?) : Observer<String?> {
    override fun onChanged(t: String?) {
        t?.let { orderNum ->
            txtOrderNum?.let {
                it.setText(orderNum)
            }
        }
    }
}
