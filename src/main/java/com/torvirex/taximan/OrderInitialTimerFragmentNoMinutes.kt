package com.torvirex.taximan

import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.orderui.OrderDesiredState
import com.torvirex.taximan.orderui.OrderInitialTimerFragment
import com.torvirex.taximan.orderui.commitOrderState

/**
 * The offer without minutes to arrive: Yes accepts the order at once.
 */
class OrderInitialTimerFragmentNoMinutes : OrderInitialTimerFragment() {
    override fun onYes(order: Order) {
        commitOrderState(requireActivity(), order, OrderDesiredState(order, "status" to 3))
    }
}
