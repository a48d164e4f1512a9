package com.torvirex.taximan

import android.location.Location

class FusedLastLocHelper {
    /**
     * Gets the last known location, or none.
     */
    abstract class LocationCallbacks {
        abstract fun onResult(vararg location: Location?)
    }
}
