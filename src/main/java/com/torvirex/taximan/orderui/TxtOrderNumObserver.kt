/*
 * Shows the order number as plain text: once the view is found, the callback subscribes the
 * observer to orderId, which ignores null values.
 */
package com.torvirex.taximan.orderui

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

class TxtOrderNumObserver(private val txtOrderNum: TextView?): Observer<String?> {
    override fun onChanged(t: String?) {
        t?.let {txtOrderNum?.text = t}
    }
}

class TxtOrderNumCallback(private val viewModel: OrderAtAddressFragment.ViewModel): Util.SimpleResultCallback<TextView, Fragment> {
    override fun onResult(v: TextView, f: Fragment) {
        viewModel.orderId.observe(f.viewLifecycleOwner, TxtOrderNumObserver(v))
    }

    override fun onFinished() {
    }
}
