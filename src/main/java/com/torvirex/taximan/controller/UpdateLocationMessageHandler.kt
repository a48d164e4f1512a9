/*
 * Handles the server's reply to a location update and applies every instruction that can ride
 * along with it. It records a heartbeat, then uses the "Flag" value either to broadcast the
 * confirmed position or to count failed updates and warn the user. It then applies any optional
 * parts of the reply in a fixed order: an update-required notice, new settings, the notification
 * method, vehicle positions from "DataSync", and finally database models. The models are written
 * in one transaction that is always finalized. The position, bearing and speed come from the
 * request data passed to the constructor, not from the reply.
 */
package com.torvirex.taximan.controller

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.Application
import com.torvirex.taximan.db.data.models.Session
import com.torvirex.taximan.db.data.models.Setting
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria
import com.torvirex.taximan.lib.db.modelrepr.json.Extractor
import com.torvirex.taximan.lib.db.modelrepr.json.Reader
import com.torvirex.taximan.pojo.VehicleLocation
import org.json.JSONObject
import java.util.ArrayList

/**
 * Handler for "UpdateLocation" replies; d holds the location, bearing and speed that were sent.
 */
class UpdateLocationMessageHandler(respJson: JSONObject, val d: Application.SyncRqData) : MessageHandler(respJson) {
    override fun dispatchMessage(): Boolean {
        val app = Application.getInstance()
        val respJson = m
        app.wsHB()
        val loc = d.loc
        val bearing = d.bearing
        val spd = d.spd
        // A missing or non-numeric "Flag" counts as 0, meaning the update was accepted.
        var flag = 0
        if (respJson.has("Flag")) {
            try {
                flag = respJson.getString("Flag").toInt()
            } catch (e: NumberFormatException) {
                // no valid flag. Nothing to do here
            }
        }

        if (flag == 0) {
            // Any accepted update resets the run of consecutive failures.
            app.errFlagCounter = 0L
            val locUpdIntent = Intent("com.torvirex.taximan.intent.LocationUpdate")
            // A null location only skips the coordinates; the broadcast still goes out.
            try {
                locUpdIntent.putExtra("latitude", loc!!.latitude)
                locUpdIntent.putExtra("longitude", loc.longitude)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            // Bearing and speed must be non-null here, or this throws before the broadcast is
            // sent.
            locUpdIntent.putExtra("bearing", bearing!!)
            locUpdIntent.putExtra("speed", spd!!)
            // Restricted to this app's package, so other apps do not receive the location
            // broadcast.
            locUpdIntent.setPackage(app.packageName)
            app.sendBroadcast(locUpdIntent)
        } else {
            val locWarnLevel = app.settings.locWarn
            // A locWarn of -1 or below turns off both counting and warnings.
            if (locWarnLevel > -1) {
                app.errFlagCounter++
                if (app.errFlagCounter >= locWarnLevel) {
                    val asterisks = StringBuilder()
                    // The toast shows one asterisk per unit of flag, so flag 3 shows "***" and a
                    // negative flag shows an empty text.
                    for (i in 0 until flag) {
                        asterisks.append("*")
                    }
                    // Toasts must be shown from the main looper, and this method may run on
                    // another thread.
                    val h = Handler(Looper.getMainLooper())
                    h.post { Toast.makeText(Application.getInstance(), asterisks.toString(), Toast.LENGTH_LONG).show() }
                    val locUpdIntent = Intent("com.torvirex.taximan.intent.MissedLocationUpdate")
                    locUpdIntent.putExtra("flag", flag)
                    app.sendBroadcast(locUpdIntent)
                }
            }
        }

        // When the flag is "1", the "AppUpdateUrl" and "AppUpdateVersionCode" fields must both be
        // present, or getString throws.
        if (respJson.has("UpdateRequired") && respJson.getString("UpdateRequired") == "1") {
            val updateRequiredIntent = Intent("com.torvirex.taximan.intent.UpdateRequired")
            updateRequiredIntent.putExtra("AppUpdateUrl", respJson.getString("AppUpdateUrl"))
            updateRequiredIntent.putExtra("AppUpdateVersionCode", respJson.getString("AppUpdateVersionCode"))
            app.sendBroadcast(updateRequiredIntent)
        }

        if (respJson.has("Settings")) {
            app.settings.updateFromJSON(respJson.getJSONObject("Settings"))
        }
        if (respJson.has("NotificationMethod")) {
            val nm = respJson.getString("NotificationMethod")
            val prefs = app.getSharedPreferences(app.packageName + "_prefs", Context.MODE_PRIVATE)
            // Values other than "1", "2" or "3" leave the method unchanged but are still saved
            // below.
            when (nm) {
                "1" -> Application.getInstance().changeNotificationMethod(Application.NotificationMethod.GFB)
                "2" -> Application.getInstance().changeNotificationMethod(Application.NotificationMethod.ZMQ_PUBSUB)
                "3" -> Application.getInstance().changeNotificationMethod(Application.NotificationMethod.ZMQ_REQROUTER)
                else -> {
                }
            }
            val editor = prefs.edit()
            editor.putString("NotificationMethod", nm)
            // commit writes synchronously, so the stored value is on disk before processing goes
            // on.
            editor.commit()
        }
        if (respJson.has("DataSync")) {
            val dsItems = respJson.getString("DataSync")
            // Format is name:payload pairs joined by "|"; names other than vehicle_location are
            // ignored.
            val tokens: Array<String> = dsItems.split("|").toTypedArray()
            for (token in tokens) {
                val ti: Array<String> = token.split(":").toTypedArray()
                when (ti[0]) {
                    "vehicle_location" -> {
                        if (ti.size < 2) continue
                        // Example payload "7,AB123,41.1,69.2,1,0;8,CD456,41.2,69.3,0,0" yields two
                        // entries, and each entry needs all six comma-separated fields.
                        val vis: Array<String> = ti[1].split(";").toTypedArray()
                        val vls = arrayOfNulls<VehicleLocation>(vis.size)
                        for (k in vis.indices) {
                            val vt: Array<String> = vis[k].split(",").toTypedArray()
                            // vt == [{id},{car_number},{lat},{lon},{login_status},{in_order}]
                            val vl = VehicleLocation()
                            // A malformed number or a short entry throws out of dispatchMessage,
                            // and the earlier vehicle list stays in place.
                            vl.vehicleId = vt[0].toLong()
                            vl.carNumber = vt[1]
                            vl.latitude = vt[2].toDouble()
                            vl.longitude = vt[3].toDouble()
                            vl.login_status = vt[4].toInt()
                            vl.in_order = vt[5].toInt()
                            vls[k] = vl
                        }
                        // Replaces the whole list instead of merging it with the previous one.
                        app.vehicleLocationData = vls
                        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.torvirex.taximan.VehicleLocationUpdate"))
                    }
                }
            }
        }

        try {
            val t = Application.getInstance().database.beginTransaction()
            val extractor = Extractor(respJson)
            val modelsToSave = ArrayList<Model<*>>()
            var hasSession = false
            for (modelJSON in extractor.modelsJSON) {
                val m = Reader(Application.getInstance().database).readModel(modelJSON!!, true)
                if (m != null) {
                    val l = m.getLong("remote_id")
                    // Only models with a positive remote_id are saved; the others are read and
                    // then dropped.
                    if (l > 0) {
                        modelsToSave.add(m)
                        t.add(m)
                        if (!hasSession && m is Session) {
                            hasSession = true
                        }
                    }
                }
            }
            // no Session data in the response: store session_id = 0
            if (!hasSession) {
                val ssidSetting = app.database.findOrInstantiate(Setting::class.java, QueryCriteria().add("name", "session_id"))
                ssidSetting.set("value", "0")
                modelsToSave.add(ssidSetting)
            }
            // save all changed models within the transaction
            for (m in modelsToSave) {
                // Only models with changes are written, which avoids saving records that have not
                // changed.
                if (m.isDirty()) {
                    m.save()
                }
            }
            Application.getInstance().database.commit()
        } finally {
            Log.d("com.torvirex.taximan.Dbg1", "committed results from location update")
            // Runs even if reading or saving throws, so the transaction is always closed.
            Application.getInstance().database.finalizeTransaction()
        }
        Log.d(Application.TAG, respJson.toString())
        // Returns true only when every step above finished without throwing.
        return true
    }
}
