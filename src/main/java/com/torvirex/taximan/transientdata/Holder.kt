package com.torvirex.taximan.transientdata

import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

/**
 * App-wide data that lives only in memory.
 */
object Holder {
    /**
     * The last regions overview, {"data":[{id, name, type, num_vehicles, vehicles}, ...]}.
     */
    val regions = MutableLiveData<JSONObject>()
}
