/*
 * Holds the plot board's shared state and its list adapter. The adapter's details button stores
 * the order and then its index. Observers turn the index, or the interest choice, into a
 * transientState that PlotFragment uses to decide what to show.
 */
package com.torvirex.taximan.plot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.taximan.Application
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.orderui.Util
import com.torvirex.taximan.pojo.Order
import java.text.SimpleDateFormat

/**
 * The plot board lives in PlotFragment; this holds its shared state and its list adapter.
 */
class PlotActivity {

    /**
     * Activity-scoped, so the board fragments and observers all see the same instance.
     */
    class ViewModel : androidx.lifecycle.ViewModel() {
        enum class State { INITIAL, LIST, LIST_NOBS, DETAILS, STATUSINFO }

        /** Index into currentData of the chosen order, -1 for none. */
        val selectedIndex = MutableLiveData(-1)
        /**
         * The screen the board should show; it starts at INITIAL.
         */
        val transientState = MutableLiveData(State.INITIAL)
        val statusMessage = MutableLiveData<String>()
        /**
         * The orders the list shows; selectedIndex points into it.
         */
        val currentData = MutableLiveData<Array<Order>>()
        /** The order whose details the driver opened; board refreshes leave it as it is. */
        var selectedOrder: Order? = null

        /**
         * Needs a selection first, because the !! throws while selectedOrder is null.
         */
        fun currentOrder(): Order = selectedOrder!!
    }

    /**
     * One row per plot order; orders not yet seen are marked new. The details button selects the
     * order.
     */
    class RecyclerAdapter(var dataSet: Array<Order>, private val activity: FragmentActivity) :
            RecyclerView.Adapter<RecyclerAdapter.ViewHolder>() {

        /**
         * Keeps the row view so that binding can look up its children.
         */
        class ViewHolder(val v: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.plot_overview_item, parent, false))

        /**
         * Each bind reassigns every field and the click listener, because recycled rows carry the
         * previous order's values.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val o = dataSet[position]
            val v = holder.v
            v.findViewById<TextView>(R.id.txtOrderId).text = activity.getString(R.string.order) + ": " + o.remoteId
            /**
             * An added_on that does not parse is shown as it is.
             */
            v.findViewById<TextView>(R.id.txtAddedOn).text = try {
                Util.formatDate(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o.addedOn)!!)
            } catch (e: Exception) {
                o.addedOn
            }
            v.findViewById<TextView>(R.id.txtOrder).text = o.districtName
            v.findViewById<TextView>(R.id.txtStartAddress).text = o.startAddress?.text
            /**
             * New means the order's remoteId is in the app's set of new plot orders; a null set
             * counts as not new.
             */
            val isNew = Application.getInstance().ldNumNewPlotOrders.value?.contains(o.remoteId) == true
            v.findViewById<TextView>(R.id.txtOrderStatus).visibility = if (isNew) View.VISIBLE else View.GONE
            v.findViewById<TextView>(R.id.txtOrderStatus).setText(R.string.plot_new_order)
            /**
             * selectedOrder is set before selectedIndex, so SelectedIndexObserver already finds
             * the order when the index changes.
             */
            v.findViewById<View>(R.id.btnDetails).setOnClickListener {
                ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity))
                        .get(ViewModel::class.java).apply { selectedOrder = o }.selectedIndex.value = position
            }
        }

        override fun getItemCount() = dataSet.size
    }
}
