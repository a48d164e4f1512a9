/*
 * Offer activity: hosts OrderInitialFragment and holds the offer view model its fragments share.
 * It also watches its own DashboardActivity.ViewModel and leaves for the dashboard once the
 * current order's status is not 12.
 */
package com.torvirex.taximan

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.orderui.OrderInitialFragment

/**
 * The offer screen opened by Application.dispatchNewOrderIntent when the extended dashboard is
 * off. Once the current order is no longer an offer, the dashboard takes over.
 */
class OrderInitialActivity : BaseAppCompatActivity() {

    class ViewModel : androidx.lifecycle.ViewModel() {
        sealed class ViewState {
            class MINUTES_ARRIVE(val order: Order) : ViewState()
        }

        val fromAddress = MutableLiveData<String?>()
        val toAddress = MutableLiveData<String?>()
        val viewState = MutableLiveData<ViewState>()
        val mapDimensionsReady = MutableLiveData<Boolean>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, OrderInitialFragment()).commit()
        // The view model is scoped to this activity, so it is a separate instance from the
        // dashboard's, reading the same session and order.
        ViewModelProviders.of(this).get(DashboardActivity.ViewModel::class.java).viewState.observe(this, Observer {
            // Status 12 keeps the offer. Status 3, or no current order (null, so null != 12),
            // starts the dashboard and closes this screen.
            if (it != null && it.order?.getInteger("status") != 12) {
                startActivity(Intent(this, DashboardActivity::class.java))
                finish()
            }
        })
    }
}
