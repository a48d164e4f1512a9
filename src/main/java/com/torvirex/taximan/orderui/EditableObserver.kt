package com.torvirex.taximan.orderui

import android.view.View
import androidx.lifecycle.Observer

/**
 * Enables the view only while the order may be edited.
 */
class EditableObserver(private val v: View) : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        v.isEnabled = t == true
    }
}
