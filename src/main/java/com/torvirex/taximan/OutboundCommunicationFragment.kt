/*
 * Lets the user send a message about an order, either to the dispatcher with an optional cancel
 * reason and the previous voice recording, or to the client as plain text. When the fragment's
 * activity is created it wires views found in the host activity, not in the fragment's own layout.
 * On confirm it builds a JSON message and hands it to SrvTask. SrvTask posts the message off the
 * main thread, renames the uploaded recording to the UUID the server returns, and starts a message
 * sync. Its callback then finishes the activity. Reading the previous recording depends on the
 * RecordingViewModel being shared at activity scope.
 */
package com.torvirex.taximan

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

class OutboundCommunicationFragment : Fragment() {

    companion object {
        fun newInstance() = OutboundCommunicationFragment()
    }

    private lateinit var viewModel: OutboundCommunicationViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.outbound_communication_fragment, container, false)
    }

    /**
     * All views are looked up with activity.findViewById, so these ids must exist in the host
     * activity's layout; a missing id makes the casts below throw.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(OutboundCommunicationViewModel::class.java)
        // TODO: Use the ViewModel
        val activity = activity
        if (activity != null) {
            // get recording view model
            val viewModelRec = ViewModelProvider(activity).get(RecordingViewModel::class.java)

            val spinner = activity.findViewById<View>(R.id.spnReason) as Spinner
            val txtFree = activity.findViewById<View>(R.id.txtFree) as TextView

            // Both callbacks are empty because the spinner position is read only when Yes is
            // pressed.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // the selection is read when the message is sent
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            // Create an ArrayAdapter using the string array and a spinner item layout
            val adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.order_cxl_reasons,
                R.layout.spinner_item
                )
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_dropdown)
            // Apply the adapter to the spinner
            spinner.adapter = adapter

            val btnYes = activity.findViewById<View>(R.id.btnYes) as Button
            val btnNo = activity.findViewById<View>(R.id.btnNo) as Button
            val btnMsgToDispatcher = activity.findViewById<RadioButton>(R.id.btnMsgToDispatcher)
            val btnMsgToClient = activity.findViewById<RadioButton>(R.id.btnMsgToClient)

            // set click listeners for message targets
            val recFragmentContainer = activity.findViewById<View>(R.id.fragmentContainerView)
            // The recording area starts visible. The client choice hides both it and the reason
            // spinner, and the dispatcher choice shows them again.
            recFragmentContainer.visibility = View.VISIBLE
            btnMsgToClient.setOnClickListener {
                recFragmentContainer.visibility = View.GONE
                spinner.visibility = View.GONE
            }
            btnMsgToDispatcher.setOnClickListener {
                recFragmentContainer.visibility = View.VISIBLE
                spinner.visibility = View.VISIBLE
            }

            // read order id
            var orderId: Long = -1
            try {
                // A missing extra leaves -1 through the elvis operator, and a non-numeric value
                // such as "abc" throws NumberFormatException, which is swallowed, so orderId also
                // stays -1.
                orderId = activity.intent.getStringExtra("orderId")?.toLong() ?: -1
            } catch (e: Exception) {}

            // Without a valid order id, neither target choice is offered.
            if (orderId == -1L) {
                btnMsgToDispatcher.visibility=View.GONE
                btnMsgToClient.visibility=View.GONE
            }

            btnYes.setOnClickListener {
                // read spinner selection and free text
                // The reason and the recording are hidden, and so not sent, for a message to the client.
                val pos = if (btnMsgToDispatcher.isChecked) spinner.selectedItemPosition else 0
                val reasonTexts = activity.resources.getStringArray(R.array.order_cxl_reasons)
                val txt = reasonTexts[spinner.selectedItemPosition]
                val prevRecFn = if (btnMsgToDispatcher.isChecked) viewModelRec.previousRecording.value ?: "" else ""
                val f = File(prevRecFn)
                // Target 1 means the dispatcher and 2 means the client.
                var target : Int = if (btnMsgToDispatcher.isChecked) 1 else 2
                // Position 0 sends the free text alone. Any other position prefixes the reason
                // text: reason "Traffic" with free text "late" gives "Traffic late".
                var txtMsg: String = (if (pos == 0) txtFree.text.toString() else "$txt ${txtFree.text}")
                // A message needs either text or an existing recording to the dispatcher; a
                // recording alone is sent with empty text.
                if ((txtMsg == "") && !f.exists()) {
                    Toast.makeText(Application.getInstance(), R.string.must_specify_text, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // create json object for BL to add new message record and start upload
                val updateMsg = JSONObject()
                try {
                    // The "NewMessage" id asks the server side to create a new message record
                    // rather than update one.
                    updateMsg.put("MessageId", "NewMessage")
                    updateMsg.put("OrderId", orderId)
                    updateMsg.put("Text", txtMsg)
                    updateMsg.put("Target", target)
                    if (f.exists()) {
                        val recordingData: ByteArray = f.readBytes()
                        // Base64.DEFAULT wraps the output with line breaks. The whole file is read
                        // into memory before encoding.
                        val recordingString: String = Base64.encodeToString(recordingData, Base64.DEFAULT)
                        updateMsg.put("Media", recordingString)
                        UUID.randomUUID()
                    }
                    // The timestamp uses the device's default time zone and locale, and carries no
                    // zone offset.
                    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = Date()
                    updateMsg.put("SentOn", df.format(date))

                    // The callback finishes the activity whether the send succeeded or failed.
                    // prevRecFn is passed so the task can rename that file; it is empty for client
                    // messages.
                    val sendMsg = SrvTask(this@OutboundCommunicationFragment.activity, object : BaseSrvAsyncTask.OnPostExecCallback {
                        override fun onPostExec(result: Boolean) {
                            activity.finish()
                        }
                    }, prevRecFn)
                    // urls[0] is the endpoint path and urls[1] is the JSON body that
                    // doInBackground writes.
                    sendMsg.execute("/message/", updateMsg.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            btnNo.setOnClickListener {
                try {
                    activity.finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Modal server task that posts one message and reports success as a Boolean to the base
     * class's callback.
     */
    private inner class SrvTask : ModalSrvAsyncTask {
        lateinit var mRespJson: JSONObject;
        lateinit var mediaFn: String
        /**
         * Only the three-argument constructor sets mediaFn, which doInBackground reads whenever
         * the response carries a UUID.
         */
        constructor(ctx: Context?): super(WSHTTPSUrlConnection(ctx))
        constructor(ctx: Context?, cb: BaseSrvAsyncTask.OnPostExecCallback?, fn: String): super(WSHTTPSUrlConnection(ctx), cb) {
            mediaFn = fn
        }
        /**
         * Opens the connection for urls, prepares a POST for the body, writes the body and reads
         * the response as a JSON object. Any non-JSON response raises JSONException and yields
         * false.
         */
        override fun doInBackground(vararg urls: String): Boolean? {
            var ret = false
            var inStream : InputStream
            val updateMsg: String = urls[1]
            try {
                openUrlConnection(*urls)
                preparePost(updateMsg)
                val out = DataOutputStream(urlConnection.outputStream)
                out.write(updateMsg.toByteArray())
                out.close()

                inStream = BufferedInputStream(urlConnection.inputStream)
                var respStr = convertStreamToString(inStream)

                mRespJson = JSONObject(respStr)
                if (mRespJson.has("UUID")) {
                    val uuid = mRespJson.getString("UUID")
                    val  f = File(mediaFn);
                    if (f.exists()) {
                        // The recording keeps its directory but takes the server UUID as its name,
                        // e.g. /dir/rec.3gp becomes /dir/<uuid>. The Boolean result of renameTo is
                        // not checked.
                        f.renameTo(File(f.parent + "/" + uuid))
                    }
                }
                ret = true;
                // A sync is started only after a successful post, because every exception skips
                // this step.
                val messageSyncTask = MessageSyncWSAsyncTask(Application.getInstance(), 4)
                messageSyncTask.execute()
            } catch (e: IOException) {
                e.printStackTrace()
                // On an I/O failure the error stream, when the server sent an error body, is read
                // and closed so that body is consumed.
                try {
                    (urlConnection as HttpsURLConnection).responseCode
                    val errStream: InputStream? = (urlConnection as HttpsURLConnection).errorStream
                    if (errStream != null) {
                        SrvUrlConnection.convertStreamToString(errStream)
                        errStream.close()
                    }
                } catch (e : IOException) {

                }
                ret = false
            } catch (e: JSONException) {
                e.printStackTrace()
                ret = false
            } catch (e: CertificateException) {
                e.printStackTrace()
                ret = false
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                ret = false
            } catch (e: KeyStoreException) {
                e.printStackTrace()
                ret = false
            } catch (e: KeyManagementException) {
                e.printStackTrace()
                ret = false
            } catch (e: Throwable) {
                e.printStackTrace()
                ret = false
            }
            return ret
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
        }
    }
}
