/*
 * Wires the details view's Next button. Each click puts the plot activity's shared state back to
 * LIST. onFinished has no work to do.
 */
package com.torvirex.taximan.plot

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.orderui.Util

/**
 * Next on the order details returns to the list.
 */
class NextButtonCallback(private val activity: FragmentActivity) : Util.SimpleResultCallback<View, OrderDetailsFragment> {
    override fun onResult(v: View, f: OrderDetailsFragment) {
        // The view model is looked up on each click, not held by the callback.
        v.setOnClickListener {
            ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity))
                    .get(PlotActivity.ViewModel::class.java).transientState.value = PlotActivity.ViewModel.State.LIST
        }
    }

    override fun onFinished() {}
}
