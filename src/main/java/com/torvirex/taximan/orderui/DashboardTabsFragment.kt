/*
 * Each tab button writes a fragment class name into an activity-scoped view model. An observer of
 * that name swaps the child fragment in the tab container, so the choice outlives the fragment's
 * view. While the order tab is shown, every change of the dashboard state re-picks its screen from
 * the order status. The messages label tracks the unread queue size. That size is read when the
 * view is set up and again on each MessageSyncCompleted local broadcast, with the receiver
 * registered until onDestroyView.
 */
package com.torvirex.taximan.orderui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.Application
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.osm.MapFragment
import com.torvirex.taximan.plot.PlotFragment

/**
 * The dashboard's content: a row of tab buttons over the fragment of the chosen tab. The order tab
 * shows the fragment for the status of the current order, or the business card without one.
 */
class DashboardTabsFragment : Fragment() {

    /**
     * currentViewClass is the class name of the fragment shown in the tab container.
     */
    class ViewModel : androidx.lifecycle.ViewModel() {
        /**
         * Null until onActivityCreated first sets it.
         */
        val currentViewClass = MutableLiveData<String>()
        private val numUnreadMsgs = MutableLiveData<Int?>()

        fun getNumUnreadMsgs(): MutableLiveData<Int?> = numUnreadMsgs
    }

    /**
     * Names of every screen the order tab can show, used to tell whether the user is still on that
     * tab.
     */
    private val orderTab = listOf(BusinessCardFragment::class.java, OrderInitialFragment::class.java,
        OrderInRequestFragment::class.java, OrderAtAddressFragment::class.java, OrderInTaxiFragment::class.java).map { it.name }

    private val messageSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores the intent and re-reads the queue size each time.
            vm.getNumUnreadMsgs().value = Application.getInstance().unreadMessagesQueue.size()
        }
    }

    private lateinit var vm: ViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard_tabs, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = requireActivity()
        vm = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(ViewModel::class.java)
        val vmDashboard = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel::class.java)
        val v = requireView()

        // Read afresh on each call. For example, status 4 gives OrderAtAddressFragment, and 12
        // without extended dashboard features gives the business card. No order, or status 6 or 7,
        // gives the business card as well.
        fun orderFragmentClass() = when (vmDashboard.viewState.value?.order?.getInteger("status")) {
            12 -> if (Application.getInstance().settings.extendedDashboardFeatures) OrderInitialFragment::class.java else BusinessCardFragment::class.java
            3 -> OrderInRequestFragment::class.java
            4 -> OrderAtAddressFragment::class.java
            5 -> OrderInTaxiFragment::class.java
            else -> BusinessCardFragment::class.java
        }.name

        // Picks the screen from the current status rather than restoring the last order screen
        // shown.
        v.findViewById<View>(R.id.btnTabOrder).setOnClickListener { vm.currentViewClass.value = orderFragmentClass() }
        v.findViewById<View>(R.id.btnTabMessages).setOnClickListener { vm.currentViewClass.value = MessagesFragment::class.java.name }
        v.findViewById<View>(R.id.btnTabPlot).setOnClickListener { vm.currentViewClass.value = PlotFragment::class.java.name }
        v.findViewById<View>(R.id.btnTabMap).setOnClickListener { vm.currentViewClass.value = MapFragment::class.java.name }

        // Only when nothing is chosen yet, so a re-created view keeps the tab chosen before.
        if (vm.currentViewClass.value == null)
            vm.currentViewClass.value = orderFragmentClass()
        vmDashboard.viewState.observe(viewLifecycleOwner, Observer {
            // On the messages, plot or map tab a status change does not switch away.
            if (vm.currentViewClass.value == null || vm.currentViewClass.value in orderTab)
                vm.currentViewClass.value = orderFragmentClass()
        })
        // LiveData also delivers the current value once the view is started, which adds the first
        // screen.
        vm.currentViewClass.observe(viewLifecycleOwner, Observer { name ->
            val shown = childFragmentManager.findFragmentById(R.id.tabContainer)
            // A repeated name leaves the shown fragment and its state untouched.
            if (shown?.javaClass?.name != name) {
                // The outgoing screen goes first: the order screens look up their views, whose ids
                // they share, through the activity. The incoming one is there at once, so that the
                // next call for the same screen finds it.
                shown?.let { childFragmentManager.beginTransaction().remove(it).commitNow() }
                childFragmentManager.beginTransaction().add(R.id.tabContainer, Class.forName(name).newInstance() as Fragment).commitNow()
            }
        })

        val btnTabMessages = v.findViewById<Button>(R.id.btnTabMessages)
        vm.getNumUnreadMsgs().observe(viewLifecycleOwner, Observer {
            // A count of 3 appends " (3)", while null or 0 leaves the plain label.
            btnTabMessages.text = getString(R.string.tab_messages) + if (it != null && it > 0) " ($it)" else ""
        })
        // Called directly once so the label is right before any broadcast arrives.
        messageSyncReceiver.onReceive(activity, Intent())
        LocalBroadcastManager.getInstance(activity).registerReceiver(messageSyncReceiver, IntentFilter("com.torvirex.taximan.intent.MessageSyncCompleted"))
    }

    override fun onDestroyView() {
        // Pairs with the registration in onActivityCreated, so the receiver does not outlive the
        // view.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(messageSyncReceiver)
        super.onDestroyView()
    }
}
