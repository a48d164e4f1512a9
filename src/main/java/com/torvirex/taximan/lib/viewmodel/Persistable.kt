package com.torvirex.taximan.lib.viewmodel

import android.content.Intent

/**
 * A view model that takes its state from the starting intent.
 */
interface Persistable {
    fun readFrom(intent: Intent)
}
