package com.torvirex.taximan

import androidx.lifecycle.MutableLiveData
import com.torvirex.taximan.orderui.OrderInRequestFragment

/**
 * Holds the view model of the order screens (in request, at the address, in the taxi); the
 * dashboard hosts their fragments.
 */
class OrderInRequestActivity {
    open class ViewModel : androidx.lifecycle.ViewModel() {
        val orderId = MutableLiveData<String?>()
        val fromAddress = MutableLiveData<String?>()
        val toAddress = MutableLiveData<String?>()
        val phone = MutableLiveData<String?>()
        val minutesToArriveSelected = MutableLiveData<Int?>()
        val timeToArriveRemaining = MutableLiveData<Long?>()
        val cancelButtonVisible = MutableLiveData<Boolean?>()
        var cancelDialog: OrderInRequestFragment.CancelButtonDialogFragment? = null
    }
}
