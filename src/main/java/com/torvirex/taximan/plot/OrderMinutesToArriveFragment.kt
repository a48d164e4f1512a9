/*
 * Lets the user choose how many minutes remain until arrival for the order selected in the
 * activity-scoped PlotActivity view model, then, after a confirmation dialog, commits that choice
 * through a DbCommitTask on a background executor. onCreateView fills the address fields, wires
 * the cancel button and labels the five minute buttons, each with its own
 * MinutesToArriveOnClickListener. The options menu removes the order from the application's set of
 * new orders and adds a route button that opens a map. Screen changes happen only by writing
 * transientState on the shared view model: LIST on home, cancel or acceptance, STATUSINFO on
 * rejection or failure.
 */
package com.torvirex.taximan.plot

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvirex.taximan.Application
import com.torvirex.taximan.MinutesToArriveConfig
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.orderui.Util
import com.torvirex.taximan.transport.dbsync.DbCommitTask
import com.torvirex.taximan.lib.db.Database
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria

class OrderMinutesToArriveFragment : Fragment() {
    companion object {
        private val TAG = OrderMinutesToArriveFragment::class.java.simpleName

        /**
         * Exposes the private TAG, the simple class name, outside the class.
         */
        val tAG: String
            get() = TAG
    }

    private val lbm = LocalBroadcastManager.getInstance(Application.getInstance())

    class ViewModel : androidx.lifecycle.ViewModel() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Drops items contributed by the activity or other fragments, so only menu_new_order items
        // remain.
        menu.clear()

        menuInflater.inflate(R.menu.menu_new_order, menu)

        // Scoped to the activity, so this is the same view model instance that PlotActivity and
        // the sibling fragments read and write.
        val model = ViewModelProviders
                .of(requireActivity(), ViewModelProvider.Factory.newFromActivity(requireActivity()))
                .get(PlotActivity.ViewModel::class.java)
        val orderIndex = model.selectedIndex.value
        val co = model.currentOrder()
        val appl = Application.getInstance()
        val numNewOrders = appl.ldNumNewPlotOrders.value
        // Opening the order's menu marks it as seen: its remoteId leaves the shared set of new
        // orders, and nothing changes when the set or the id is null.
        if (numNewOrders != null && co.remoteId != null) {
            numNewOrders.remove(co.remoteId!!)
            // Publishes a copy, so observers receive a set that is distinct from the one just
            // mutated.
            appl.ldNumNewPlotOrders.value = numNewOrders.clone() as HashSet<Long>
        }

        val mi = menu.findItem(R.id.menu_new_order_activity_btn_route)
        // The route entry is a custom action view, and its button is found inside that view; the
        // non-null assertion fails if the action view is missing.
        mi.setActionView(R.layout.new_order_activity_btn_route)
        val abv = mi.actionView
        val btnRoute = abv!!.findViewById<View>(R.id.btn_route) as Button
        val extras = requireActivity().intent.extras

        btnRoute.setOnClickListener {
            val startLoc = Application.getInstance().location
            // The start is the current device location, for example "52.1,21.0", and falls back to
            // "," when no location is known; the destination is the order's start address, not its
            // end address.
            val saddr = startLoc?.let { it.latitude.toString() + "," + it.longitude.toString() } ?: ","
            val daddr = co.startAddress?.let { it.latitude.toString() + "," + it.longitude.toString() } ?: ","
            // ACTION_VIEW hands the maps URL to whichever installed app handles it.
            val uri = Uri.parse("http://maps.google.com/maps?saddr=$saddr&daddr=$daddr")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val tgtActivity = activity
        if (tgtActivity != null) {
            // Home returns to the order list by setting shared state rather than finishing the
            // activity; other items go to the superclass, and a detached fragment handles nothing.
            if (item.itemId == android.R.id.home) {
                val vm = ViewModelProviders
                        .of(tgtActivity, ViewModelProvider.Factory.newFromActivity(tgtActivity))
                        .get(PlotActivity.ViewModel::class.java)
                vm.transientState.value = PlotActivity.ViewModel.State.LIST
                return true
            } else {
                return super.onOptionsItemSelected(item)
            }
        } else {
            return false
        }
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

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_new_order_minutes_to_arrive_plot, container, false)

