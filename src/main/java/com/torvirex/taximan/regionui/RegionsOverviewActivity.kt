/*
 * Shows a list of regions, each with its vehicles' literals colored by vehicle state. The activity
 * watches two JSON sources: the ViewModel's currentData, filled by a background HTTP fetch, and
 * Holder.regions. Each time either one emits, the activity filters the "data" array by the
 * selected type and installs a new adapter. The ViewModel drives the fetch through
 * currentVersions, which it observes on its own LO lifecycle owner. Every finished or failed
 * request posts versions again, which starts the next request, so fetching repeats until the sync
 * setting short-circuits it or onCleared destroys LO.
 */
package com.torvirex.taximan.regionui

import android.app.Activity
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseAppCompatActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.SrvUrlConnection
import com.torvirex.taximan.WSHTTPSUrlConnection
import com.torvirex.taximan.lib.viewmodel.ViewModelInitializable
import com.torvirex.taximan.transientdata.Holder
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import org.json.JSONArray
import org.json.JSONObject

class RegionsOverviewActivity : BaseAppCompatActivity() {
    companion object {
        val TAG: String = RegionsOverviewActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regions_overview)

        // Prepare and link ViewModel
        val model: ViewModel = ViewModelProviders.of(this, com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(this)).get(
            ViewModel::class.java)

