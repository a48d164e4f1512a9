/*
 * Builds each ViewModel through its no-argument constructor, then restores it from the activity's
 * intent if it is Persistable, then hands it the activity if it is ViewModelInitializable, in that
 * order.
 */
package com.torvirex.taximan.lib.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel

class ViewModelProvider {
    open class Factory() : androidx.lifecycle.ViewModelProvider.Factory {
        private lateinit var fromActivity: Activity
        companion object {
            @JvmStatic
            fun newFromActivity(from: Activity) : Factory {
                val f = Factory()
                f.fromActivity = from
                return f
            }
        }

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val ret = modelClass.newInstance()
            if(ret is Persistable) {
                ret.readFrom(fromActivity.intent)
            }
            if(ret is ViewModelInitializable) {
                ret.initialize(this.fromActivity)
            }
            return ret
        }
    }
}
