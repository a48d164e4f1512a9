/*
 * Shows the order picked in the shared PlotActivity view model and lets the user answer with an
 * arrival time. The view fills in the addresses, the menu adds a route button, and once the
 * activity exists the five confirm buttons get labels and MinutesToArriveOnClickListener
 * instances. A tap opens a confirmation dialog whose accept button hands the listener, the order
 * and the view model to AcceptOrderClickListener. Every part fetches the view model scoped to the
 * activity with the custom factory, so all of them see the same instance, as
 * OrderStatusInfoFragment does.
 */
package com.torvirex.taximan.oldplot

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseAppCompatActivity
import com.torvirex.taximan.MinutesToArriveConfig
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.pojo.Address
import com.torvirex.taximan.transport.dbsync.DbCommitTask

class OrderMinutesToArriveFragment : Fragment() {
    private val lbm: LocalBroadcastManager = LocalBroadcastManager.getInstance(Application.getInstance())

    /**
     * Holds one minutes value and the target activity for a single confirm button. As an inner
     * class it reaches the fragment, whose requireActivity it uses when building the dialog.
     */
    inner class MinutesToArriveOnClickListener(
        val mMinutesToArrive: String,
        private val mOrderId: String,
        val tgtActivity: FragmentActivity
    ) : View.OnClickListener {
        // Set by MinutesToArriveLocationCallback when it builds the commit task, and null until
        // then.
        var mDbCommitTask: DbCommitTask? = null
        override fun onClick(v: View) {
            // The view model is fetched on each click, so the dialog acts on whatever order it
            // holds at tap time, not when the button was bound.
            val vm = ViewModelProviders.of(
                tgtActivity,
                ViewModelProvider.Factory.newFromActivity(tgtActivity)
            ).get(PlotActivity.ViewModel::class.java)
            val s = vm.selectedIndex.value
            val co = vm.currentOrder()
            val builder = AlertDialog.Builder(
                requireActivity(),
                R.style.AlertDialogTheme)
            builder.setTitle(Application.getInstance().resources
                .getString(R.string.confirm))
            builder.setMessage(
                Application.getInstance().resources
                .getString(R.string.confirm_order_acceptance))
            // add a button
            builder.setCancelable(false)
            // Because the dialog is not cancelable, back presses and outside taps are ignored, and
            // it closes only through one of its two buttons.
            builder.setPositiveButton(
                Application.getInstance().resources
                .getString(R.string.accept_order),
                AcceptOrderClickListener(
                    this@MinutesToArriveOnClickListener,
                    co,
                    vm
                )
            )
            builder.setNegativeButton(Application.getInstance().resources
                .getString(R.string.cancel),
                CancelOrderClickListener())
            // create and show the alert dialog
            val dialog = builder.show()
        }
    }

    class ViewModel: androidx.lifecycle.ViewModel() {
    }

    companion object {
        val TAG = OrderMinutesToArriveFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creates this fragment's own member-less view model; the shared state lives in
        // PlotActivity.ViewModel instead.
        val vm = ViewModelProviders.of(this).get(ViewModel::class.java)
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_new_order, menu)
        val vm = ViewModelProviders.of(
            requireActivity(),
            ViewModelProvider.Factory.newFromActivity(requireActivity())
        ).get(PlotActivity.ViewModel::class.java)
        val selectedIndex = vm.selectedIndex.value
        val row = vm.currentOrder()
        // The route item's action view is replaced by a custom layout, so taps reach btnRoute
        // rather than onOptionsItemSelected. setActionView has just set it, so actionView is
        // non-null here.
        val item = menu.findItem(R.id.menu_new_order_activity_btn_route)
        item.setActionView(R.layout.new_order_activity_btn_route)
        val v = item.actionView!!
        val btnRoute: Button = v.findViewById<Button>(R.id.btn_route)
        requireActivity().intent.extras
        // The route starts at the device location and ends at the order's start address. The order
        // is captured when the menu is built, not on the tap. Example: saddr "52.1,21.0", daddr
        // "52.2,21.1". With no location, saddr is just ",", and with no start address daddr is.
        btnRoute.setOnClickListener {
            var saddr = ""
            var daddr = ""
            var lat = ""
            var lon = ""
            var cLoc = Application.getInstance().location
            if (cLoc != null) {
                lat = cLoc.latitude.toString()
            }
            cLoc = Application.getInstance().location
            if (cLoc != null) {
                lon = cLoc.longitude.toString()
            }
            saddr = "$lat,$lon"
            lat = row.startAddress?.latitude?.toString() ?: ""
            lon = row.startAddress?.longitude?.toString() ?: ""
            daddr = "$lat,$lon"
            // Starts whichever activity handles ACTION_VIEW for this address; if none does,
            // startActivity throws ActivityNotFoundException.
            val uri: Uri = Uri
                .parse("http://maps.google.com/maps?" + "saddr=" + saddr + "&daddr=" + daddr)
            val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Fills the two address lines from the current order and wires cancel to pop the activity's
     * fragment back stack.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(
            R.layout.fragment_new_order_minutes_to_arrive_plot, container,
            false
        )
        val btnCancel = v.findViewById<Button>(R.id.btnCancel)
        val txtStartAddress: TextView = v.findViewById<TextView>(R.id.txtStartAddress)
        val txtEndAddress: TextView = v.findViewById<TextView>(R.id.txtEndAddress)
        val vm = ViewModelProviders.of(
            requireActivity(),
            ViewModelProvider.Factory.newFromActivity(requireActivity())
        ).get(PlotActivity.ViewModel::class.java)
        val s = vm.selectedIndex.value
        val co = vm.currentOrder()
        val districtName = co.districtName
        val start: Address? = co.startAddress
        // The start line is the district name, a space, then the start address text; for district
        // "Centre" and no start address it reads "Centre ".
        txtStartAddress.setText(
            districtName + " " + if (start != null) {
                start.text
            } else ""
        )
        val end: Address? = co.endAddress
        // A missing end address passes null, which leaves the TextView empty.
        txtEndAddress.setText(
            if (end != null) {
                end.text
            } else null
        )
        val fm = requireActivity().supportFragmentManager
        btnCancel.setOnClickListener {
            fm.popBackStack()
        }
        return v
    }

