/*
 * Shows the order list fragment and, on every resume, refreshes the local orders table from the
 * server on a background task. The task requests /order with compression allowed, decodes the body
 * by its Content-Encoding, parses the Orders array into models and saves those with a positive
 * remote_id in one database transaction. After the commit it asks the adapter held in the shared
 * activity-scoped ViewModel to requery its cursor on the UI thread.
 */
package com.torvirex.taximan.orderui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseAppCompatActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.SrvUrlConnection
import com.torvirex.taximan.WSHTTPSUrlConnection
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.modelrepr.json.Extractor
import com.torvirex.taximan.lib.db.modelrepr.json.Reader
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import org.json.JSONException
import org.json.JSONObject

class ListOfOrdersActivity : BaseAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_of_orders_new)

        // The list goes into R.id.container, the same container the details screen later replaces
        // with a back-stack entry.
        val t = supportFragmentManager.beginTransaction()
        t.replace(R.id.container, ListOfOrdersFragment())
        t.commit()
    }

    override fun  onOptionsItemSelected(item: MenuItem): Boolean {
        // Up pops the details screen back to the list only when a back-stack entry exists; on the
        // list itself the default handling applies.
        if (item.itemId == android.R.id.home && supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        val app = Application.getInstance()
        app.stpExecutor.execute {

            val srvConn = WSHTTPSUrlConnection(app)
            srvConn.openUrlConnection("/order")

            // Must be set before inputStream is read, because the request is sent at that point.
            srvConn.httpsUrlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate")

            try {
                val input = BufferedInputStream(srvConn.urlConnection.inputStream)
                val ceH = srvConn.httpsUrlConnection.getHeaderField("Content-Encoding");
                // The decoder is chosen by header value: gzip gets GZIPInputStream, deflate gets
                // InflaterInputStream, and a missing (null) or other value reads the stream as is.
                val from: InputStream = if (ceH == "gzip") GZIPInputStream(input) else if (ceH == "deflate") InflaterInputStream(input) else input

                var json = SrvUrlConnection.convertStreamToString(from)
                input.close()
                from.close()

                var respJson = JSONObject(json)

                try {
                    // finalizeTransaction in the finally block runs whether or not commit was
                    // reached, for example after a JSONException from a missing Orders array.
                    var t = app.database.beginTransaction()
                    val extractor = Extractor(respJson.getJSONArray("Orders"))
                    val modelsToSave = ArrayList<Model<*>>()

                    // Only models that already carry a server-side id are stored
                    for (modelJSON in extractor.modelsJSON) {
                        val m = Reader(app.database).readModel(modelJSON, true) ?: continue
                        val remoteId = m.getLong("remote_id")
                        if (remoteId > 0) {
                            modelsToSave.add(m)
                            t.add(m)
                        }
                    }

                    // Saves start only after the whole array was read, so a parse error inside the
                    // loop leaves nothing saved and no commit.
                    for (m in modelsToSave) {
                        m.save()
                    }

                    app.database.commit()
                    // The list fragment reads its cursor again, now with the stored orders.
                    runOnUiThread { androidx.lifecycle.ViewModelProvider(this)[ListOfOrdersFragment.ViewModel::class.java].ca.value?.cursor?.requery() }

                } catch (e: JSONException) {
                } finally {
                    Log.d("com.torvirex.taximan.Dbg1", "com.torvirex.taximan.newui.ListOfOrdersActivity onResume committed results from location update")
                    app.database.finalizeTransaction()
                }

            } catch (x: IOException) {
                // Reads the status code and the error body with the same decoding; any exception
                // here, including a null error stream, is caught.
                try {
                    val response = srvConn.httpsUrlConnection.responseCode
                    val error : InputStream? = srvConn.httpsUrlConnection.errorStream

                    val ceH = srvConn.httpsUrlConnection.getHeaderField("Content-Encoding");
                    val from: InputStream = if (ceH == "gzip") GZIPInputStream(error) else if (ceH == "deflate") InflaterInputStream(error) else error!!

                    val errResponse = SrvUrlConnection.convertStreamToString(from)
                    error!!.close()

                } catch (xx: Exception) {

                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
