package com.torvirex.taximan.orderui

import android.widget.Toast
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseSrvAsyncTask
import com.torvirex.taximan.R

/**
 * Tells the driver whether the video chat request reached the server.
 */
class VideochatPostExecCallback : BaseSrvAsyncTask.OnPostExecCallback {
    override fun onPostExec(result: Boolean?) {
        Toast.makeText(Application.getInstance(),
                if (result == true) R.string.videochat_requested else R.string.videochat_failed,
                Toast.LENGTH_LONG).show()
    }
}
