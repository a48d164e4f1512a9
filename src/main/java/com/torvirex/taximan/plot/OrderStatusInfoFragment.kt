/*
 * Shows a status message in the plot flow: onCreateView only inflates the layout, and
 * onActivityCreated binds the views to the activity-scoped PlotActivity view model. The message
 * text follows statusMessage, and the Next button sends the flow back to the LIST state.
 */
package com.torvirex.taximan.plot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseAppCompatActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider

class OrderStatusInfoFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plot_order_status_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val vm = androidx.lifecycle.ViewModelProviders.of(
                requireActivity(), ViewModelProvider.Factory.newFromActivity(
                requireActivity()
        )) [PlotActivity.ViewModel::class.java]

        // The views are looked up in the activity's view hierarchy; the casts throw if an id is
        // missing or has another view type.
        val btnNext = requireActivity().findViewById<View>(R.id.btnNext) as Button
        val txtStatusInfo = requireActivity().findViewById<View>(R.id.txtStatusInfo) as TextView

        (activity as BaseAppCompatActivity).supportActionBar?.setTitle(Application.getInstance().resources.getString(R.string.title_activity_plot));

        // The observer follows this fragment's view and keeps the status text in sync with the
        // shared view model.
        vm.statusMessage.observe(viewLifecycleOwner, Observer { txtStatusInfo.text = it })

        // Next sets the state on the main thread, so observers switch back to the order list at
        // once.
        btnNext.setOnClickListener {
            vm.transientState.value = PlotActivity.ViewModel.State.LIST
        }
    }
}
