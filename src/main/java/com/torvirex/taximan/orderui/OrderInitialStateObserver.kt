/*
 * Reacts to each new order view state on the initial-order screen. It ignores a null state or null
 * order, copies both addresses into the ViewModel and sets the MINUTES_ARRIVE state. Only for
 * status 12 does it choose which child fragment fills btn_container.
 */
package com.torvirex.taximan.orderui

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.MinutesToArriveConfig
import com.torvirex.taximan.OrderInitialActivity
import com.torvirex.taximan.OrderInitialTimerFragmentNoMinutes
import com.torvirex.taximan.OrderMinutesToArriveFragment
import com.torvirex.taximan.R

internal class OrderInitialStateObserver(private val vm: OrderInitialActivity.ViewModel, val fragment: OrderInitialFragment) : Observer<DashboardActivity.ViewState.OrderViewState?> {

    override fun onChanged(t: DashboardActivity.ViewState.OrderViewState?) {
        if (t != null) {
            val order = t.order
            if (order != null) {
                // A missing status becomes -1 and so never matches 12. A missing timer_passed
                // becomes 0, which takes the same branch as an explicit 0.
                val status = order.getInteger("status") ?: -1
                val timerPassed = order.getInteger("timer_passed") ?: 0
                // This is true only for exactly 1; a value such as 2 matches neither branch and
                // leaves the container unchanged.
                val hasExpressedInterest = timerPassed == 1

                val fromAddress = order.getString("from_address")
                val toAddress = order.getString("to_address")
                vm.fromAddress.setValue(fromAddress)
                vm.toAddress.setValue(toAddress)
                // This is set for every non-null order before the status check, so any status
                // moves the view state to MINUTES_ARRIVE.
                vm.viewState.value = OrderInitialActivity.ViewModel.ViewState.MINUTES_ARRIVE(order)
                if (status == 12) {
                    if (timerPassed == 0) {
                        // The fragment manager comes from the outer fragment.
                        val fm = fragment.childFragmentManager
                        val transaction = fm.beginTransaction()

                        // The variant is chosen from the global config at the moment of each
                        // change, so a config change affects only later updates.
                        val timerFragment =
                            if (MinutesToArriveConfig.getInstance().hasMinutesToArrive()) {
                                OrderInitialTimerFragment()
                            } else {
                                OrderInitialTimerFragmentNoMinutes()
                            }

                        // Replaces, so a repeated change leaves one timer fragment.
                        transaction.replace(R.id.btn_container, timerFragment, "initial_timer_fragment")
                        transaction.commit()
                    } else if (hasExpressedInterest) {
                        val fm = fragment.childFragmentManager
                        val tag = "com.torvirex.taximan.OrderMinutesToArriveFragment"
                        val transaction = fm.beginTransaction()

                        // The fragment already registered under this tag is reused, and a new one
                        // is created only when none is found.
                        var nextFragment: Fragment? = fm.findFragmentByTag(tag)
                        if (nextFragment == null) {
                            nextFragment = OrderMinutesToArriveFragment()
                        }
                        transaction.replace(R.id.btn_container, nextFragment, tag)
                        transaction.commit()
                    }
                }
            }
        }
    }

}
