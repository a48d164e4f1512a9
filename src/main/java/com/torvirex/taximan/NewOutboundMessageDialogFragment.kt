/*
 * Shows a dialog where the user picks a reason from a spinner and may add free text, then posts
 * that text as a JSON message for an order to the "/message/" path on a background task.
 * onCreateDialog builds the view and wires both buttons. The Yes handler builds the text, hides
 * the dialog and starts CancelTask. CancelTask writes the JSON body over an HTTPS connection,
 * parses the reply and starts a message sync. Its onPostExecute reports to successCallback or
 * failCallback, whichever matches the result and has been set before the task finishes.
 */
package com.torvirex.taximan

import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class NewOutboundMessageDialogFragment : DialogFragment() {
    /**
     * Set through setSuccessCallback and read only in CancelTask.onPostExecute after a true
     * result; null means nobody is notified.
     */
    private var successCallback: SuccessCallback? = null
    private var failCallback: FailCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_new_outbound_message, null)

        val dialog = Dialog(activity)

        dialog.setContentView(dialogView)

        dialog.setTitle(this.resources.getString(R.string.dialog_cancel_title))

        val spinner = dialogView.findViewById<Spinner>(R.id.spnReason)
        val txtFree = dialogView.findViewById<TextView>(R.id.txtFree)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        val adapter = ArrayAdapter.createFromResource(
            this.activity,
            R.array.order_cxl_reasons,
            R.layout.spinner_item
        )

        adapter.setDropDownViewResource(R.layout.spinner_dropdown)
        spinner.adapter = adapter

        val btnYes = dialogView.findViewById<Button>(R.id.btnYes)
        val btnNo = dialogView.findViewById<Button>(R.id.btnNo)

        // Read once when the dialog is built, so the fragment's arguments must be set with an
        // "orderId" entry; a missing key yields null here.
        val orderId: String? = arguments.getString("orderId")


        btnYes.setOnClickListener {
            val pos = spinner.selectedItemPosition
            val reasonTexts = this.resources.getStringArray(R.array.order_cxl_reasons)
            val txt = reasonTexts[spinner.selectedItemPosition]
            val text = txtFree.text
            // Position 0 uses the free text alone; any other position puts the chosen reason and a
            // space first, e.g. reason "Late" with text "traffic" gives "Late traffic", and with
            // empty text gives "Late ", which still passes the length check below.
            val reason = if (pos == 0) text.toString() else txt + " " + text
            // Only reachable as empty at position 0 with no free text; returning here leaves the
            // dialog open so the user can fill it in.
            if (reason.length == 0) {
                Toast.makeText(
                    Application.getInstance(),
                    R.string.must_specify_text,
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // Task arguments: index 0 is the path and index 1 the JSON body, which doInBackground
            // reads back from index 1.
            val ss = Array<String>(2) { "" }
            ss[0] = "/message/"
            val updateMsg = JSONObject()
            val task: CancelTask
            // Hidden rather than dismissed, so that the post-exec callback below can dismiss it
            // once the request ends.
            dialog.hide()

            try {
                updateMsg.put("MessageId", "NewMessage")
                updateMsg.put("OrderId", orderId)
                updateMsg.put("Text", reason)
                // Formats the send time in the device's default time zone to whole seconds.
                val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                updateMsg.put("SentOn", df.format(Date()))
                task = CancelTask(this.activity, object : BaseSrvAsyncTask.OnPostExecCallback {
                    override fun onPostExec(result: Boolean) {
                        dialog.dismiss()
                    }
                })
                ss[1] = updateMsg.toString()
                task.execute(*ss)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Closes the dialog without sending anything or calling either callback.
        btnNo.setOnClickListener {
            try {
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return dialog
    }

    fun setSuccessCallback(cb: SuccessCallback?) {
        successCallback = cb
    }

    fun setFailCallback(cb: FailCallback?) {
        failCallback = cb
    }

    private inner class CancelTask : ModalSrvAsyncTask {
        protected var mRespJson: JSONObject? = null

        internal constructor(ctx: Context) : super(WSHTTPSUrlConnection(ctx)) {}

        internal constructor(ctx: Context, cb: BaseSrvAsyncTask.OnPostExecCallback) : super(
            WSHTTPSUrlConnection(ctx),
            cb
        ) {
        }

        /**
         * Opens the connection with the path array, prepares a POST for the body, writes it as
         * UTF-8 bytes and reads the whole response into a JSONObject. Returns true only when all
         * of these steps succeed. Any exception, including a reply that is not JSON, is printed
         * and gives false.
         */
        override fun doInBackground(vararg urls: String): Boolean? {
            val updateMsg = urls[1]
            try {
                this.openUrlConnection(*urls)
                this.preparePost(updateMsg)
                val out = DataOutputStream(this.urlConnection.getOutputStream())
                out.write(updateMsg.toByteArray(Charsets.UTF_8))

                out.close()
                val `in` = BufferedInputStream(this.urlConnection.getInputStream())
                val str = ModalSrvAsyncTask.convertStreamToString(`in`)
                this.mRespJson = JSONObject(str)
                // Reached only after a response that parses as JSON, so a failed send never starts
                // this sync.
                MessageSyncWSAsyncTask(Application.getInstance(), 4).execute()
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e1: JSONException) {
                e1.printStackTrace()
            } catch (e: CertificateException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyStoreException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            return false
        }

        /**
         * Receives doInBackground's result; true goes to successCallback and false to
         * failCallback, each only if one has been set.
         */
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            if (result) {
                if (successCallback != null) successCallback!!.onSuccess()
            } else if (failCallback != null) failCallback!!.onFailure()
        }
    }

    /**
     * Abstract, so callers pass an object expression that overrides onSuccess; FailCallback below
     * follows the same pattern for onFailure.
     */
    abstract class SuccessCallback {
        abstract fun onSuccess()
    }

    abstract class FailCallback {
        abstract fun onFailure()
    }


}
