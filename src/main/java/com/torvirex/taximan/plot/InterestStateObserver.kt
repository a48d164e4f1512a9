package com.torvirex.taximan.plot

import androidx.lifecycle.Observer
import com.torvirex.taximan.orderui.OrderInitialFragmentPlot

/**
 * Yes on an offered plot order opens the minutes to arrive, No goes back to the list.
 */
class InterestStateObserver(private val vm: PlotActivity.ViewModel) : Observer<OrderInitialFragmentPlot.ViewModel.State> {
    override fun onChanged(t: OrderInitialFragmentPlot.ViewModel.State?) {
        when (t) {
            OrderInitialFragmentPlot.ViewModel.State.INTERESTED -> vm.transientState.value = PlotActivity.ViewModel.State.DETAILS
            OrderInitialFragmentPlot.ViewModel.State.NOT_INTERESTED -> vm.transientState.value = PlotActivity.ViewModel.State.LIST_NOBS
            else -> {}
        }
    }
}
