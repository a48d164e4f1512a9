/*
 * Binds the order-details views to the shared ViewModel once the details container is ready.
 * onResult finds each view through the activity, so any of them may be absent, and it guards every
 * use against null. All LiveData observers are tied to the fragment's view lifecycle. Price edits
 * are linked to a text watcher, the distance field is hidden, and the receipt buttons take, show
 * or delete one receipt image per order in app-private storage. onFinished does nothing.
 */
package com.torvirex.taximan.orderui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.torvirex.taximan.ImageEditorActivity
import com.torvirex.taximan.OrderInTaxiActivity
import com.torvirex.taximan.R
import java.io.File

/**
 * The activity is used for view lookups and the files directory, the fragment's view lifecycle
 * scopes every observer, and the order id names the receipt file.
 */
class OrderDetailsResultCallback (
    private val activity: FragmentActivity,
    private val vm: OrderDetailsFragment.ViewModel,
    private val fragment: OrderDetailsFragment,
    private val orderId : Long
) : Util.SimpleResultCallback<View, androidx.fragment.app.Fragment> {

    /**
     * Views are looked up through the activity rather than detailsContainer, so they must already
     * be in the activity's hierarchy; detailsContainer only goes to EditableObserver.
     */
    override fun onResult(detailsContainer: View, f: Fragment) {
        val txtPrice: EditText? = activity.findViewById(R.id.txtPrice)
        val txtDistance: EditText? = activity.findViewById<EditText?>(R.id.txtDistance)
        val btnScanReceipt = activity.findViewById<Button?>(R.id.btnScanReceipt)
        val btnViewReceipt = activity.findViewById<Button?>(R.id.btnViewReceipt)
        val btnRemoveReceipt = activity.findViewById<Button?>(R.id.btnRemoveReceipt)
        val lblDistance = activity.findViewById<View?>(R.id.lblDistance)

        vm.isEditable.observe(fragment.viewLifecycleOwner, EditableObserver(detailsContainer))

        if (txtPrice !== null) {
            // The field's current key listener is stored in its tag before the state observer is
            // attached, so anything that reads the tag later gets this listener.
            txtPrice.tag = txtPrice.keyListener
            vm.viewState.observe(fragment.viewLifecycleOwner, TextFieldStateObserver(txtPrice))
            // The same watcher instance is added to the field and handed to PriceObserver, so the
            // observer holds the exact listener that is registered.
            val tw = PriceWatcher(vm, txtPrice)
            txtPrice.addTextChangedListener(tw)
            vm.price.observe(fragment.viewLifecycleOwner, PriceObserver(vm, txtPrice, tw))
        }
        if (txtDistance !== null) {
            // The distance field is always hidden when it exists, and its label is hidden only
            // when that label exists too.
            txtDistance.visibility = View.GONE
            if (lblDistance !== null)
                lblDistance.visibility = View.GONE
        }


        if (btnScanReceipt !== null) {
            btnScanReceipt.setOnClickListener {
                OrderInTaxiActivity.dispatchTakePictureIntent(orderId.toString(), fragment)
            }
            // All three visibility observers are registered only when the scan button exists; a
            // missing view or remove button is passed into its observer as null.
            vm.scanReceiptBtnVisible.observe(fragment.viewLifecycleOwner, ScanReceiptButtonObserver(btnScanReceipt))
            vm.viewReceiptBtnVisible.observe(fragment.viewLifecycleOwner, ViewReceiptButtonObserver(btnViewReceipt))
            vm.removeReceiptBtnVisible.observe(fragment.viewLifecycleOwner, RemoveReceiptButtonObserver(btnRemoveReceipt))
        }

        // The path is derived from the order id, so order 42 maps to
        // filesDir/images/42_receipt.jpg. It is checked once here, so a file created later does
        // not set receiptImagePath through this step.
        val receiptFile = File(activity.filesDir, "images/${orderId}_receipt.jpg")
        if (receiptFile.exists()) {
            vm.receiptImagePath.value = receiptFile.absolutePath
        }

        if (btnViewReceipt !== null) {
            btnViewReceipt.setOnClickListener {
                val intent = Intent(activity, ImageEditorActivity::class.java)
                // The path computed at setup is passed as the "image" extra whether or not the
                // file exists at click time.
                intent.putExtra("image", receiptFile.absolutePath)
                activity.startActivity(intent)
            }
        }

        if (btnRemoveReceipt !== null) {
            btnRemoveReceipt.setOnClickListener {
                // The path is rebuilt the same way and the file is deleted only if present.
                // receiptImagePath is then cleared in every case, so observers see null even when
                // there was no file.
                val receiptFile = File(activity.filesDir, "images/${orderId}_receipt.jpg")
                if(receiptFile.exists())
                    receiptFile.delete()
                vm.receiptImagePath.setValue(null)
            }
        }
    }

    override fun onFinished() {

    }

}
