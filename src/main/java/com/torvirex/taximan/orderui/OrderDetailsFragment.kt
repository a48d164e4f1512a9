/*
 * Shows one stored order and lets the price field and receipt buttons follow a fragment-scoped
 * view model. onActivityCreated hands detailsContainer to OrderDetailsResultCallback through
 * Util.findViewByIdWithPolling, then reads the order row on the app executor. Values bound for the
 * view model are posted from that thread, and the text views are filled inside View.post. When the
 * camera returns, the temporary photo is moved into the app's images folder and its path is
 * stored, which swaps the receipt buttons.
 */
package com.torvirex.taximan.orderui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.OrderInTaxiActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.string.StringMaps
import java.io.File
import java.text.SimpleDateFormat

/**
 * Details of one local order, the remote_id given as argument "order_id": addresses, status,
 * price and receipt photo. The price can be typed only while the client is in the taxi
 * (status 5).
 */
class OrderDetailsFragment : Fragment() {

    /**
     * Scoped to this fragment, so it is rebuilt for each fragment instance and does not reach
     * other screens.
     */
    class ViewModel : androidx.lifecycle.ViewModel() {
        enum class ViewState { VIEW, EDIT }

        val viewState = MutableLiveData<ViewState>()
        /**
         * True only in EDIT; stays unset until the database read posts a state.
         */
        val isEditable: LiveData<Boolean> = Transformations.map(viewState) { it == ViewState.EDIT }
        val price = MutableLiveData<String?>()
        val receiptImagePath = MutableLiveData<String?>(null)
        /**
         * receiptImagePath starts as null, so scan is shown and view/remove are hidden until a
         * photo is stored.
         */
        val scanReceiptBtnVisible: LiveData<Boolean> = Transformations.map(receiptImagePath) { it == null }
        val viewReceiptBtnVisible: LiveData<Boolean> = Transformations.map(receiptImagePath) { it != null }
        val removeReceiptBtnVisible: LiveData<Boolean> = viewReceiptBtnVisible
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_order_details, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The local remote_id; the query and the receipt file name both use it.
        val orderId = requireArguments().getLong("order_id")
        val vm = ViewModelProviders.of(this).get(ViewModel::class.java)
        // The callback gets the container once it exists, with the same view model the rest of
        // this method fills.
        Util.findViewByIdWithPolling(this, R.id.detailsContainer, OrderDetailsResultCallback(requireActivity(), vm, this, orderId))

        val v = requireView()
        // Database work stays off the main thread, which is why the values below are posted rather
        // than set.
        Application.getInstance().executor.execute {
            val c = Application.getInstance().db.readableDatabase
                    .rawQuery("SELECT * FROM orders WHERE remote_id=?", arrayOf(orderId.toString()))
            // With no matching row nothing is posted, so viewState stays unset and the text views
            // keep their layout text.
            if (c.moveToFirst()) {
                val status = c.getInt(c.getColumnIndexOrThrow("status"))
                val fromAddress = c.getString(c.getColumnIndexOrThrow("from_address"))
                val toAddress = c.getString(c.getColumnIndexOrThrow("to_address"))
                val addedOn = c.getString(c.getColumnIndexOrThrow("added_on"))
                vm.price.postValue(c.getString(c.getColumnIndexOrThrow("price")))
                // Example: status 5 gives EDIT and any other status gives VIEW.
                vm.viewState.postValue(if (status == 5) ViewModel.ViewState.EDIT else ViewModel.ViewState.VIEW)
                // Posted to the view's queue so the text views are touched on the main thread.
                v.post {
                    v.findViewById<TextView>(R.id.txtOrderId).text = getString(R.string.order) + ": " + orderId
                    // When added_on does not parse as yyyy-MM-dd HH:mm:ss, the raw text is shown
                    // instead.
                    v.findViewById<TextView>(R.id.txtAddedOn).text = try {
                        Util.formatDate(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(addedOn)!!)
                    } catch (e: Exception) {
                        addedOn
                    }
                    // A status code missing from StringMaps shows an empty label.
                    v.findViewById<TextView>(R.id.txtOrderStatus).text = StringMaps.orderStatuses[status] ?: ""
                    v.findViewById<TextView>(R.id.txtFromAddress).text = getString(R.string.from) + fromAddress
                    v.findViewById<TextView>(R.id.txtToAddress).text = getString(R.string.to) + toAddress
                }
            }
            c.close()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The photo taken with the scan button becomes this order's receipt.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val activity = requireActivity()
            // The photo path is held by the host activity's view model, not by this fragment's.
            val tmp = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity))
                    .get(OrderInTaxiActivity.ViewModel::class.java).tmpImagePath.value
            // Example: order_id 42 gives files/images/42_receipt.jpg, so a new photo for the same
            // order takes that same name.
            val f = File(activity.filesDir, "images/${requireArguments().getLong("order_id")}_receipt.jpg")
            // The images folder may not exist yet, and the rename needs it.
            f.parentFile?.mkdirs()
            File(tmp!!).renameTo(f)
            // Setting the path hides scan and shows view and remove.
            ViewModelProviders.of(this).get(ViewModel::class.java).receiptImagePath.value = f.absolutePath
        }
    }
}