    fun onButtonPressed(uri: Uri) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Looks the confirm buttons up through the activity, so they must be in its view hierarchy.
     * Otherwise findViewById returns null and the first setText or setOnClickListener call throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity: FragmentActivity = requireActivity()
        val orderId = ""
        val btnConfirm1Min = activity.findViewById<Button>(R.id.btnConfirm1Min)
        val btnConfirm4Min = activity.findViewById<Button>(R.id.btnConfirm4Min)
        val btnConfirm7Min = activity.findViewById<Button>(R.id.btnConfirm7Min)
        val btnConfirm10Min = activity.findViewById<Button>(R.id.btnConfirm10Min)
        val btnConfirmGT10Min = activity.findViewById<Button>(R.id.btnConfirmGT10Min)
        val mac = MinutesToArriveConfig.getInstance()
        // A configured list must hold exactly five values, with entries 0 to 4 feeding the five
        // buttons. Any other size leaves the buttons with their layout text and no listeners.
        if (mac.hasMinutesToArrive()) {
            val c = mac.config
            if (c.size == 5) {
                btnConfirm1Min.setText(c.get(0).toString() + " " + resources.getString(R.string.minute_short))
                btnConfirm4Min.setText(c.get(1).toString() + " " + resources.getString(R.string.minute_short))
                btnConfirm7Min.setText(c.get(2).toString() + " " + resources.getString(R.string.minute_short))
                btnConfirm10Min.setText(c.get(3).toString() + " " + resources.getString(R.string.minute_short))
                btnConfirmGT10Min.setText(c.get(3).toString() + "+ " + resources.getString(R.string.minute_short))
                // Each listener carries its value as a string. With config [1, 3, 5, 8, 12], the
                // first button's label is "1 " plus the minute_short string, and its listener
                // holds "1".
                btnConfirm1Min.setOnClickListener(
                    MinutesToArriveOnClickListener(
                        c.get(0).toString(),
                        orderId,
                        activity
                    )
                )
                btnConfirm4Min.setOnClickListener(
                    MinutesToArriveOnClickListener(
                        c.get(1).toString(),
                        orderId,
                        activity
                    )
                )
                btnConfirm7Min.setOnClickListener(
                    MinutesToArriveOnClickListener(
                        c.get(2).toString(),
                        orderId,
                        activity
                    )
                )
                btnConfirm10Min.setOnClickListener(
                    MinutesToArriveOnClickListener(
                        c.get(3).toString(),
                        orderId,
                        activity
                    )
                )
                btnConfirmGT10Min.setOnClickListener(
                    MinutesToArriveOnClickListener(
                        c.get(4).toString(),
                        orderId,
                        activity
                    )
                )
            }
        } else {
            // Without a configuration the buttons keep their layout labels and send the fixed
            // values 1, 4, 7, 10 and 11.
            btnConfirm1Min.setOnClickListener(
                MinutesToArriveOnClickListener(
                    1.toString(),
                    orderId,
                    activity
                )
            )
            btnConfirm4Min.setOnClickListener(
                MinutesToArriveOnClickListener(
                    4.toString(),
                    orderId,
                    activity
                )
            )
            btnConfirm7Min.setOnClickListener(
                MinutesToArriveOnClickListener(
                    7.toString(),
                    orderId,
                    activity
                )
            )
            btnConfirm10Min.setOnClickListener(
                MinutesToArriveOnClickListener(
                    10.toString(),
                    orderId,
                    activity
                )
            )
            btnConfirmGT10Min.setOnClickListener(
                MinutesToArriveOnClickListener(
                    11.toString(),
                    orderId,
                    activity
                )
            )
        }
        // Titles the action bar after the current order: with remote id 123 the title is the
        // request string, a colon, a space and 123.
        val vm = ViewModelProviders.of(
            activity,
            ViewModelProvider.Factory.newFromActivity(activity)
        ).get(PlotActivity.ViewModel::class.java)
        val selectedIndex = vm.selectedIndex.value
        val row = vm.currentOrder()
        // The host must be a BaseAppCompatActivity, or this cast throws ClassCastException.
        val actionBar: ActionBar? = (activity as BaseAppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.title = Application.getInstance().resources
                .getString(R.string.request) + ": " + row.remoteId
        }
    }
}
