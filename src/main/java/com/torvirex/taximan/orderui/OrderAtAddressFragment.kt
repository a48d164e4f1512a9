/*
 * Shows one order's number and its from and to addresses, and wires the screen's buttons to order
 * actions. DashboardActivity.ViewModel's viewState supplies the order. When the order has a
 * remote_id, its id and prefixed addresses are copied into this fragment's own ViewModel, whose
 * LiveData fields feed the text views through the observer callbacks declared in the sibling
 * files. Database lookups and status commits run on the application's stpExecutor, so updates made
 * from there go through postValue, while updates made in observer callbacks on the main thread set
 * value directly. All wiring is set up in onActivityCreated, which does nothing when the fragment
 * has no activity.
 */
package com.torvirex.taximan.orderui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.BuildConfig
import com.torvirex.taximan.CancelOrderDialogFragment
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.OrderInRequestActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.lib.db.Database
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria
import com.torvirex.taximan.regionui.RegionPickActivity
import com.torvirex.taximan.transport.dbsync.DbCommitTask2
import java.util.concurrent.TimeUnit

/**
 * Set up only in onActivityCreated; onCreateView just inflates the layout.
 */
class OrderAtAddressFragment: Fragment() {
    companion object {
        /**
         * Request code for RegionPickActivity; the launch uses activity.startActivityForResult, so
         * the result arrives in the host activity's onActivityResult, not in this fragment's.
         */
        val RQCODE_REGION_PICKED = 1
    }

