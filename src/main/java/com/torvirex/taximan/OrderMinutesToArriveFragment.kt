/*
 * The order is taken once from DashboardActivity's view model when the view is built. Each button
 * commits the order state through commitOrderState when pressed.
 */
package com.torvirex.taximan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.orderui.OrderDesiredState
import com.torvirex.taximan.orderui.commitOrderState

/**
 * One button per configured minutes to arrive; a press accepts the offer (status 3) with them.
 */
class OrderMinutesToArriveFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read once; if no state was posted yet, order is null and the buttons do nothing.
        val order = ViewModelProviders.of(requireActivity()).get(DashboardActivity.ViewModel::class.java).viewState.value?.order
        val v = LinearLayout(requireContext())
        for (m in MinutesToArriveConfig.getInstance().config) {
            val btn = Button(requireContext())
            // For m = 5 the label is 5 followed by the short minute string.
            btn.text = "$m " + getString(R.string.minute_short)
            btn.setOnClickListener { order?.let { commitOrderState(requireActivity(), it, OrderDesiredState(it, "status" to 3, "minutes_arrive" to m)) } }
            // Width 0 with weight 1 gives each button an equal share of the row.
            v.addView(btn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return v
    }
}
