package com.torvirex.taximan.orderui

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.torvirex.taximan.NewOutboundMessageDialogFragment

/**
 * A sent cancel reason needs nothing more: the message sync that follows updates the screens.
 */
class CancelSuccessCallback : NewOutboundMessageDialogFragment.SuccessCallback() {
    override fun onSuccess() {}
}

class CancelFailCallback(private val activity: FragmentActivity) : NewOutboundMessageDialogFragment.FailCallback() {
    override fun onFailure() {
        Toast.makeText(activity, "В момента няма връзка със системата. Моля опитайте отново.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Reloads the message list with the message just sent.
 */
class NewMessageSuccessCallback(private val fragment: MessagesFragment) : NewOutboundMessageDialogFragment.SuccessCallback() {
    override fun onSuccess() {
        fragment.reloadData()
    }
}

typealias NewMessageFailCallback = CancelFailCallback
