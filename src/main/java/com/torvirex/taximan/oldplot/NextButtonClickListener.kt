package com.torvirex.taximan.oldplot

import android.view.View

/**
 * Next leaves the status info: no order is selected any more.
 */
class NextButtonClickListener(private val vm: PlotActivity.ViewModel) : View.OnClickListener {
    override fun onClick(v: View) {
        vm.selectedIndex.value = -1
    }
}
