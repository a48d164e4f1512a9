/*
 * Turns any index of 0 or more into DETAILS; -1 (no selection) or null does nothing.
 */
package com.torvirex.taximan.plot

import androidx.lifecycle.Observer

/**
 * Choosing an order opens its details.
 */
class SelectedIndexObserver(private val vm: PlotActivity.ViewModel) : Observer<Int> {
    override fun onChanged(t: Int?) {
        if (t != null && t >= 0) {
            vm.transientState.value = PlotActivity.ViewModel.State.DETAILS
        }
    }
}
