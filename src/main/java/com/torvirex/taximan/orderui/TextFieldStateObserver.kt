package com.torvirex.taximan.orderui

import android.text.method.KeyListener
import android.widget.EditText
import androidx.lifecycle.Observer

/**
 * In EDIT the field takes typing with the key listener kept in its tag; in VIEW it is read-only.
 */
class TextFieldStateObserver(private val et: EditText) : Observer<OrderDetailsFragment.ViewModel.ViewState> {
    override fun onChanged(t: OrderDetailsFragment.ViewModel.ViewState?) {
        et.keyListener = if (t == OrderDetailsFragment.ViewModel.ViewState.EDIT) et.tag as KeyListener? else null
    }
}
