/*
 * Writes "OK" to the map view model's tabClicked only when the chosen tab's class is MapFragment;
 * null and other classes are ignored.
 */
package com.torvirex.taximan.osm

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

internal class TabClickedObserver(
    private val vm: MapFragment.ViewModel) : Observer<Class<out Fragment>?> {

    override fun onChanged(clazz: Class<out Fragment>?) {
        if (clazz == MapFragment::class.java) {
            vm.tabClicked.value = "OK"
        }
    }

}
