/*
 * Drives the screen for an order that is under way: it shows the order's number and addresses,
 * takes the price and an optional receipt photo, and finishes the order. Order data arrives
 * through DashboardActivity.ViewModel's viewState. Price, receipt path and temporary image path
 * live in OrderInTaxiActivity.ViewModel, and the order id and address texts live in this
 * fragment's own ViewModel. A camera permission grant leads to a photo, and onActivityResult
 * stores it as images/<remote_id>_receipt.jpg. The end-course button reads that same file and the
 * saved price, may ask for confirmation, and then commits the order through DbCommitTask2 on
 * stpExecutor.
 */
package com.torvirex.taximan.orderui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.torvirex.taximan.Application
import com.torvirex.taximan.CancelOrderDialogFragment
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.ImageEditorActivity
import com.torvirex.taximan.NewOutboundMessageDialogFragment
import com.torvirex.taximan.OrderInRequestActivity
import com.torvirex.taximan.OrderInTaxiActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.db.data.models.Session
import com.torvirex.taximan.lib.db.Database
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.transport.dbsync.DbCommitTask2
import com.torvirex.util.StringUtils
import ext.ExtLib
import ext.await
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import kotlinx.coroutines.launch

class OrderInTaxiFragment : Fragment() {
    /**
     * It is a distinct subclass, so the activity-scoped provider keys it by its own class and
     * keeps its orderId and address values apart from any OrderInRequestActivity.ViewModel in the
     * same activity.
     */
    class ViewModel : OrderInRequestActivity.ViewModel()

