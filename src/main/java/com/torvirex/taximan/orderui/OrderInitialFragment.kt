/*
 * Shows a new order offer and plays its sound for as long as the view exists. onActivityCreated
 * observes the addresses in OrderInitialActivity's view model and the dashboard state, which
 * OrderInitialStateObserver turns into the right child in btn_container. It also binds
 * PlayerService and adds the map fragment. onDestroyView undoes the binding.
 */
package com.torvirex.taximan.orderui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.BuildConfig
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.OrderInitialActivity
import com.torvirex.taximan.PlayerService
import com.torvirex.taximan.R
import com.torvirex.taximan.SettingsRegistry
import com.torvirex.taximan.googlemaps.MapFragment
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider

/**
 * The offer of the current order: its addresses, the Google map when map_implementation says so,
 * and in btn_container the timer or the minutes to arrive, as OrderInitialStateObserver picks.
 * While it is shown, PlayerService plays the driver's sound.
 */
class OrderInitialFragment : Fragment() {

    /**
     * Playback starts only once the bind completes, not when the fragment is created.
     */
    private val sound = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val player = (service as PlayerService.LocalBinder).getService()
            // Example: with LOOP_SOUND true the default entry repeats, otherwise it plays once.
            if (BuildConfig.LOOP_SOUND) player.playSoundEntryLooping(player.getDefault()) else player.playSoundEntry(player.getDefault())
        }

        // Nothing to undo here; a lost service connection just ends playback handling.
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_initial, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = requireActivity()
        // Both view models are activity-scoped, so they share state with the activity and its
        // other fragments.
        val vm = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(OrderInitialActivity.ViewModel::class.java)
        val vmDashboard = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel::class.java)
        val v = requireView()
        vm.fromAddress.observe(viewLifecycleOwner, FromAddressObserver(v.findViewById(R.id.txtFromAddress)))
        vm.toAddress.observe(viewLifecycleOwner, ToAddressObserver(v.findViewById(R.id.txtToAddress)))
        // Each dashboard state change lets the observer choose what btn_container holds.
        vmDashboard.viewState.observe(viewLifecycleOwner, OrderInitialStateObserver(vm, this))
        activity.bindService(Intent(activity, PlayerService::class.java), sound, Context.BIND_AUTO_CREATE)
        // Only on a fresh start: after recreation the fragment manager has already restored the
        // map fragment, so replacing it again would build a second one.
        if (savedInstanceState == null && Application.getInstance().settings.mapImplementation == SettingsRegistry.MapImplementation.GOOGLEMAPS)
            childFragmentManager.beginTransaction().replace(R.id.map_container, MapFragment()).commit()
    }

    override fun onDestroyView() {
        // Pairs with the bindService in onActivityCreated, so each view binds once and then
        // releases that binding.
        requireActivity().unbindService(sound)
        super.onDestroyView()
    }
}