    /**
     * Adds nothing to its parent; the fields used here (orderId, fromAddress, toAddress, phone,
     * cancelButtonVisible) come from OrderInRequestActivity.ViewModel. Being its own class gives
     * it a separate entry in the activity's ViewModel store.
     */
    class ViewModel: OrderInRequestActivity.ViewModel() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_order_at_address, container, false)

        return rootView

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = getActivity()

        if (activity != null) {
            val app = Application.getInstance()
            val viewProviderFactory = com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(activity)
            // Both view models come from the activity's store, so they outlive this fragment's
            // view and are shared with anything else in the activity that asks for the same
            // classes.
            val viewModel = ViewModelProviders.of(activity!!, viewProviderFactory).get(OrderAtAddressFragment.ViewModel::class.java)
            val vm = ViewModelProviders.of(activity, com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(activity)).
                    get(DashboardActivity.ViewModel::class.java)

            // Looked up in the activity's hierarchy, not the fragment's view, and may be null,
            // hence the safe call when setting text.
            val lblOrderNum = activity!!.findViewById<TextView>(R.id.lblOrderNumber)
            viewModel.orderId.observe(
                    viewLifecycleOwner,
                    Observer<String?> {
                                orderId -> orderId?.let { lblOrderNum?.text = "№: $it"}
                    }
            )

            // Every emission that carries an order with a remote_id repeats all the steps below,
            // setting the click listeners again.
            vm.viewState.observe(viewLifecycleOwner, Observer<DashboardActivity.ViewState.OrderViewState>{
                vs ->
                val o = vs?.order
                // b is null only when vs is null, which triggers the toast at the end. The inner
                // elvis fires whenever the order chain yields null, which includes a null order
                // and an order without remote_id.
                val b = vs?.let {
                    o?.let {
                        order ->
                        order.getLong("remote_id")?.let { realOrderId ->
                            val fromAddress = order.getString("from_address")
                            val toAddress = order.getString("to_address")
                            // Set with value rather than postValue because observer callbacks run
                            // on the main thread.
                            viewModel.orderId.value = realOrderId.toString()
                            viewModel.fromAddress.value = activity.resources.getString(R.string.from) + fromAddress
                            viewModel.toAddress.value = activity.resources.getString(R.string.to) + toAddress

                            Util.findViewByIdWithPolling(this@OrderAtAddressFragment, R.id.btnClientInTaxi,
                                    object: Util.SimpleResultCallback<Button, Fragment> {
                                        override fun onFinished() {
                                        }

                                        override fun onResult(v: Button, f: Fragment) {
                                            v.setOnClickListener {
                                                // The lookup and commit run on stpExecutor, off the
                                                // main thread.
                                                Application.getInstance().stpExecutor.execute {
                                                    val database = Application.getInstance().database
                                                    try {
                                                        val ord = database.findOrInstantiate(
                                                                Order::class.java,
                                                                QueryCriteria().add(
                                                                        "remote_id",
                                                                        realOrderId
                                                                )
                                                        )
                                                        // Builds a status commit for this order's statusv2
                                                        // path, using TskDesiredState for the found order;
                                                        // the cancel button below uses TskDesiredStateCancel
                                                        // and different numeric arguments.
                                                        val tsk = DbCommitTask2(
                                                                activity,
                                                                "/order/$realOrderId/statusv2",
                                                                2,
                                                                8,
                                                                TskDesiredState(ord)
                                                        )
                                                        tsk.tryCommit()
                                                    } catch (e: Database.Exception) {
                                                        e.printStackTrace()
                                                    } catch (e: Model.NoSuchAttributeException) {
                                                        e.printStackTrace()
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }
                                                }
                                            }
                                        }
                                    }
                            )

                            // A missing coordinate falls back to 0, so an order without to_lat and
                            // to_lon routes to "daddr=0,0".
                            val toLat = (order.getString("to_lat") ?: 0)
                            val toLon = (order.getString("to_lon") ?: 0)
                            val app = Application.getInstance()
                            // The location is captured when viewState emits, not when the button
                            // is pressed, so the route's start point may be stale by the time of
                            // the click.
                            val currLoc = app.location
                            val fromLat = currLoc?.latitude
                            val fromLon = currLoc?.longitude

                            Util.findViewByIdWithPolling(this@OrderAtAddressFragment, R.id.btnRoute,
                                    object: Util.SimpleResultCallback<View, Fragment> {
                                        override fun onResult(v: View, f: Fragment) {
                                            v.setOnClickListener {
                                                val saddr = "saddr=$fromLat,$fromLon"
                                                val daddr = "daddr=$toLat,$toLon"
                                                // For a start of (1.5, 2.5) and a destination of
                                                // (3.5, 4.5), the query becomes
                                                // "saddr=1.5,2.5&daddr=3.5,4.5"; ACTION_VIEW lets
                                                // the system pick an app that handles the URI.
                                                val uri = Uri.parse("http://maps.google.com/maps?$saddr&$daddr")
                                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                                activity?.startActivity(intent)
                                            }
                                        }

                                        override fun onFinished() {
                                        }
                                    })

                            Util.findViewByIdWithPolling(this@OrderAtAddressFragment, R.id.btnDirection,
                                    object : Util.SimpleResultCallback<Button, Fragment> {
                                        override fun onFinished() {
                                        }

                                        override fun onResult(v: Button, f: Fragment) {
                                            v.setOnClickListener {
                                                val intent = Intent(activity, RegionPickActivity::class.java)
                                                activity.startActivityForResult(intent, RQCODE_REGION_PICKED)
                                            }
                                        }
                                    }
                            )

                            Util.findViewByIdWithPolling(this@OrderAtAddressFragment, R.id.btnCancel,
                                    object : Util.SimpleResultCallback<Button, Fragment> {
                                        override fun onFinished() {
                                        }

                                        override fun onResult(btnCancel: Button, f: Fragment) {
                                            // Raises the cancel button above its siblings so
                                            // overlapping views do not cover it once it is shown.
                                            btnCancel.bringToFront()
                                            // From here on, the button's visibility follows
                                            // cancelButtonVisible.
                                            viewModel.cancelButtonVisible.observe(viewLifecycleOwner, CancelVisibleObserver(btnCancel))

                                            val stpExecutor = Application.getInstance().stpExecutor
                                            // The order is reread on the executor to get the phone
                                            // number and the local timestamp that decide when
                                            // cancelling becomes available.
                                            stpExecutor.execute {
                                                val database = Application.getInstance().database
                                                val order = database.findOrInstantiate(
                                                        Order::class.java,
                                                        QueryCriteria().add("remote_id", realOrderId)
                                                )
                                                try {
                                                    if (order.getString("phone") != null) {
                                                        viewModel.phone.postValue(order.getString("phone"))
                                                    }
                                                    // ts_local is subtracted from
                                                    // SystemClock.elapsedRealtime(), so it is read as
                                                    // milliseconds on that clock.
                                                    val tsLocal: Long? = order.getLong("ts_local")
                                                    val cxlBtnVisibilityTimeout =
                                                            BuildConfig.CANCEL_BUTTON_VISIBLE_TIMEOUT
                                                    // For a timeout of 60000 and ts_local 100000: at
                                                    // elapsed time 130000, tsDiff is 30000 and diff is
                                                    // 30000, so the button is hidden now and shown after
                                                    // 30000 ms. At 170000, tsDiff is 70000, which is
                                                    // above 60000, so it is shown at once.
                                                    if (cxlBtnVisibilityTimeout > 0 && tsLocal != null && tsLocal > 0) {
                                                        val tsDiff = (SystemClock.elapsedRealtime() - tsLocal)
                                                        val diff = (BuildConfig.CANCEL_BUTTON_VISIBLE_TIMEOUT - tsDiff)
                                                        if (tsDiff > BuildConfig.CANCEL_BUTTON_VISIBLE_TIMEOUT) {
                                                            viewModel.cancelButtonVisible.postValue(true)
                                                        } else {
                                                            viewModel.cancelButtonVisible.postValue(false)
                                                            if (diff > 0) {
                                                                Application.getInstance().stpExecutor.schedule(
                                                                        {
                                                                            viewModel.cancelButtonVisible.postValue(
                                                                                    true
                                                                            )
                                                                        },
                                                                        diff,
                                                                        TimeUnit.MILLISECONDS
                                                                )
                                                            }
                                                        }
                                                    } else {
                                                        // The button stays hidden when the timeout is 0 or
                                                        // negative, or when ts_local is missing or not
                                                        // positive.
                                                        viewModel.cancelButtonVisible.postValue(false)
                                                    }
                                                } catch (t: Throwable) {
                                                    t.printStackTrace()
                                                }
                                            }

                                            // A press commits a cancel status for this order on
                                            // the executor; errors are printed rather than shown.
                                            btnCancel.setOnClickListener {
                                                Application
                                                        .getInstance()
                                                        .stpExecutor
                                                        .execute {
                                                            val database = Application.getInstance().database
                                                            val ord =
                                                                    database.findOrInstantiate(Order::class.java, QueryCriteria().add("remote_id", realOrderId))
                                                            try {
                                                                val tsk =
                                                                        DbCommitTask2(
                                                                                getActivity(),
                                                                                "/order/$realOrderId/statusv2",
                                                                                4,
                                                                                16,
                                                                                TskDesiredStateCancel(
                                                                                        ord
                                                                                )
                                                                        )
                                                                tsk.tryCommit()
                                                            } catch (e: Database.Exception) {
                                                                e.printStackTrace()
                                                            } catch (e: Model.NoSuchAttributeException) {
                                                                e.printStackTrace()
                                                            }
                                                        }
                                            }
                                        }
                                    })
                        }
                    } ?: Toast.makeText(app, "Order is null" , Toast.LENGTH_LONG).show()
                }

                b ?: Toast.makeText(app, "OrderViewState is null", Toast.LENGTH_LONG).show()
            })

            // Each of these three polls binds a text view to one ViewModel field once the view is
            // found, observing it with the fragment's view lifecycle.
            Util.findViewByIdWithPolling(
                    this@OrderAtAddressFragment,
                    R.id.txtOrderNum,
                    TxtOrderNumCallback(viewModel)
            )

            Util.findViewByIdWithPolling(
                    this@OrderAtAddressFragment,
                    R.id.txtFromAddress,
                    TxtFromAddressCallback(viewModel)
            )

            Util.findViewByIdWithPolling(
                    this@OrderAtAddressFragment,
                    R.id.txtToAddress,
                    TxtToAddressCallback(viewModel)
            )

            // Opens the cancel dialog with whatever orderId the ViewModel holds at press time,
            // which is null if no order has arrived yet.
            Util.findViewByIdWithPolling(this@OrderAtAddressFragment, R.id.btnNewMessage1,
                    object : Util.SimpleResultCallback<Button, Fragment> {
                        override fun onFinished() {
                        }

                        override fun onResult(v: Button, f: Fragment) {
                            v.setOnClickListener {
                                val orderId = viewModel.orderId.value
                                val f = CancelOrderDialogFragment()
                                val bundle = Bundle()
                                bundle.putString("orderId", orderId)
                                f.arguments = bundle
                                f.setSuccessCallback(CancelSuccessCallback())
                                f.setFailCallback(CancelFailCallback(activity))
                                // Shown through the activity's framework fragmentManager under the
                                // tag "canceldialog".
                                f.show(activity.fragmentManager,  "canceldialog")
                            }
                        }

                    })
        }
    }
}
