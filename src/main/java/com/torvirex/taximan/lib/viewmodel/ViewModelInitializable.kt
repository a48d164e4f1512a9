package com.torvirex.taximan.lib.viewmodel

import android.app.Activity

/**
 * A view model that sets itself up once it is created for an activity.
 */
interface ViewModelInitializable {
    fun initialize(activity: Activity)
}
