package com.torvirex.taximan.oldplot

import android.content.DialogInterface
import com.torvirex.taximan.Application
import com.torvirex.taximan.pojo.Order

/**
 * Accepting the order commits it with the last known location, off the main thread.
 */
class AcceptOrderClickListener(
    private val listener: OrderMinutesToArriveFragment.MinutesToArriveOnClickListener,
    private val co: Order,
    private val vm: PlotActivity.ViewModel
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Application.getInstance().stpExecutor.execute {
            MinutesToArriveLocationCallback(co, listener, vm).onResult(Application.getInstance().location)
        }
    }
}
