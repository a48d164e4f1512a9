/*
 * Hosts the plot screen: it inflates an empty layout, then swaps child fragments into
 * plotFragmentFragmentContainer according to the activity-scoped PlotActivity.ViewModel's
 * transientState, setting the action bar's up indicator to match each screen. Sync broadcasts
 * received by updReceiver refresh the view model's currentData from Application's plot data. The
 * receiver is registered in onActivityCreated, before resync is requested, and unregistered in
 * onDetach. The state observers are tied to viewLifecycleOwner, so they stop when the view is
 * destroyed.
 */
package com.torvirex.taximan.plot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseAppCompatActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.orderui.OrderInitialFragmentPlot

/**
 * Plot fragment will contain list order data
 */
class PlotFragment : Fragment() {

    /**
     * Used only by the debug log in the fallback branch of the state observer.
     */
    internal val TAG = PlotFragment::class.java.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_plot, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Puts the logo back on leaving, so the back arrow set for DETAILS does not stay on other
        // screens; the host must be a BaseAppCompatActivity or the cast throws.
        activity?.let {
            (it as BaseAppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new)
        }
    }

    override fun onDetach() {
        super.onDetach()
        activity?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(updReceiver)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both models are scoped to the activity with the same factory, so this fragment shares
        // their instances with anything else in the activity that asks for them.
        activity?.let {activity ->
            val vm = ViewModelProviders.of(activity, com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(activity)).get(
                PlotActivity.ViewModel::class.java)
            val vmOrderInitialPlotFragment = ViewModelProviders.of(activity, com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(activity)).get(
                OrderInitialFragmentPlot.ViewModel::class.java)

            // Opening the plot tab shows the board, whatever was chosen when it was last open.
            vm.selectedIndex.value = -1
            // LiveData hands its latest value to a new observer, so once the observer registered
            // below starts, it sees INITIAL and places a ListFragment.
            vm.transientState.value = PlotActivity.ViewModel.State.INITIAL
            val cfm = childFragmentManager
            cfm.addOnBackStackChangedListener {
                // Resets the selection whenever the child back stack becomes empty, for example
                // after LIST_NOBS pops every entry.
                if(0 == cfm.backStackEntryCount) {
                    vm.selectedIndex.value = -1
                }
            }

            LocalBroadcastManager.getInstance(activity).registerReceiver(updReceiver, IntentFilter("com.torvirex.taximan.Sync"))
            // after the receiver, so the fetch's "Sync" broadcast can't come before it listens
            Application.getInstance().resync()
            // The other screen's state is forwarded to an observer that holds this plot model.
            vmOrderInitialPlotFragment.transientState.observe(viewLifecycleOwner, InterestStateObserver(vm))
            vm.selectedIndex.observe(viewLifecycleOwner, SelectedIndexObserver(vm))
            vm.transientState.observe(viewLifecycleOwner, androidx.lifecycle.Observer { state ->
                when(state) {
                    PlotActivity.ViewModel.State.INITIAL -> {
                        // Added to the back stack under "t1" so that back undoes the swap;
                        // commitAllowingStateLoss does not throw after state is saved, but the
                        // change can be lost on restore.
                        with(cfm.beginTransaction().addToBackStack("t1")) {
                            replace(R.id.plotFragmentFragmentContainer, ListFragment())
                            commitAllowingStateLoss()
                        }
                        this@PlotFragment.activity?.run {
                            (this as BaseAppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new)
                        }
                    }
                    PlotActivity.ViewModel.State.LIST -> {
                        with(cfm.beginTransaction().addToBackStack("t1")) {
                            replace(R.id.plotFragmentFragmentContainer, ListFragment())
                            commitAllowingStateLoss()
                        }
                        this@PlotFragment.activity?.run {
                            (this as BaseAppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new)
                        }
                    }
                    PlotActivity.ViewModel.State.LIST_NOBS -> {
                        with(cfm.beginTransaction().addToBackStack("t1")) {
                            // Pops until popBackStackImmediate returns false, i.e. the stack is
                            // empty: with INITIAL and DETAILS entries it pops twice, then the
                            // third call returns false. Reaching zero entries fires the listener,
                            // which sets selectedIndex to -1, and the new list becomes the only
                            // entry.
                            while(true) {
                                if (cfm.popBackStackImmediate()) {
                                    continue
                                } else {
                                    break;
                                }

                            }
                            replace(R.id.plotFragmentFragmentContainer, ListFragment())
                            commitAllowingStateLoss()
                        }
                        this@PlotFragment.activity?.run {
                            (this as BaseAppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new)
                        }
                    }
                    PlotActivity.ViewModel.State.DETAILS -> {
                        with(cfm.beginTransaction().addToBackStack("t1")) {
                            replace(R.id.plotFragmentFragmentContainer, OrderMinutesToArriveFragment())
                            commitAllowingStateLoss()
                        }
                        // Details is the only state that shows a back arrow instead of the logo.
                        this@PlotFragment.activity?.run {
                            (this as BaseAppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24)
                        }
                    }
                    PlotActivity.ViewModel.State.STATUSINFO -> {
                        // Not added to the back stack, so this swap is not recorded as a back
                        // stack entry.
                        with(cfm.beginTransaction()) {
                            replace(R.id.plotFragmentFragmentContainer, OrderStatusInfoFragment())
                            commitAllowingStateLoss()
                        }
                        this@PlotFragment.activity?.run {
                            (this as BaseAppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new)
                        }
                    }
                    else -> {
                        Log.d(TAG, "Hello world")
                        this@PlotFragment.activity?.run {
                            (this as BaseAppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new)
                        }
                    }
                }
            })
        }
    }

    /**
     * A single instance per fragment, so the object unregistered in onDetach is the same one that
     * was registered.
     */
    private val updReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            activity?.let {
                // The model is looked up on each broadcast; if the fragment has no activity, the
                // broadcast is ignored.
                val vm = ViewModelProviders.of(it, com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(it)).get(
                    PlotActivity.ViewModel::class.java)
                try {
                    // Every "com.torvirex.taximan.Sync" broadcast replaces currentData, newest added
                    // first. If a NullPointerException is thrown, the previous value stays.
                    vm.currentData.value = Application.getInstance().getPlotData(DataComparator.BY_ADDED_ON_REV)
                }
                catch (e: NullPointerException)
                {

                }
            }
        }
    }
}
