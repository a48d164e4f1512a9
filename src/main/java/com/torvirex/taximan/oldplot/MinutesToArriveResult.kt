/*
 * Turns each outcome of a DbCommitTask commit into a status text on the old plot board's view
 * model. postValue lets these callbacks run off the main thread.
 */
package com.torvirex.taximan.oldplot

import com.torvirex.taximan.R
import com.torvirex.taximan.transport.dbsync.DbCommitTask

/**
 * Puts the server's answer to the acceptance into the status message.
 */
class MinutesToArriveResult(
    private val listener: OrderMinutesToArriveFragment.MinutesToArriveOnClickListener,
    private val vm: PlotActivity.ViewModel
) : DbCommitTask.Result() {
    override fun onChangesAccepted() {
        vm.statusMessage.postValue(listener.tgtActivity.getString(R.string.plot_order_accepted))
    }

    override fun onChangesRejected() {
        vm.statusMessage.postValue(listener.tgtActivity.getString(R.string.plot_order_rejected))
    }

    override fun onFailure() {
        vm.statusMessage.postValue(listener.tgtActivity.getString(R.string.no_connection))
    }

    /**
     * No work follows any outcome, because each branch has already posted its text.
     */
    override fun onFinally() {}
}