        // The overview comes from /region/overview or from the sync's RegionsOverview message.
        val lstRegions = findViewById<RecyclerView>(R.id.lstRegions)
        lstRegions.layoutManager = LinearLayoutManager(this)
        // A fresh adapter is built on every emission rather than updating the old one, so the list
        // shows whichever source posted last.
        val show = Observer<JSONObject> { lstRegions.adapter = RecyclerAdapter(model.filterData(it.getJSONArray("data"))) }
        model.currentData.observe(this, show)
        // Both sources share one observer, so they need the same shape: an object whose "data"
        // array holds region objects with string fields.
        Holder.regions.observe(this, show)
    }

    override fun onStart() {
        super.onStart()
        Application.getInstance().setActiveContext(Application.getInstance())
    }

    class ViewModel : androidx.lifecycle.ViewModel(), ViewModelInitializable {
        val currentVersions: MutableLiveData<Datasets> = MutableLiveData<Datasets>()
        val currentData: MutableLiveData<JSONObject> = MutableLiveData<JSONObject>()
        val selectedType: MutableLiveData<Int> = MutableLiveData<Int>()

        /**
         * Gives the ViewModel's own observers a lifecycle that doesn't depend on the activity, so
         * fetching survives configuration changes until onCleared.
         */
        val lo = RegionsOverviewActivity.LO()

        override fun initialize(activity: Activity) {
            // Every value posted to currentVersions, even one equal to the previous value, starts
            // another requestData; a null falls back to zero versions.
            currentVersions.observe(lo, object: Observer<Datasets> {
                override fun onChanged(t: Datasets?) {
                    requestData(t ?: Datasets(0L, 0L))
                }
            })
            // Seeding zero versions here triggers the first request as soon as initialize runs,
            // because LO is already STARTED.
            currentVersions.value = Datasets(0L, 0L)

            // Selected type changed, update data
            selectedType.observe(lo, object : Observer<Int> {
                override fun onChanged(t: Int?) {
                }
            })
            // The default 1 makes filterData keep only regions whose "type" string is "1".
            selectedType.value = 1
        }

        override fun onCleared() {
            super.onCleared()
            // Moving LO to DESTROYED removes both observers, so no further requests are started
            // from reposted versions.
            lo.finish()
        }

        /**
         * With selectedType 1 or 2, entries are kept when their "type" string equals "1" or "2"
         * (for example, type "2" is dropped when 1 is selected). With 0 the input array is
         * returned unchanged, and any other value, including null, gives an empty array.
         */
        fun filterData(d: JSONArray): JSONArray {
            if (selectedType.value != null &&
                (selectedType.value == 1 || selectedType.value == 2)) {
                val out = JSONArray()
                for (i in 0 until d.length()) {
                    val o = d.getJSONObject(i)
                    if (o.getString("type") == (selectedType.value.toString())) {
                        out.put(o)
                    }
                }
                return out
            } else if (selectedType.value == 0) {
                return d
            }
            return JSONArray()
        }

        @Deprecated(message = "New logic - region updates from same request as loc. updates (common sync logic)")
        fun requestData(versions: Datasets) {
            // Returns without posting anything, which ends the repeat loop driven by
            // currentVersions.
            if (Application.getInstance().settings.multimessageSyncFeatures) {
                return
            }

            // The network call runs on a plain thread, so results reach the UI only through
            // postValue.
            Thread(
                    Runnable {
                        val srvConn = WSHTTPSUrlConnection(Application.getInstance())
                        var str = ""
                        try {
                            srvConn.openUrlConnection("/region/overview")

                            // Sends the known versions, for example
                            // "driver_session=0;region_vehicles=0", as produced by Datasets.write.
                            srvConn.httpsUrlConnection.setRequestProperty("X-Versioning-My-Versions", versions.write())
                            srvConn.httpsUrlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                            srvConn.httpsUrlConnection.setReadTimeout(20000)

                            // Read data stream
                            val inputStream: InputStream = srvConn.urlConnection.getInputStream()
                            val dsVersion = srvConn.urlConnection.getHeaderField("X-Versioning-Dataset-Versions")

                            val ceH = srvConn.httpsUrlConnection.getHeaderField("Content-Encoding")
                            var from: InputStream = inputStream
                            // Only gzip and deflate bodies are wrapped in a decompressor; any
                            // other encoding is read as raw bytes.
                            if (ceH != null && (ceH == "gzip" || ceH == "deflate")) {
                                from = if (ceH == "gzip") GZIPInputStream(inputStream) else InflaterInputStream(inputStream)
                            }

                            str = SrvUrlConnection.convertStreamToString(from)
                            inputStream.close()
                            from.close()

                            val respJson: JSONObject = JSONObject(str)

                            // Pass to listening UI components (observers)
                            currentData.postValue(respJson)
                            // If the versions header is missing, the !! throws after currentData
                            // was already posted; the Throwable branch then reposts the old
                            // versions.
                            currentVersions.postValue(Datasets.Companion.read(dsVersion!!))
                        } catch (ex: IOException) {
                            try {
                                val respCode = srvConn.httpsUrlConnection.responseCode
                                val es = srvConn.getHTTPSUrlConnection().getErrorStream()
                                str = SrvUrlConnection.convertStreamToString(es)
                                Log.d(TAG, "Http Rq. failed: " + respCode + " " + str)
                                es.close()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                Log.d(TAG, str + "")
                            }

                            // Reposting the versions that were sent triggers an immediate new
                            // request, with no delay between attempts.
                            currentVersions.postValue(versions)
                        } catch (ex: Throwable) {
                            ex.printStackTrace()

                            currentVersions.postValue(versions)
                            Log.d(TAG, str + "")
                        } finally {
                            // The safe call guards against the connection never having been
                            // opened.
                            srvConn.httpsUrlConnection?.disconnect()
                        }
                    }
            ).start()
        }
    }

    /**
     * A minimal lifecycle owner whose state changes only through these methods, used so LiveData
     * delivers to the ViewModel's observers.
     */
    class LO : LifecycleOwner {
        val lr = LifecycleRegistry(this)

        init {
            // Starting in STARTED makes observers added in initialize active at once.
            moveToState(Lifecycle.State.STARTED)
        }

        fun moveToState(state: Lifecycle.State) {
            lr.markState(state)
        }

        fun restart() {
            moveToState(Lifecycle.State.STARTED)
        }

        fun finish() {
            moveToState(Lifecycle.State.DESTROYED)
        }

        override fun getLifecycle(): Lifecycle {
            return lr
        }
    }

    //Versions of data (displayed/used)
    data class Datasets (
        var dsVersion: Long = 0L, var rvVersion: Long = 0L) {
        /**
         * Names of the keys used in the versioning headers, shared by read and write.
         */
        companion object {
            val dsVersionName = "driver_session"
            val rvVersionName = "region_vehicles"

            /**
             * Parses "driver_session=5;region_vehicles=7" into Datasets(5, 7). Unknown keys are
             * ignored and missing keys stay 0. A matching key with no "=" or a non-numeric value
             * throws.
             */
            fun read(versionsHeader: String): Datasets {
                val tkns = versionsHeader.split(";")
                var ds = Datasets(0, 0)
                tkns.forEach {
                    val keyValue = it.split("=")
                    if (keyValue[0] == dsVersionName) {
                        ds.dsVersion = keyValue[1].toLong()
                    }
                    if (keyValue[0] == rvVersionName) {
                        ds.rvVersion = keyValue[1].toLong()
                    }
                }
                return ds
            }
        }

        /**
         * The inverse of read: Datasets(5, 7) gives "driver_session=5;region_vehicles=7".
         */
        fun write(): String {
            return dsVersionName + "=" + dsVersion + ";" + rvVersionName + "=" + rvVersion
        }
    }

    /**
     * Binds each region to a name row and a line of vehicle literals with per-vehicle colors,
     * reading from the JSON array it was built with.
     */
    class RecyclerAdapter(var dataSet: JSONArray) :
            RecyclerView.Adapter<RecyclerAdapter.ViewHolder>() {
        val app = Application.getInstance()

        class ViewHolder(val vw: View) : RecyclerView.ViewHolder(vw)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.regions_overview_item, parent, false) as ConstraintLayout
            return ViewHolder(view)
        }

        /**
         * Any parse or lookup failure in this row is caught at the end and shown as "err" with no
         * vehicles.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tvRegionName = holder.vw.findViewById<TextView>(R.id.txtRegionName)
            val tvVehicles = holder.vw.findViewById<TextView>(R.id.txtVehicles)

            try {
                val r = dataSet.getJSONObject(position)
                val rId = r.getString("id")
                val rName = r.getString("name")
                var rType = r.getString("type").toInt()
                var rVehicleCount = 0
                // A missing "num_vehicles" still throws a JSONException into the outer catch; only
                // a non-numeric value falls back to 0.
                try {
                    rVehicleCount = r.getString("num_vehicles").toInt()
                } catch (_e: NumberFormatException) {
                }

                // Parse vehicles: entries separated by ";", fields by ","
                val vsRaw = r.getString("vehicles")
                val vsDt = vsRaw.split(";")
                var vAccStrings = ArrayList<String>()
                var vCursor = 0
                // These three lists run in step: entry k has start offset, length and background
                // color resource at index k.
                val vEStartIndices = ArrayList<Int>()
                val vEStringLength = ArrayList<Int>()
                val vEColors = ArrayList<Int>()
                // Background colors listed here get black text; any other background falls back to
                // White.
                val bgToFgColor = mutableMapOf(
                        R.color.PositiveBgDefault2 to android.R.color.black,
                        R.color.Alt1 to android.R.color.black,
                        R.color.Neutral1 to android.R.color.black
                )
                var vIndexMine: Int = -1

                // With a zero count or an empty string no vehicles are parsed, so the row shows
                // the name with an empty vehicle line.
                if (rVehicleCount > 0 && vsRaw != "") {
                    vsDt.forEachIndexed { i, s ->
                        val t = s.split(",")
                        // Vehicle Data
                        val vehicleDbId: Long = try { t[0].toLong() } catch (e: NumberFormatException) { 0L; }
                        val vehicleType = t[1]; //str
                        val vehicleLiteral = t[2]
                        val vehicleMarriage= t[3]
                        val vehicleState = t[4].toInt()
                        val vehicleIO = t[5].toInt() == 1
                        val vehicleUpTime = t[6].toLong()

                        val vAcc = vehicleLiteral
                        val l = vAcc.length
                        vAccStrings.add(vAcc)

                        vEStringLength.add(l)
                        vEStartIndices.add(vCursor)

                        // The own vehicle is matched by database id against the configured vehicle
                        // id; an unparsable id becomes 0 here.
                        if (vehicleDbId == app.settings.vehicleId) {
                            //Own vehicle at position i
                            vIndexMine = i
                            if (vehicleState == 2) {
                                vEColors.add(R.color.OwnBusy)
                            } else {
                                vEColors.add(R.color.Alt1)
                            }
                        } else {
                            // States 1, 2 and 4 get distinct colors, and state 1 also depends on
                            // the IO flag; any other state throws and the row shows "err".
                            when (vehicleState) {
                                1 -> vEColors.add(if (vehicleIO) R.color.InOrder else R.color.PositiveBgDefault2)
                                2 -> vEColors.add(R.color.NegativeBgDefault)
                                4 -> vEColors.add(R.color.Neutral1)
                                else -> throw Exception()//unknown state
                            }
                        }
                        // Adding 1 accounts for the single space that joinToString places between
                        // literals. For example, literals "A1" and "B22" get start offsets 0 and 3
                        // and lengths 2 and 3, which fits the text "A1 B22".
                        vCursor += l + 1
                    }
                }
                //assemble string from vehicle literals separated by spaces
                var vehicles = vAccStrings.joinToString(" ")
                val vehicleIds = SpannableString(vehicles)
                var j = 0
                // Offsets and colors are matched by position j, so every list must have been
                // filled once per entry.
                for (i in vEStartIndices) {
                    // Backgrounds listed in bgToFgColor get black text; every other background
                    // gets white text. Both spans cover the same range, starting at i and running
                    // for that entry's length.
                    vehicleIds.setSpan(ForegroundColorSpan(Application.getInstance().resources.getColor(bgToFgColor.getOrElse(vEColors.get(j), {R.color.White}))),
                            i, i + vEStringLength.get(j), Spanned.SPAN_COMPOSING)
                    vehicleIds.setSpan(BackgroundColorSpan(Application.getInstance().resources.getColor(vEColors.get(j))),
                            i, i + vEStringLength.get(j), Spanned.SPAN_COMPOSING)
                    j++
                }

                // Shows for example "North (3)", using the reported count rather than the number
                // of parsed entries.
                tvRegionName.text = String.format("%s (%s)", rName, rVehicleCount)
                tvVehicles.text = vehicleIds
            } catch (ex: Exception) {
                tvRegionName.text = "err"
                tvVehicles.text = ""
            }
        }

        /**
         * The item count follows the filtered array passed in; the adapter is replaced rather than
         * changed.
         */
        override fun getItemCount() = dataSet.length()
    }
}
