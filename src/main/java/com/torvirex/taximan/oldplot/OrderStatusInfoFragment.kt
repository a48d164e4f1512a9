/*
 * Shows the shared plot view model's status message and hands the next button to
 * NextButtonClickListener. The layout is inflated first. Once the activity exists, the fragment
 * titles the action bar, feeds statusMessage through StatusMessageObserver into the text view and
 * attaches the click listener.
 */
package com.torvirex.taximan.oldplot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseAppCompatActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider

class OrderStatusInfoFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plot_order_status_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity with the custom factory, so this is the same view model instance
        // OrderMinutesToArriveFragment uses.
        val vm = ViewModelProviders.of(
            requireActivity(),
            ViewModelProvider.Factory.newFromActivity(
                requireActivity()
            )
        ).get(PlotActivity.ViewModel::class.java)
        // Both views are looked up through the activity, so they must be in its hierarchy when
        // this runs.
        val btnNext = requireActivity().findViewById<Button>(R.id.btnNext)
        val txtStatusInfo = requireActivity().findViewById<TextView>(R.id.txtStatusInfo)
        // The host must be a BaseAppCompatActivity, or this cast throws.
        val actionBar: ActionBar? = (activity as BaseAppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.title = Application.getInstance().resources.getString(R.string.title_activity_plot)
        }
        // The observer stays registered while this fragment's view lives.
        vm.statusMessage
            .observe(viewLifecycleOwner, StatusMessageObserver(txtStatusInfo))
        btnNext.setOnClickListener(NextButtonClickListener(vm))
    }
}
