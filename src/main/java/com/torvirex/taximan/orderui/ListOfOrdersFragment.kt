/*
 * Lists locally stored orders and opens a details screen for one of them. Once the activity
 * exists, the fragment waits for its ListView and observes the adapter held in an activity-scoped
 * ViewModel. It then queries the orders table on a background executor under the database lock and
 * posts a new CursorAdapter built on that cursor. Each posted adapter replaces the list's adapter,
 * and the activity can later requery that adapter's cursor after a server sync. Row binding copies
 * cursor columns into the row's views, and the details button swaps OrderDetailsFragment into the
 * shared container with a back-stack entry.
 */
package com.torvirex.taximan.orderui

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torvirex.taximan.Application
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelInitializable
import com.torvirex.taximan.string.StringMaps
import java.text.SimpleDateFormat

class ListOfOrdersFragment : androidx.fragment.app.Fragment() {

    /**
     * Flags 0 registers no content observer and no auto-requery, so rows only change when the
     * cursor is requeried or the adapter is replaced.
     */
    class CursorAdapter(context: Context, cursor: Cursor)
        : android.widget.CursorAdapter(context, cursor, 0) {

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(R.layout.plot_overview_item, parent, false)
            return view
        }

        override fun bindView(v: View?, context: Context?, curs: Cursor?) {

            // A null or closed cursor leaves the row view as it was.
            if (curs == null || curs.isClosed) return@bindView

            val cursor = curs

            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing; the
            // orders query returns every orders column through o.*.
            val remoteId = cursor.getLong(cursor.getColumnIndexOrThrow("remote_id"))
            val fromAddress = cursor.getString(cursor.getColumnIndexOrThrow("from_address"))
            val toAddress = cursor.getString(cursor.getColumnIndexOrThrow("to_address"))
            val status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
            val addedOnStr = cursor.getString(cursor.getColumnIndexOrThrow("added_on"))
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            v?.apply {

                findViewById<TextView>(R.id.txtOrderId)?.apply {
                    setText(Application.getInstance().resources.getString(R.string.order) + ": " + remoteId);
                }

                findViewById<TextView>(R.id.txtAddedOn)?.apply {
                    setVisibility(View.VISIBLE);
                    // An unparsable or null added_on leaves the visible view empty.
                    try {
                        val date = df.parse(addedOnStr)
                        setText(Util.formatDate(date))
                    } catch (e: Throwable) {
                        setText("")
                    }
                }

                findViewById<TextView>(R.id.txtOrder)?.apply {
                    // Concatenating with an empty string turns a null address into the text null
                    // instead of passing null to setText.
                    setText(fromAddress + "");
                }

                findViewById<TextView>(R.id.txtStartAddress)?.apply {
                    setVisibility(View.GONE);
                }

                findViewById<TextView>(R.id.txtOrderStatus)?.apply {
                    setVisibility(View.VISIBLE);
                    setText(StringMaps.orderStatuses[status] + "");
                }

                findViewById<Button>(R.id.btnDetails)?.apply {
                    setOnClickListener {
                        // The cast needs a FragmentActivity context; the fragment builds the
                        // adapter with its hosting activity.
                        val t = (context as FragmentActivity).supportFragmentManager.beginTransaction()
                        val f = OrderDetailsFragment()

                        val args = Bundle()
                        // remoteId is captured at bind time, so each row's button opens the order
                        // that row showed.
                        args.putLong("order_id", remoteId)
                        f.setArguments(args)

                        t.replace(R.id.container, f)
                        // The back-stack entry lets the activity's Up handler pop back to this
                        // list.
                        t.addToBackStack(null)
                        t.commit()
                    }
                }

            }
        }
    }

    /**
     * The current adapter lives in ca; initialize has an empty body.
     */
    class ViewModel() : androidx.lifecycle.ViewModel(), ViewModelInitializable {
        val ca = MutableLiveData<CursorAdapter>()
        val d = MutableLiveData<Cursor>()

        public override fun initialize(activity: Activity) {
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_list_of_orders, container, false)
        return v
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.apply {
            // Scoped to the activity, so the activity's ViewModelProvider lookup by the same class
            // returns this instance and its adapter.
            val vm = ViewModelProviders.of(this, com.torvirex.taximan.lib.viewmodel.ViewModelProvider.Factory.newFromActivity(this))[ViewModel::class.java]

            Util.findViewByIdWithPolling(
                this@ListOfOrdersFragment, R.id.lstOrders,
                object : Util.SimpleResultCallback<ListView, Fragment> {

                    public override fun onResult(lv: ListView, f: Fragment) {

                        // Bound to viewLifecycleOwner so updates stop when the view is destroyed;
                        // null values are ignored. A new adapter closes the cursor of the one it
                        // replaces.
                        vm.ca.observe(viewLifecycleOwner, Observer<CursorAdapter> { t ->
                            if (t != null) {
                                (lv.adapter as CursorAdapter?)?.takeIf { it !== t }?.cursor?.close()
                                lv.adapter = t
                            }
                        })

                        // The query runs off the main thread; the adapter reaches the observer
                        // through postValue.
                        val executor = Application.getInstance().executor
                        executor.execute {
                            // Under the database lock, which message syncs hold while they close
                            // the shared database; the rows are read in before it is released.
                            Application.getInstance().database.acquireLock()
                            try {
                            val dbHelper = Application.getInstance().db
                            val db = dbHelper.readableDatabase
                            // Keeps orders with driver 0 or whose driver and vehicle match a
                            // session that is not logged out; DISTINCT drops duplicates when
                            // several such sessions match, and ts DESC puts the highest ts first.
                            val cursor = db.rawQuery(
                                    "SELECT DISTINCT o.* FROM orders AS o " +
                                    "LEFT JOIN session AS s ON o.driver=s.user_id AND o.vehicle=s.vehicle_id AND s.logged_out IS NULL " +
                                    "WHERE (o.driver=0 OR s.user_id IS NOT NULL) AND o.status IN (3,4,5,6,7) " +
                                    "ORDER BY ts DESC", arrayOf<String>()
                            )
                            cursor.count

                            vm.ca.postValue(CursorAdapter(this@apply, cursor))
                            } finally {
                                Application.getInstance().database.releaseLock()
                            }
                        }
                    }

                    public override fun onFinished() {
                    }
                })
        }
    }
}