        /***************** View Model ****************/
        val vm = ViewModelProviders
                .of(requireActivity(), ViewModelProvider.Factory.newFromActivity(requireActivity()))
                .get(PlotActivity.ViewModel::class.java)
        val orderIndex = vm.selectedIndex.value
        val co = vm.currentOrder()

        // get/init the fragment manager
        val fm = requireActivity().supportFragmentManager

        // The address views and the cancel button are delivered to onResult callbacks, which use
        // the order captured when the view was created.
        Util.findViewByIdWithPolling(this, R.id.txtStartAddress, object : Util.SimpleResultCallback<TextView, Fragment> {
            override fun onFinished() {}

            override fun onResult(txtStartAddress: TextView, f: Fragment) {
                txtStartAddress.text = co.startAddress?.toString()
            }
        })

        Util.findViewByIdWithPolling(this, R.id.txtEndAddress, object : Util.SimpleResultCallback<TextView, Fragment> {
            override fun onFinished() {}

            override fun onResult(txtEndAddress: TextView, f: Fragment) {
                txtEndAddress.text = co.endAddress?.toString()
            }
        })

        Util.findViewByIdWithPolling(this, R.id.btnCancel, object : Util.SimpleResultCallback<Button, Fragment> {
            override fun onFinished() {}

            override fun onResult(btnCancel: Button, f: Fragment) {
                // Cancel pops the fragment back stack and also resets the shared state to LIST.
                btnCancel.setOnClickListener {
                    fm.popBackStack()
                    vm.transientState.value = PlotActivity.ViewModel.State.LIST
                }
            }
        })

        val btnConfirm1Min = v.findViewById<View>(R.id.btnConfirm1Min) as Button
        val btnConfirm4Min = v.findViewById<View>(R.id.btnConfirm4Min) as Button
        val btnConfirm7Min = v.findViewById<View>(R.id.btnConfirm7Min) as Button
        val btnConfirm10Min = v.findViewById<View>(R.id.btnConfirm10Min) as Button
        val btnConfirmGT10Min = v.findViewById<View>(R.id.btnConfirmGT10Min) as Button

