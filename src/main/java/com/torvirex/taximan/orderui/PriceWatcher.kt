package com.torvirex.taximan.orderui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Stores every edit of the price field in the view model.
 */
class PriceWatcher(private val vm: OrderDetailsFragment.ViewModel, private val et: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        vm.price.value = s.toString()
    }
}
