/*
 * Shows region names as a list and returns the picked region's id. The data comes from currentData
 * in RegionsOverviewActivity's view model. Each update rebuilds the adapter and the click handler
 * from the "data" array.
 */
package com.torvirex.taximan.regionui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.BaseAppCompatActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider

/**
 * Lists the regions of /region/overview; the picked one is returned as "region_id".
 */
class RegionPickActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.pick_region)
        val lv = ListView(this)
        setContentView(lv)
        // Takes the regions overview view model, so this screen does not load the regions itself.
        val vm = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(RegionsOverviewActivity.ViewModel::class.java)
        // The handler below holds this update's list, so a click always matches the rows currently
        // shown.
        vm.currentData.observe(this, Observer {
            val data = it.getJSONArray("data")
            val regions = (0 until data.length()).map { i -> data.getJSONObject(i) }
            lv.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, regions.map { r -> r.getString("name") })
            lv.setOnItemClickListener { _, _, pos, _ ->
                setResult(RESULT_OK, Intent().putExtra("region_id", regions[pos].getString("id")))
                finish()
            }
        })
    }
}