    /**
     * This is registered as a property initializer, so registration happens while the fragment is
     * constructed; the ActivityResult API rejects registration once the fragment is STARTED. A
     * grant starts the camera through OrderInTaxiActivity.dispatchTakePictureIntent with this
     * fragment as the target. A refusal only shows a long toast, and the user must tap the scan
     * button again.
     */
    val requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    OrderInTaxiActivity.dispatchTakePictureIntent("123", this);
                } else {
                    Toast.makeText(activity, "Моля, разрешете използването на камерата!", Toast.LENGTH_LONG).show()
                }
            }

    /**
     * The layout is inflated without being attached. Every later lookup goes through
     * activity.findViewById, so these views are reached through the activity's hierarchy once
     * added.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_in_taxi, container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Every result is handled here, but only request code 1001 with RESULT_OK stores a receipt. A
     * missing activity or a missing current order makes it do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val activity = this.activity
        if (activity != null) {
            // The view model is fetched before the request code is checked. An activity-scoped
            // provider returns the same instance as in onActivityCreated, so tmpImagePath and
            // receiptImagePath are shared with that setup code.
            val viewModel = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(OrderInTaxiActivity.ViewModel::class.java)

            if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
                val f = File(viewModel.tmpImagePath.value)

                val vm = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel::class.java)
                val co = vm.viewState.value?.order
                if (co != null) {
                    val orderId = co.getLong("remote_id")
                    // This name must match the path built in the end-course click and in the
                    // receipt setup, because those places find the receipt by this name alone. For
                    // remote_id 42 it is filesDir/images/42_receipt.jpg.
                    val fTgt = File(activity.filesDir, "images/${orderId}_receipt.jpg")
                    f.renameTo(fTgt)
                    val baos = ByteArrayOutputStream()
                    // The bitmap is decoded and the JPEG bytes are fully held in memory before
                    // FileOutputStream opens fTgt. Opening the stream truncates the file, so
                    // decoding after it would read an empty file.
                    val bitmap = BitmapFactory.decodeFile(fTgt.absolutePath)
                    val bitmapGrayscale = ExtLib.toGrayscale(bitmap)
                    // The result of ExtLib.toGrayscale is stored at JPEG quality 75 and overwrites
                    // the renamed file in place.
                    bitmapGrayscale.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                    val bytes = baos.toByteArray()
                    val fos: FileOutputStream
                    try {
                        fos = FileOutputStream(fTgt)
                        fos.use { it.write(bytes) }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Setting this path lets the receiptImagePath observer hide the scan button
                    // and show the view and remove actions.
                    viewModel.receiptImagePath.value = fTgt.absolutePath
                }
            }
        }
    }


    /**
     * This undoes the SOFT_INPUT_STATE_ALWAYS_HIDDEN set in onActivityCreated, so the window does
     * not keep that mode after the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        getActivity()?.let {
            it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
        }
    }


    /**
     * Suspends until the dialog answers, and the Boolean from dialog.await decides whether the
     * end-course commit goes ahead. The message shows the price exactly as typed, so "12.5"
     * appears unchanged rather than reformatted.
     */
    private suspend fun showConfirmReceiptDialog(price: String) : Boolean {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog)
                .setTitle("Потвърдете цена")
                .setMessage("Въведохте: ${price} лв.")
                .create()
        return dialog.await("ПРОДЪЛЖАВАМ", "РЕДАКЦИЯ")
    }

    /**
     * Hides the soft keyboard, then waits through Util.findViewByIdWithPolling for btnNewMessage1.
     * All wiring happens in onResult, once that view can be found.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = this.activity

        if (activity != null) {
            val window = activity.window
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

            val viewModel = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(OrderInTaxiActivity.ViewModel::class.java)

            Util.findViewByIdWithPolling(this, R.id.btnNewMessage1, object : Util.SimpleResultCallback<View, Fragment> {
                override fun onResult(btnNewMsg1: View, f: Fragment) {
                    val btnEndCourse = activity.findViewById<View>(R.id.btnEndCourse)
                    val view = activity.findViewById<TextView>(R.id.txtOrderNum)
                    val lblOrderNum = activity.findViewById<TextView>(R.id.lblOrderNumber)
                    val txtFromAddress = activity.findViewById<TextView>(R.id.txtFromAddress)
                    val txtToAddress = activity.findViewById<TextView>(R.id.txtToAddress)

                    // These three providers share the activity's store. As a result,
                    // viewModelInTaxi and viewModel at the top of this method are the same
                    // OrderInTaxiActivity.ViewModel instance.
                    val vm = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel::class.java)
                    val viewModelFragment = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(OrderInTaxiFragment.ViewModel::class.java)
                    val viewModelInTaxi = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(OrderInTaxiActivity.ViewModel::class.java)

                    val txtPrice = activity.findViewById<EditText>(R.id.txtPrice)

                    // The saved price is restored before the watcher is attached, so the restore
                    // does not write back to the view model. It belongs to the order it was typed
                    // for: another order starts without it.
                    if (viewModelFragment.orderId.value != vm.viewState.value?.order?.getLong("remote_id")?.toString())
                        viewModel.price.value = null
                    viewModel.price.value?.let {
                        txtPrice.setText(it)
                    }

                    // Every edit goes straight into viewModel.price. The end-course click reads
                    // the price from there, not from the EditText.
                    val watcher = object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        override fun afterTextChanged(s: Editable?) {
                            viewModel.price.value = s.toString()
                        }
                    }
                    txtPrice.addTextChangedListener(watcher)

                    val txtDistance = activity.findViewById<EditText>(R.id.txtDistance)


                    val btnScanReceipt = activity.findViewById<Button>(R.id.btnScanReceipt)
                    val imageAdditionalActionsContainer = activity.findViewById<View>(R.id.imageAdditionalActionsContainer)
                    val btnViewReceipt = activity.findViewById<View>(R.id.btnViewReceipt)
                    val btnRemoveReceipt = activity.findViewById<View>(R.id.btnRemoveReceipt)

                    val detailsContainer = activity.findViewById<LinearLayout>(R.id.detailsContainer)

                    val btnRoute = activity.findViewById<View>(R.id.btnRoute)

                    // The destination and the current location are read once, when the views are
                    // wired, so the route uses the position from that moment and not the one at
                    // the tap. A missing to_lat or to_lon becomes 0.
                    val co = vm.viewState.value?.order
                    val toLat = co?.getString("to_lat") ?: 0
                    val toLon = co?.getString("to_lon") ?: 0
                    val curLoc = Application.getInstance().getLocation()
                    val fromLat = curLoc?.latitude
                    val fromLon = curLoc?.longitude

                    btnRoute?.setOnClickListener {
                        // With the device at 42.69,23.32 and the order at 42.15,24.75, the query
                        // becomes saddr=42.69,23.32&daddr=42.15,24.75.
                        val uri = Uri.parse("http://maps.google.com/maps?saddr=" + fromLat + "," + fromLon + "&daddr=" + toLat + "," + toLon)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        activity.startActivity(intent)
                    }

                    val imgUp = activity.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp)
                    val imgDown = activity.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp)
                    imgUp.setBounds(0, 0, 60, 60)
                    imgDown.setBounds(0, 0, 60, 60)
                    imgUp.alpha = 204
                    imgDown.alpha = 204

                    // The distance field is hidden, yet the end-course click still parses its
                    // text. An empty field throws there, and the distance stays 0.0f.
                    txtDistance?.visibility = View.GONE
                    txtPrice?.visibility = View.VISIBLE

                    // Each emission of viewState rewires the screen for that order.
                    // setOnClickListener replaces the previous listener, so the buttons always act
                    // on the latest order's id.
                    vm.viewState.observe(f.viewLifecycleOwner, object : Observer<DashboardActivity.ViewState.OrderViewState?> {
                        override fun onChanged(t: DashboardActivity.ViewState.OrderViewState?) {
                            t?.let {
                                it.order?.let { o ->
                                    val orderId = o.getLong("remote_id")
                                    // An order without remote_id is skipped entirely: no ids, no
                                    // listeners and no receipt state are set for it.
                                    orderId?.let { orderId ->
                                        val fromAddress = o.getString("from_address")
                                        val toAddress = o.getString("to_address")

                                        viewModelFragment.orderId.value = orderId.toString()
                                        viewModelFragment.fromAddress.value = activity.resources.getString(R.string.from) + fromAddress
                                        viewModelFragment.toAddress.value = activity.resources.getString(R.string.to) + toAddress

                                        // has_voucher 1 means an electronic voucher. A value of 2
                                        // counts as a voucher but not an electronic one, and null
                                        // or 0 counts as neither.
                                        val hasVoucherProp = o.getInteger("has_voucher")
                                        val hasVoucher = hasVoucherProp != null && hasVoucherProp > 0
                                        val electronicVoucher = hasVoucherProp != null && hasVoucherProp == 1

                                        if (fromAddress?.contains("ВАУЧЕР") == true) {
                                        }

                                        // The price is parsed first, then the distance, then the
                                        // receipt is encoded, and only after that is the coroutine
                                        // launched. Validation dialogs end the click before any of
                                        // that work starts.
                                        btnEndCourse?.setOnClickListener {
                                            var pw = 0.0f
                                            var dw = 0.0f

                                            val priceString = viewModel.price.value

                                            // This is the same name that onActivityResult writes.
                                            // The existence check runs at click time, so a receipt
                                            // taken or removed after wiring is seen here.
                                            val f = File(activity.filesDir, "images/${orderId}_receipt.jpg")

                                            val hasFile = f.exists()

                                            try {
                                                // An electronic voucher needs both a price and a
                                                // receipt photo, and the price is checked first.
                                                // Only a null or blank price stops the click here;
                                                // any other string goes on to parsing.
                                                if (electronicVoucher && priceString.isNullOrBlank()) {
                                                    val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_App_MaterialAlertDialog)
                                                    builder.setMessage("Моля, въведете цена!")
                                                    builder.setPositiveButton("Затваряне", DialogInterface.OnClickListener { dialog, which -> dialog?.dismiss() })
                                                    builder.show()
                                                    return@setOnClickListener
                                                }
                                                else if (electronicVoucher && !hasFile) {
                                                    val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_App_MaterialAlertDialog)
                                                    builder.setMessage("Моля, снимайте фискален бон!")
                                                    builder.setPositiveButton("Затваряне", DialogInterface.OnClickListener { dialog, which -> dialog?.dismiss() })
                                                    builder.show()
                                                    return@setOnClickListener
                                                }
                                                else {
                                                    // A price that is present but not numeric, including
                                                    // an empty field without an electronic voucher,
                                                    // throws here and leaves pw at 0.0f.
                                                    // Without an electronic voucher, a missing price
                                                    // becomes "0.0" and pw is 0.
                                                    pw = ((priceString ?: "0.0").toFloat())
                                                }
                                            }
                                            catch (e: NumberFormatException) {
                                                e.printStackTrace()
                                            }
                                            try {
                                                // A distance such as "7.3" gives 7.3f. Any text that
                                                // is not a number is caught, and dw stays at 0.0f.
                                                dw = txtDistance!!.text.toString().toFloat()
                                            }
                                            catch (e: NumberFormatException) {
                                                e.printStackTrace()
                                            }

                                            // additionalEntries is null without a receipt, so
                                            // DbCommitTask2 then gets no extra entries. With a
                                            // receipt, the file is re-encoded at JPEG quality 100
                                            // under the key "ReceiptImage".
                                            var additionalEntries = if (hasFile) LinkedHashMap<String, Any>() else null
                                            if (hasFile) {
                                                val baos = ByteArrayOutputStream()
                                                val bitmap = BitmapFactory.decodeFile(f.absolutePath)
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                                                // Base64.DEFAULT on Android wraps the output with
                                                // line breaks every 76 characters, and the string is
                                                // sent in that form.
                                                val imageString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                                                additionalEntries!!["ReceiptImage"] = imageString
                                            }
                                            // The coroutine runs on the activity's lifecycleScope,
                                            // so the confirmation dialog suspends on the main
                                            // thread. Destroying the activity cancels the
                                            // coroutine before the commit is queued.
                                            activity.lifecycleScope.launch() {
                                                var shouldContinue = true
                                                if (electronicVoucher) {
                                                    // Only electronic vouchers are confirmed. Every
                                                    // other order skips the dialog and commits at once,
                                                    // with a default of true.
                                                    shouldContinue = showConfirmReceiptDialog(priceString ?: "0.0")
                                                }
                                                if (shouldContinue) {
                                                    // The lookup and the commit run on stpExecutor, not
                                                    // in the coroutine. pw, dw and additionalEntries are
                                                    // captured as they were when the button was pressed.
                                                    Application.getInstance().stpExecutor.execute {
                                                        // The order row is looked up, or created, by
                                                        // remote_id on the executor thread, away from the
                                                        // main thread.
                                                        val ord = Application.getInstance().database.findOrInstantiate(Order::class.java, QueryCriteria().add("remote_id", orderId))

                                                        try {
                                                            // Commit the finished order (status 6) with its price and distance
                                                            DbCommitTask2(activity, "/order/$orderId/statusv2", 2, 8, object : DbCommitTask2.DesiredState() {
                                                                // The order is changed only through task.ref(ord).
                                                                // It returns true once price, distance and status
                                                                // are set, and false if the model lacks one of those
                                                                // attributes.
                                                                override fun tryAttain(): Boolean {
                                                                    try {
                                                                        val ord2 = task.ref(ord)
                                                                        val ses = task.ref(Application.getInstance().session) as Session

                                                                        ord2["price"] = pw
                                                                        ord2["distance"] = dw
                                                                        ord2["status"] = 6

                                                                        return true
                                                                    } catch (e: Model.NoSuchAttributeException) {
                                                                        e.printStackTrace()
                                                                    }
                                                                    return false
                                                                }
                                                            }, additionalEntries).tryCommit()

                                                        } catch (e: Database.Exception) {
                                                            e.printStackTrace()
                                                        } catch (e: Model.NoSuchAttributeException) {
                                                            e.printStackTrace()
                                                        } catch (e: Throwable) {
                                                            e.printStackTrace()
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // This file is captured by the view and remove listeners
                                        // below. It is rebuilt on each emission, so those
                                        // listeners follow the current order.
                                        val f = File(activity.filesDir, "images/${orderId}_receipt.jpg")
                                        if (f.exists()) {
                                            viewModelInTaxi.receiptImagePath.value = f.absolutePath
                                        }
                                        else {
                                            viewModelInTaxi.receiptImagePath.value = null
                                        }
                                        // The permission result arrives in
                                        // requestPermissionLauncher's callback, which then starts
                                        // the camera.
                                        btnScanReceipt?.setOnClickListener {
                                            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
                                        }
                                        btnViewReceipt?.setOnClickListener {
                                            // The editor gets the receipt path as the "image"
                                            // extra.
                                            val i = Intent(activity, ImageEditorActivity::class.java)
                                            i.putExtra("image", f.absolutePath)
                                            activity.startActivity(i)
                                        }
                                        // Deleting the file and clearing the path go together. The
                                        // observer then shows the scan button again, and the next
                                        // end-course click finds no receipt.
                                        btnRemoveReceipt?.setOnClickListener {
                                            if (f.exists()) {
                                                f.delete()
                                            }
                                            viewModelInTaxi.receiptImagePath.value = null
                                        }

                                        // A non-null path means a receipt exists. The observers
                                        // of the previous emission are dropped first.
                                        viewModelInTaxi.receiptImagePath.removeObservers(this@OrderInTaxiFragment.viewLifecycleOwner)
                                        viewModelInTaxi.receiptImagePath.observe(this@OrderInTaxiFragment.viewLifecycleOwner) {
                                            if (it != null) {
                                                btnScanReceipt?.visibility = View.GONE
                                                imageAdditionalActionsContainer?.visibility = View.VISIBLE
                                            }
                                            else {
                                                btnScanReceipt?.visibility = View.VISIBLE
                                                imageAdditionalActionsContainer?.visibility = View.GONE
                                            }
                                        }

                                        // removeObservers runs first for the same reason as for
                                        // receiptImagePath, so repeated emissions leave one
                                        // hasVoucher observer. True shows detailsContainer and
                                        // false hides it.
                                        viewModelInTaxi.hasVoucher.removeObservers(this@OrderInTaxiFragment.viewLifecycleOwner)
                                        viewModelInTaxi.hasVoucher.observe(this@OrderInTaxiFragment.viewLifecycleOwner) {
                                            if (it) {
                                                detailsContainer?.visibility = View.VISIBLE
                                            }
                                            else {
                                                detailsContainer?.visibility = View.GONE
                                            }
                                        }

                                        // postValue hands the value to the main thread later, so
                                        // observers see it only after this onChanged call returns.
                                        if (o.getString("phone") != null) {
                                            viewModelInTaxi.phone.postValue(o.getString("phone"))
                                        }
                                        // Only has_voucher equal to 1 gives true here. A value of
                                        // 2 therefore hides detailsContainer, even though the
                                        // local hasVoucher was true for it.
                                        if (o.getString("has_voucher") != null) {
                                            viewModelInTaxi.hasVoucher.postValue((o.getInteger("has_voucher") ?: 0) == 1)
                                        }
                                        else {
                                            viewModelInTaxi.hasVoucher.postValue(false)
                                        }

                                    }
                                }
                            }
                        }
                    })

                    // The from text passes through StringUtils.transformPhoneNumbersForHtml and
                    // then Html.fromHtml. From API 24 (N) on, it uses FROM_HTML_MODE_COMPACT;
                    // earlier versions use the one-argument form. A null value leaves the previous
                    // text.
                    viewModelFragment.fromAddress.observe(f.viewLifecycleOwner, object : Observer<String?> {
                        override fun onChanged(t: String?) {
                            t?.let {
                                txtFromAddress.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(it), Html.FROM_HTML_MODE_COMPACT)
                                else
                                    Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(it))
                            }
                        }
                    })
                    // The to text is handled the same way as the from address, so both lines
                    // render phone numbers through the same transform.
                    viewModelFragment.toAddress.observe(f.viewLifecycleOwner, object : Observer<String?> {
                        override fun onChanged(t: String?) {
                            t?.let {
                                txtToAddress.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(it), Html.FROM_HTML_MODE_COMPACT)
                                else
                                    Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(it))
                            }
                        }
                    })
                    viewModelFragment.orderId.observe(f.viewLifecycleOwner, object : Observer<String?> {
                        override fun onChanged(t: String?) {
                            t?.let {
                                // Id 42 shows as "№: 42".
                                lblOrderNum?.text = "№: ${it}"
                            }
                        }
                    })


                    // Opens CancelOrderDialogFragment with empty arguments through the activity's
                    // getFragmentManager() under the tag "canceldialog". Success does nothing
                    // further, and failure shows a long toast.
                    btnNewMsg1.setOnClickListener {
                        val dialog = CancelOrderDialogFragment()
                        val args = Bundle()
                        dialog.setArguments(args)
                        dialog.setSuccessCallback(object : NewOutboundMessageDialogFragment.SuccessCallback() {
                            override fun onSuccess() {}
                        })
                        dialog.setFailCallback(object : NewOutboundMessageDialogFragment.FailCallback() {
                            override fun onFailure() {
                                Toast.makeText(activity, "В момента няма връзка със системата. Моля опитайте отново.",
                                        Toast.LENGTH_LONG)
                                        .show()
                            }
                        })
                        dialog.show(activity.getFragmentManager(), "canceldialog")
                    }
                }

                override fun onFinished() {
                }
            })
        }
    }
}
