package com.torvirex.taximan.oldplot

import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.transport.dbsync.DbCommitTask

/**
 * Stores the chosen minutes to arrive on the local order before it is committed.
 */
class MinutesToArriveRunnable(
    private val order: Order,
    private val listener: OrderMinutesToArriveFragment.MinutesToArriveOnClickListener
) : DbCommitTask.Runnable() {
    override fun run(): Boolean {
        order.set("minutes_arrive", listener.mMinutesToArrive)
        return true
    }
}
