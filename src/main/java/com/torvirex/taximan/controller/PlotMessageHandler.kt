/*
 * Rebuilds the list of plotted orders from a "Plot" message and works out which order ids appeared
 * or disappeared since the previous message. All work runs under a lock on the shared plotIds set.
 * The previous ids are copied and the set is cleared, then app.plotData is refilled with one Order
 * per JSON item. The set differences are then merged into the live data of new plot orders. A
 * local "Sync" broadcast follows every message, whether or not anything changed.
 */
package com.torvirex.taximan.controller

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.Application
import com.torvirex.taximan.pojo.Address
import com.torvirex.taximan.pojo.Order
import org.json.JSONException
import org.json.JSONObject
import java.util.HashSet

/**
 * Handler for "Plot" messages; dispatchMessage always returns false.
 */
class PlotMessageHandler(msg: JSONObject) : MessageHandler(msg) {
    val app: Application = Application.getInstance()

    override fun dispatchMessage(): Boolean {
        synchronized(plotIds) {
            val itemsKey: String
            // The array may arrive under either "items" or "Items"; getJSONArray throws if neither
            // key is present.
            if (m.has("items")) {
                itemsKey = "items"
            } else {
                itemsKey = "Items"
            }
            val items = m.getJSONArray(itemsKey)
            val l = items.length()
            val prevIds = HashSet(plotIds)
            plotIds.clear()
            // Replaced with a new array on each message, so readers never see orders from an
            // earlier message mixed in.
            app.plotData = arrayOfNulls(l)
            for (i in 0 until l) {
                val o = Order()
                o.startAddress = Address()
                o.endAddress = Address()
                val item = items.getJSONObject(i)
                // id, status, d_name, is_mine and added_on are read outside any try block, so a
                // missing field throws out of dispatchMessage.
                o.remoteId = item.getLong("id")
                plotIds.add(o.remoteId!!)
                o.status = item.getInt("status")
                o.districtName = item.getString("d_name")
                // Only the exact string "1" marks the order as the user's own.
                o.isMine = "" + item.getString("is_mine") == "1"
                o.addedOn = item.getString("added_on")
                var sajson: JSONObject
                // Address errors are swallowed, so a failing field leaves the earlier fields of
                // that address set and the rest at their defaults.
                try {
                    sajson = item.getJSONObject("startAddress")
                    o.startAddress.latitude = sajson.getString("latitude").toFloat()
                    o.startAddress.longitude = sajson.getString("longitude").toFloat()
                    o.startAddress.remoteId = sajson.getLong("id")
                    o.startAddress.text = sajson.getString("text")
                } catch (e: NullPointerException) {
                } catch (e: NumberFormatException) {
                } catch (e: JSONException) {
                }

                var eajson: JSONObject
                try {
                    eajson = item.getJSONObject("endAddress")
                    o.endAddress.latitude = eajson.getString("latitude").toFloat()
                    o.endAddress.longitude = eajson.getString("longitude").toFloat()
                    o.endAddress.remoteId = eajson.getLong("id")
                    o.endAddress.text = eajson.getString("text")
                } catch (e: NullPointerException) {
                } catch (e: NumberFormatException) {
                } catch (e: JSONException) {
                }

                app.plotData!![i] = o
            }

            val newIds: HashSet<Long> = HashSet(plotIds)
            val removedIds: HashSet<Long?> = HashSet(prevIds)
            val ldNewPlotOrders: MutableLiveData<HashSet<Long>> = app.ldNumNewPlotOrders

            // newIds still equals plotIds and removedIds still equals prevIds here, so both checks
            // just ask whether the id set changed.
            if (newIds != prevIds || removedIds != plotIds) {
                // removeAll instead of containsAll because we need only new items
                newIds.removeAll(prevIds)
                // Requires the live data to already hold a value, otherwise this throws.
                val v = HashSet(ldNewPlotOrders.value!!)
                v.addAll(newIds)
                removedIds.removeAll(plotIds)
                v.removeAll(removedIds)

                // postValue delivers later on the main thread, so observers may see the change
                // after this method returns.
                ldNewPlotOrders.postValue(v)
            }


            val i = Intent("com.torvirex.taximan.Sync")
            LocalBroadcastManager.getInstance(app).sendBroadcast(i)
        }
        return false
    }
}
