/*
 * Shows the current order's addresses, number and arrival countdown, and handles its arrived,
 * cancel and route buttons. Data flows one way: each order from the dashboard view model's
 * viewState is copied into OrderInRequestActivity.ViewModel, and the observer classes render that
 * model's LiveData fields into the views. Timers run on this fragment's single-thread executor and
 * are tracked in a list shared by all instances, so each new order cancels the previous countdown
 * and hide tasks before scheduling new ones. Arrived and cancel clicks commit the order's new
 * state on the application's background executor.
 */
package com.torvirex.taximan.orderui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.BuildConfig
import com.torvirex.taximan.CancelOrderDialogFragment
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.OrderInRequestActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.SettingsRegistry
import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.lib.db.Database
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.transport.dbsync.DbCommitTask2
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class OrderInRequestFragment : Fragment() {

    companion object {
        /**
         * Lives in the companion object, so every instance of the fragment shares it. Each new
         * order clears timers that an earlier instance started as well.
         */
        val scheduledFutures = mutableListOf<ScheduledFuture<*>>()
    }

    /**
     * Holds one thread, so countdown ticks and the cancel-button hide task run one after another.
     * onDestroy shuts it down, which interrupts running tasks and drops queued ones.
     */
    val ex = ScheduledThreadPoolExecutor(1)

    /**
     * Asks for confirmation before cancelling and passes the choice to the listener. One that the
     * system recreates has no listener and closes itself.
     */
    class CancelButtonDialogFragment() : DialogFragment() {
        // The positive click starts the cancel commit and the negative click only closes the
        // dialog. Both are routed through here so the dialog itself holds no order data.
        interface Listener {
            fun onDialogPositiveClick(dialog: DialogFragment)
            fun onDialogNegativeClick(dialog: DialogFragment)
        }

        // Set only by the secondary constructor. It stays null in the copy the system restores
        // through the no-argument constructor.
        var listener : Listener? = null

        constructor(listener: Listener) : this() {
            this.listener = listener
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setStyle(STYLE_NORMAL, R.style.AlertDialogTheme)
            if (listener == null) dismiss()
        }

        // Colors the buttons only on API 23 and later, where Context.getColor(int) exists. The
        // cast holds because onCreateDialog always returns an AlertDialog.
        override fun onStart() {
            super.onStart()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    Application.getInstance().getColor(R.color.NegativeBgDefault)
                )
                (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    Application.getInstance().getColor(R.color.Neutral1)
                )
            }
        }

        // Throws when the fragment is not attached to an activity, since the builder needs one.
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return activity?.let { activity ->
                // Use the Builder class for convenient dialog construction
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(R.string.msg_cancel_order)
                    .setPositiveButton(
                        R.string.cancel1,
                        { dialog, id ->
                            listener?.onDialogPositiveClick(this)
                        }
                    )
                    .setNegativeButton(R.string.no, { dialog, id ->
                        listener?.onDialogNegativeClick(this)
                    })
                // Create the AlertDialog object and return it
                builder.create()
            } ?: throw IllegalStateException("Activity cannot be null")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes attachToRoot as false because the fragment manager adds the returned view to the
        // container itself.
        val v: View? = inflater.inflate(R.layout.fragment_order_in_request, container, false)
        return v
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
        ex.shutdownNow()
    }

    /**
     * Both view models are scoped to the activity, so the activity and its other fragments share
     * them and they outlive configuration changes.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let { activity ->
            var viewModel = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(OrderInRequestActivity.ViewModel::class.java)
            // Each callback observes on the fragment's viewLifecycleOwner, so the observer is
            // removed when this view is destroyed and re-added with the next view.
            Util.findViewByIdWithPolling(this, R.id.txtFromAddress, object : Util.SimpleResultCallback<TextView, Fragment>{
                override fun onResult(result: TextView, fragment: Fragment) {
                    viewModel.fromAddress.observe(fragment.viewLifecycleOwner, FromAddressObserver(result))
                }
            })

            Util.findViewByIdWithPolling(this, R.id.txtToAddress, object : Util.SimpleResultCallback<TextView, Fragment>{
                override fun onResult(result: TextView, fragment: Fragment) {
                    viewModel.toAddress.observe(fragment.viewLifecycleOwner, ToAddressObserver(result))
                }
            })

            Util.findViewByIdWithPolling(this, R.id.txtOrderNum, object : Util.SimpleResultCallback<TextView, Fragment>{
                override fun onResult(result: TextView, fragment: Fragment) {
                    viewModel.orderId.observe(fragment.viewLifecycleOwner, OrderNumObserver(result))
                }
            })

            Util.findViewByIdWithPolling(this, R.id.btnNewMessage1, object : Util.SimpleResultCallback<Button, Fragment> {
                override fun onResult(v: Button, fragment: Fragment) {
                    v.setOnClickListener {
                        // This may be null if no order has arrived yet. The dialog then receives a
                        // null "orderId" argument.
                        val orderId = viewModel.orderId.value
                        val dialog = CancelOrderDialogFragment()
                        val bundle = Bundle()
                        bundle.putString("orderId", orderId)
                        dialog.arguments = bundle
                        dialog.setSuccessCallback(CancelSuccessCallback())
                        dialog.setFailCallback(CancelFailCallback(activity))
                        dialog.show(activity.fragmentManager, "canceldialog")
                    }
                }

                override fun onFinished() {
                }
            })

            Util.findViewByIdWithPolling(this, R.id.minutes_to_arrive, object : Util.SimpleResultCallback<TextView, Fragment> {
                override fun onResult(result: TextView, fragment: Fragment) {
                    viewModel.minutesToArriveSelected.observe(fragment.viewLifecycleOwner, MinutesToArriveObserver(result, activity))
                }
            })
            Util.findViewByIdWithPolling(this, R.id.minutes_remaining, object : Util.SimpleResultCallback<TextView, Fragment> {
                override fun onResult(result: TextView, fragment: Fragment) {
                    viewModel.timeToArriveRemaining.observe(fragment.viewLifecycleOwner, MinutesRemainingObserver(result, activity, result.textColors))
                }
            })
            // Looked up in the activity's view tree rather than the fragment's. If it is absent,
            // the observer below does nothing, so an order id of 123 shows as "№: 123" only when
            // the label exists.
            var lblOrderNumber = activity.findViewById<TextView>(R.id.lblOrderNumber)
            viewModel.orderId.observe(viewLifecycleOwner, object : Observer<String?> {
                override fun onChanged(t: String?) {
                    t?.let {orderId ->
                        lblOrderNumber?.let {
                            it.setText("№: " + orderId)
                        }
                    }
                }
            })

            // Every emitted state whose order has a remote_id repopulates the view model, restarts
            // the countdown, recomputes the cancel window and rebinds the button listeners.
            // Emissions without an order or a remote_id are ignored.
            var vm2 = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel::class.java)
            vm2.viewState.observe(viewLifecycleOwner, object : Observer<DashboardActivity.ViewState.OrderViewState?> {
                override fun onChanged(t: DashboardActivity.ViewState.OrderViewState?) {
                    t?.let { vs ->
                        vs.getOrder()?.let { order ->
                            Application.getInstance().let { app ->
                                order.getLong("remote_id")?.let { orderId ->
                                    viewModel.orderId.value = orderId.toString()
                                    viewModel.phone.value = order.getString("phone")
                                    val secondsToArrive = order.getInteger("seconds_arrive")
                                    val minutesToArriveSelected = order.getInteger("minutes_arrive")
                                    viewModel.fromAddress.value = order.getString("from_address")
                                    val timestampLocal = order.getLong("ts_local") ?: 0
                                    viewModel.toAddress.value = order.getString("to_address")
                                    viewModel.minutesToArriveSelected.value = minutesToArriveSelected

                                    // The subtraction only makes sense if ts_local was recorded on
                                    // the same elapsedRealtime clock.
                                    val elapsed = android.os.SystemClock.elapsedRealtime() - timestampLocal
                                    // For example, 5 minutes chosen and 90,000 ms elapsed gives
                                    // 300 − 90 = 210 seconds. A null minutes_arrive throws here.
                                    var secsToArriveCalculated = minutesToArriveSelected!! * 60 - elapsed / 1000 // seconds

                                    // Previous timers
                                    scheduledFutures.forEach { f -> f.cancel(true) }
                                    scheduledFutures.clear()
                                    // Removes the cancelled tasks from the executor's queue so
                                    // they do not pile up.
                                    ex.purge()

                                    // Posts the current value and then decrements it, so the
                                    // sequence is 210, 209, and so on. postValue is needed because
                                    // the scheduled runs happen on the executor thread, not the
                                    // main thread.
                                    var f = {
                                        viewModel.timeToArriveRemaining.postValue(secsToArriveCalculated--)
                                    }
                                    // Called once right away so the label is filled without
                                    // waiting out the one-second initial delay.
                                    f()

                                    var scheduledFuture = ex.scheduleAtFixedRate(
                                        {
                                            f()
                                        },
                                        1L,
                                        1L,
                                        TimeUnit.SECONDS
                                    )
                                    scheduledFutures.add(scheduledFuture)

                                    try {
                                        // Only status 3 changes the button's visibility. Any other
                                        // status leaves cancelButtonVisible as it was.
                                        if (order.getInteger("status") == 3) {
                                            // A build constant of zero or less, or a missing local
                                            // timestamp, hides the button for good.
                                            if (BuildConfig.INRQ_CANCEL_BUTTON_VISIBLE_TIMEOUT <= 0 || timestampLocal <= 0) {
                                                viewModel.cancelButtonVisible.value = false
                                            } else {
                                                val tsDiff = android.os.SystemClock.elapsedRealtime() - timestampLocal
                                                // Measured in milliseconds, like tsDiff. The setting
                                                // must be non-null.
                                                val timeoutMs = SettingsRegistry.on(Application.getInstance()).inRqCancelBtnVisibleTimeout!!
                                                val waitRemaining = timeoutMs - tsDiff

                                                // For example, with a 60,000 ms timeout and 45,000
                                                // ms elapsed, the button shows now and a task hides
                                                // it after 15,000 ms.
                                                if (tsDiff <= timeoutMs) {
                                                    viewModel.cancelButtonVisible.value = true
                                                    if (waitRemaining > 0) {
                                                        val future = ex.schedule(Runnable {
                                                            viewModel.cancelButtonVisible.postValue(false)
                                                        }, waitRemaining, TimeUnit.MILLISECONDS)

                                                        // Registered so the next emission cancels a pending
                                                        // hide that belongs to an older order.
                                                        scheduledFutures.add(future)
                                                    }
                                                } else {
                                                    viewModel.cancelButtonVisible.value = false
                                                }
                                            }
                                        }
                                    } catch (e: Model.NoSuchAttributeException) {
                                        e.printStackTrace()
                                    }

                                    activity.findViewById<Button>(R.id.btnArrived)?.let {
                                        it.setOnClickListener {
                                            // Runs on the application's background executor, off
                                            // the main thread, because the database is queried
                                            // here. The local order is found, or created, by
                                            // remote_id.
                                            Application.getInstance().stpExecutor.execute {
                                                val db = Application.getInstance().getDatabase()

                                                try {
                                                    val ord = db.findOrInstantiate(
                                                        Order::class.java,
                                                        QueryCriteria().add("remote_id", orderId)
                                                    )

                                                    val tsk = DbCommitTask2(
                                                        activity,
                                                        "/order/${orderId}/statusv2",
                                                        2,
                                                        8,
                                                        ArrivedDesiredState(ord)
                                                    )

                                                    tsk.tryCommit()
                                                } catch (e: Database.Exception) {
                                                    e.printStackTrace()
                                                } catch (e: Model.NoSuchAttributeException) {
                                                    e.printStackTrace()
                                                } catch (t: Throwable) {
                                                    t.printStackTrace()
                                                }
                                            }
                                        }
                                    }

                                    activity.findViewById<Button>(R.id.btnCancel)?.let { btnCancel ->
                                        viewModel.cancelButtonVisible.observe(this@OrderInRequestFragment.viewLifecycleOwner) {
                                            // A null or false value hides the button and closes
                                            // any open confirmation, so an order cannot be
                                            // cancelled after the window ends. One from before the
                                            // activity was recreated is no longer added: its
                                            // restored copy has closed itself.
                                            if (it != null && it) {
                                                btnCancel.visibility = View.VISIBLE
                                            } else {
                                                btnCancel.visibility = View.GONE
                                                viewModel.cancelDialog?.takeIf { it.isAdded }?.dismiss()
                                                viewModel.cancelDialog = null
                                            }
                                        }

                                        // The new dialog is kept in the view model so the
                                        // visibility observer above can close it when the window
                                        // ends.
                                        btnCancel.setOnClickListener {
                                            viewModel.cancelDialog = CancelButtonDialogFragment(object : CancelButtonDialogFragment.Listener {
                                                override fun onDialogPositiveClick(dialog: DialogFragment) {
                                                    // Uses the same commit path as the arrived button,
                                                    // with 16 and CancelDesiredState in place of 8 and
                                                    // ArrivedDesiredState. Only database and attribute
                                                    // exceptions are caught here.
                                                    Application.getInstance().stpExecutor.execute {
                                                        val db = Application.getInstance().getDatabase()

                                                        try {
                                                            val ord = db.findOrInstantiate(
                                                                Order::class.java,
                                                                QueryCriteria().add("remote_id", orderId)
                                                            )

                                                            val tsk = DbCommitTask2(
                                                                activity,
                                                                "/order/${orderId}/statusv2",
                                                                2,
                                                                16,
                                                                CancelDesiredState(ord)
                                                            )

                                                            tsk.tryCommit()
                                                        } catch (e: Database.Exception) {
                                                            e.printStackTrace()
                                                        } catch (e: Model.NoSuchAttributeException) {
                                                            e.printStackTrace()
                                                        }
                                                    }
                                                }

                                                override fun onDialogNegativeClick(dialog: DialogFragment) {
                                                    dialog.dismiss()
                                                }
                                            })

                                            // Shown through the support fragment manager under a
                                            // fixed tag. The order-number button above uses the
                                            // activity's framework manager instead.
                                            viewModel.cancelDialog!!.show(
                                                activity.supportFragmentManager,
                                                "com.torvirex.taximan.newui.OrderInRequestFragment.CancelButtonDialogFragment")
                                        }
                                    }

                                    activity.findViewById<View>(R.id.btnRoute)?.let {
                                        it.setOnClickListener {
                                            // The route ends at the order's from coordinates. A
                                            // missing value becomes 0.
                                            val destLat = order.getString("from_lat") ?: 0
                                            val destLon = order.getString("from_lon") ?: 0
                                            val currLoc = Application.getInstance().getLocation()
                                            activity.startActivity(
                                                android.content.Intent(
                                                    android.content.Intent.ACTION_VIEW,
                                                    android.net.Uri.parse("http://maps.google.com/maps?saddr=${currLoc?.latitude},${currLoc?.longitude}&daddr=" + destLat + "," + destLon)))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }
    }
}
