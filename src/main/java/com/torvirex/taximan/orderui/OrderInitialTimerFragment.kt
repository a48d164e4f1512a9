/*
 * Puts a one-shot countdown on the No button using a main-thread Handler. The order comes from the
 * dashboard view model. Yes and No each commit a desired order state, and the Runnable reposts
 * itself once a second until the time is up, then clicks No. onDestroyView clears the Handler so
 * no tick outlives the view.
 */
package com.torvirex.taximan.orderui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.db.data.models.Order

/**
 * Yes / No to the offer. The No button counts down the offer timeout from ts_local, and the offer
 * is refused when it runs out. Yes commits timer_passed 1, which brings the minutes to arrive.
 */
open class OrderInitialTimerFragment : Fragment() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_initial_timer, container, false)
    }

    /**
     * Open so that subclasses can change what Yes commits.
     */
    open fun onYes(order: Order) {
        commitOrderState(requireActivity(), order, OrderDesiredState(order, "timer_passed" to 1))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a current order the buttons stay unwired and no countdown starts.
        val order = ViewModelProviders.of(requireActivity()).get(DashboardActivity.ViewModel::class.java).viewState.value?.order ?: return
        val btnNo = requireView().findViewById<Button>(R.id.btnNewOrderInitialNo)
        requireView().findViewById<Button>(R.id.btnNewOrderInitialYes).setOnClickListener { onYes(order) }
        btnNo.setOnClickListener { commitOrderState(requireActivity(), order, CancelDesiredState(order)) }
        val tick = TimerTickObserver(btnNo)
        // Example: ts_local 100000 ms with a 30 s timeout gives end 130000. With no timeout the
        // end is ts_local itself, and with no ts_local the count runs from now.
        val end = (order.getLong("ts_local") ?: SystemClock.elapsedRealtime()) +
                (Application.getInstance().settings.orderTimeoutInterval ?: 0) * 1000L
        handler.post(object : Runnable {
            override fun run() {
                // Integer division rounds down, so at 112500 ms the button shows 17 and No fires
                // once less than a whole second is left.
                val secs = (end - SystemClock.elapsedRealtime()) / 1000
                tick.onChanged(secs)
                if (secs > 0) handler.postDelayed(this, 1000) else btnNo.performClick()
            }
        })
    }

    override fun onDestroyView() {
        // Stops the repost chain, so performClick never reaches a view that has been destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
