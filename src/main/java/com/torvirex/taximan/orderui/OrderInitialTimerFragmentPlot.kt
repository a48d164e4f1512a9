/*
 * A fragment that inflates fragment_order_initial_timer and, once its activity exists, binds the
 * yes and no buttons to the activity-scoped OrderInitialFragmentPlot.ViewModel. Yes writes
 * INTERESTED to transientState, no writes NOT_INTERESTED, and timerTickValue2 updates the no
 * button through TimerTickObserver. Because the ViewModel is scoped to the activity, these writes
 * reach other observers of that same instance.
 */
package com.torvirex.taximan.orderui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider

class OrderInitialTimerFragmentPlot : Fragment() {
    companion object {
        private val TAG = OrderInitialTimerFragmentPlot::class.java.canonicalName
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onCreate(savedInstanceState: Bundle?)  {
        super.onCreate(savedInstanceState)
        val args = arguments

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to requireActivity() makes every fragment of this activity share one ViewModel
        // instance, built by the custom factory when first requested.
        val vm = ViewModelProviders.of(
            requireActivity(),
            ViewModelProvider.Factory.newFromActivity(requireActivity())
        ).get(OrderInitialFragmentPlot.ViewModel::class.java)

        // onCreateView always inflates a view, so this guard passes in normal use. The non-null
        // Button lookups below then expect both ids to be in the layout.
        val v = view ?: return

        val btnNewOrderInitialYes = v.findViewById<Button>(R.id.btnNewOrderInitialYes)
        btnNewOrderInitialYes.setOnClickListener { vm.transientState.setValue(OrderInitialFragmentPlot.ViewModel.State.INTERESTED) }
        val btnNewOrderInitialNo = v.findViewById<Button>(R.id.btnNewOrderInitialNo)
        val bm = LocalBroadcastManager.getInstance(requireContext())
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so ticks
        // never reach a detached button.
        vm.timerTickValue2.observe(viewLifecycleOwner, TimerTickObserver(btnNewOrderInitialNo))
        btnNewOrderInitialNo.setOnClickListener { vm.transientState.setValue(OrderInitialFragmentPlot.ViewModel.State.NOT_INTERESTED) }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_order_initial_timer, container, false)

        return v
    }

    override fun onDetach() {
        super.onDetach()
    }


}