        val mac = MinutesToArriveConfig.getInstance()
        val act = requireActivity()
        // A config of exactly five values labels and wires the buttons, e.g. [2,5,8,12,15] gives
        // "2 ", then minute_short, on the first button, which sends "2". Any other size leaves the
        // buttons with their layout text and no click listeners.
        if (mac.hasMinutesToArrive()) {
            val c = mac.getConfig();
            if (c.size == 5) {
                btnConfirm1Min.text = c[0].toString() + " " + act.resources.getString(R.string.minute_short)
                btnConfirm4Min.text = c[1].toString() + " " + act.resources.getString(R.string.minute_short)
                btnConfirm7Min.text = c[2].toString() + " " + act.resources.getString(R.string.minute_short)
                btnConfirm10Min.text = c[3].toString() + " " + act.resources.getString(R.string.minute_short)
                btnConfirmGT10Min.text = c[3].toString() + "+ " + act.resources.getString(R.string.minute_short)

                btnConfirm1Min.setOnClickListener(MinutesToArriveOnClickListener("" + c[0], act));
                btnConfirm4Min.setOnClickListener(MinutesToArriveOnClickListener("" + c[1], act));
                btnConfirm7Min.setOnClickListener(MinutesToArriveOnClickListener("" + c[2], act));
                btnConfirm10Min.setOnClickListener(MinutesToArriveOnClickListener("" + c[3], act));
                btnConfirmGT10Min.setOnClickListener(MinutesToArriveOnClickListener("" + c[4], act));
            }
        } else {
            // Without a config the buttons keep their layout labels and send fixed values; the
            // last button sends "11".
            btnConfirm1Min.setOnClickListener(MinutesToArriveOnClickListener("1", act));
            btnConfirm4Min.setOnClickListener(MinutesToArriveOnClickListener("4", act));
            btnConfirm7Min.setOnClickListener(MinutesToArriveOnClickListener("7", act));
            btnConfirm10Min.setOnClickListener(MinutesToArriveOnClickListener("10", act));
            btnConfirmGT10Min.setOnClickListener(MinutesToArriveOnClickListener("11", act));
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Each instance carries one minutes value as a string, plus the host activity, and keeps a
     * reference to the last commit task it created.
     */
    inner class MinutesToArriveOnClickListener(val mMinutesToArrive: String, val tgtActivity: FragmentActivity) : View.OnClickListener {
        internal var mDbCommitTask: DbCommitTask? = null

        override fun onClick(v: View) {
            // The order is read again at click time, so it follows the current selection rather
            // than the one captured in onCreateView.
            val model = ViewModelProviders
                    .of(tgtActivity, ViewModelProvider.Factory.newFromActivity(tgtActivity))
                    .get(PlotActivity.ViewModel::class.java)
            val orderIndex = model.selectedIndex.value
            val co = model.currentOrder()

            // set up the alert dialog
            val builder = AlertDialog.Builder(activity!!, R.style.AlertDialogTheme)
            // The dialog is not cancelable, so it closes only through accept or cancel; the
            // earlier builder call throws if the fragment is no longer attached.
            builder.setTitle(Application.getInstance().getResources().getString(R.string.confirm))
            builder.setMessage(Application.getInstance().getResources().getString(R.string.confirm_order_acceptance))
            builder.setCancelable(false)
            builder.setPositiveButton(Application.getInstance().getResources().getString(R.string.accept_order), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The lookup and the commit run on stpExecutor off the main thread, which is
                    // why the result callbacks use postValue instead of assigning value.
                    Application.getInstance().stpExecutor.execute {
                        val db = Application.getInstance().database
                        try {
                            // Looks up the local Order whose remote_id equals the selected order's
                            // remoteId, or instantiates one for it.
                            val order = db.findOrInstantiate(
                                    com.torvirex.taximan.db.data.models.Order::class.java,
                                    QueryCriteria().add("remote_id", co.remoteId)
                            )

                            // The path is built from the remote id, e.g. remoteId 42 gives
                            // "/order/42/statusv2"; run records the minutes, and the Result
                            // callbacks decide which screen follows.
                            mDbCommitTask = DbCommitTask(tgtActivity,
                                    "/order/" + co.remoteId + "/statusv2",
                                    2,
                                    object : DbCommitTask.Runnable() {
                                        override fun run(): Boolean {
                                        // store the chosen arrival time on the local order record
                                        task.ref(order).set("minutes_arrive", mMinutesToArrive)
                                        return true
                                        }
                                    },
                                    object : DbCommitTask.Result() {
                                        // Acceptance returns to the list; rejection and failure
                                        // each post their message before switching to STATUSINFO,
                                        // so the text is queued ahead of the screen change.
                                        override fun onChangesAccepted() {
                                        model.transientState.postValue(PlotActivity.ViewModel.State.LIST)
                                        }
                                        override fun onChangesRejected() {
                                        model.statusMessage.postValue(tgtActivity.getString(R.string.plot_order_rejected))
                                        model.transientState.postValue(PlotActivity.ViewModel.State.STATUSINFO)
                                        }
                                        override fun onFailure() {
                                        model.statusMessage.postValue(tgtActivity.getString(R.string.no_connection))
                                        model.transientState.postValue(PlotActivity.ViewModel.State.STATUSINFO)
                                        }
                                        override fun onFinally() {}
                                    }
                            )
                            // Any exception from the lookup or the commit is only printed, and no
                            // state change is posted, so the dialog closes with the screen
                            // unchanged.
                            mDbCommitTask!!.tryCommit()
                        } catch (e: Database.Exception) {
                            e.printStackTrace()
                        } catch (e: Model.NoSuchAttributeException) {
                            e.printStackTrace()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
            // Cancelling closes the dialog without touching the database or the shared state.
            builder.setNegativeButton(Application.getInstance().getResources().getString(R.string.cancel), DialogInterface.OnClickListener { dialog, _ ->
                dialog.cancel()
            })
            builder.show()
        }

    }

}
