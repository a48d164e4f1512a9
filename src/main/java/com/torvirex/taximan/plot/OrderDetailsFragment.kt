/*
 * Inflates the order-details layout and, once the activity exists, hands btnNext, found by
 * polling, to a NextButtonCallback built with the host activity.
 */
package com.torvirex.taximan.plot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.orderui.Util

class OrderDetailsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_plot_order_details, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to the activity, so it is the same instance ListFragment uses;
        // requireActivity throws if the fragment is detached.
        val vm = ViewModelProviders.of(requireActivity(), ViewModelProvider.Factory.newFromActivity(requireActivity())).get(PlotActivity.ViewModel::class.java)

        activity?.also {

            Util.findViewByIdWithPolling(this@OrderDetailsFragment, R.id.btnNext, NextButtonCallback(it))
        }
    }

}
