/*
 * View model for the map tab's vehicle data, exposed as read-only LiveData. initialize fills it
 * with the Application's current vehicle locations and registers a local broadcast receiver. Each
 * VehicleLocationUpdate broadcast reloads the same Application data, and onCleared unregisters the
 * receiver.
 */
package com.torvirex.taximan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.lib.viewmodel.ViewModelInitializable
import com.torvirex.taximan.pojo.VehicleLocation

/**
 * The map lives in the dashboard's map tab; this holds the vehicle data the map shows.
 */
class MapActivity {

    class ViewModel : androidx.lifecycle.ViewModel(), ViewModelInitializable {
        private val vehicleData = MutableLiveData<Array<VehicleLocation?>>()

        /** Each sync reply with vehicle locations replaces the data. */
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                vehicleData.value = Application.getInstance().vehicleLocationData
            }
        }

        fun getVehicleData(): LiveData<Array<VehicleLocation?>> = vehicleData

        /**
         * Must be called before the data is observed; without it vehicleData has no value and no
         * update arrives.
         */
        override fun initialize(activity: Activity) {
            vehicleData.value = Application.getInstance().vehicleLocationData
            LocalBroadcastManager.getInstance(activity)
                .registerReceiver(receiver, IntentFilter("com.torvirex.taximan.VehicleLocationUpdate"))
        }

        override fun onCleared() {
            // LocalBroadcastManager.getInstance works on the application context, so this is the
            // same manager the activity registered with.
            LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(receiver)
        }
    }
}
