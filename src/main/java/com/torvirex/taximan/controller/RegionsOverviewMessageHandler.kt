package com.torvirex.taximan.controller

import com.torvirex.taximan.transientdata.Holder
import org.json.JSONObject

/**
 * A RegionsOverview sync message carries the whole overview in its "data" array; it replaces
 * Holder.regions.
 */
class RegionsOverviewMessageHandler(msg: JSONObject) : MessageHandler(msg) {
    override fun dispatchMessage(): Boolean {
        Holder.regions.postValue(m)
        return true
    }
}
