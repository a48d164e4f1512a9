package com.torvirex.taximan.oldplot

import android.content.DialogInterface

/**
 * Closes the confirmation dialog without accepting.
 */
class CancelOrderClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
