package com.torvirex.taximan

import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import java.io.File

/**
 * Holds the receipt state of the in-taxi screen and starts the camera for the receipt photo.
 */
class OrderInTaxiActivity {
    class ViewModel : androidx.lifecycle.ViewModel() {
        val tmpImagePath = MutableLiveData<String?>()
        val receiptImagePath = MutableLiveData<String?>()
        val price = MutableLiveData<String?>()
        val hasVoucher = MutableLiveData<Boolean>()
        val phone = MutableLiveData<String?>()
    }

    companion object {
        /**
         * The camera writes to filesDir/images/<id>_tmp.jpg, kept in tmpImagePath; the fragment
         * gets the result with request code 1001.
         */
        @JvmStatic
        fun dispatchTakePictureIntent(id: String, fragment: Fragment) {
            val activity = fragment.requireActivity()
            val f = File(File(activity.filesDir, "images").apply { mkdirs() }, "${id}_tmp.jpg")
            ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity))
                .get(ViewModel::class.java).tmpImagePath.value = f.absolutePath
            val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, BuildConfig.FILE_PROVIDER_AUTHORITY, f))
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            fragment.startActivityForResult(i, 1001)
        }
    }
}
