/*
 * Shows the messages of the last seven days, read from the local message table, in a RecyclerView,
 * and wires the buttons for writing a new message, marking every unread message as read on the
 * server, and starting a video chat. onActivityCreated gets the activity-scoped view models, finds
 * each view through polling callbacks and registers a local broadcast receiver that calls
 * reloadData. reloadData queries the database on the application executor while holding the
 * database lock, then posts the rows to the main thread, where Adapter binds them. Adapter
 * compares each message's added_by with the user id stored in preferences to tell outbound
 * messages from inbound ones and to show unread inbound ones in bold.
 */
package com.torvirex.taximan.orderui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.taximan.Application
import com.torvirex.taximan.BaseSrvAsyncTask
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.GenericModalPOSTWSAsyncTask
import com.torvirex.taximan.ListOfMessagesActivity
import com.torvirex.taximan.MessageSyncWSAsyncTask
import com.torvirex.taximan.NewOutboundMessageDialogFragment
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelInitializable
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.syncv2.MsgSyncEvent
import com.torvirex.taximan.transientdata.Holder
import com.torvirex.util.StringUtils
import org.json.JSONException
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class MessagesFragment : Fragment() {
    /**
     * Assigned only in the lstMessages polling callback, and reloadData's posted block reads it,
     * so a reload must not finish before that callback has run; the first reloadData call is made
     * right after the assignment for this reason.
     */
    lateinit var rvMessages: RecyclerView
    val TAG = MessagesFragment::class.java.simpleName

    /**
     * One adapter instance lives as long as the fragment; each reload replaces its dataSet instead
     * of creating a new adapter.
     */
    val adapter = Adapter()
    /**
     * Kept so that onDestroyView can unregister the same receiver instance that onActivityCreated
     * registered.
     */
    private var messageSyncReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_messages, container, false)

        v.findViewById<View?>(R.id.btnVideochat)?.visibility = View.GONE
        v.findViewById<View?>(R.id.btnVideochatDrivers)?.visibility = View.GONE

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The receiver registered with this view is dropped with it.
        messageSyncReceiver?.let { LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Passing the activity to ViewModelProviders.of scopes all three view models to the
        // activity, so other fragments of the same activity share these instances.
        activity?.let {activity ->
            val model = ViewModelProviders.of(activity,
                    ViewModelProvider.Factory.newFromActivity(activity)).get(ViewModel::class.java)

            val vmTabs = ViewModelProviders.of(activity,
                    ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardTabsFragment.ViewModel::class.java)

            val vmDashboard = ViewModelProviders.of(activity,
                    ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel::class.java)

            // The intent's extras are ignored; any broadcast matching the filter below triggers a
            // full reload from the database.
            val messageSyncReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    reloadData()
                    reloadData()
                }

            }

            // The RecyclerView arrives through onResult, and the list is first loaded only after
            // rvMessages has been set.
            Util.findViewByIdWithPolling(this, R.id.lstMessages, object:Util.SimpleResultCallback<RecyclerView, Fragment> {
                override fun onResult(lv: RecyclerView, f: Fragment) {
                    rvMessages = lv
                    reloadData()
                    lv.layoutManager = MessagesLayoutManager()
                    lv.adapter = adapter
                }

                override fun onFinished() {
                }

            })

            // Each MessageSyncCompleted broadcast reloads the list from the local database until
            // the view is destroyed.
            this.messageSyncReceiver = messageSyncReceiver
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // with exactly this action string arrive here.
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(messageSyncReceiver, IntentFilter("com.torvirex.taximan.intent.MessageSyncCompleted"))

            Util.findViewByIdWithPolling(this, R.id.btnNewMessage, object : Util.SimpleResultCallback<View, Fragment> {
                override fun onResult(v: View, f: Fragment) {
                    val btnNewMessage = v as Button
                    btnNewMessage.bringToFront()
                    btnNewMessage.setOnClickListener {
                        // Stays 0 unless the dashboard is showing an order that has a remote_id.
                        // With 0 the dialog gets an empty Bundle, and with a remote_id of 512 it
                        // gets "orderId" = "512" as a string.
                        var orderId: Long = 0

                        when (val state = vmDashboard.viewState.value) {
                            is DashboardActivity.ViewState.OrderViewState -> {
                                state.order?.let {
                                    orderId = it.getLong("remote_id") ?: 0
                                }
                            }
                            else -> {

                            }
                        }

                        val dialog = NewOutboundMessageDialogFragment()

                        val args = Bundle()
                        activity.intent.extras
                        if (orderId > 0) {
                            args.putString("orderId", orderId.toString())
                        }

                        dialog.arguments = args
                        dialog.setSuccessCallback(NewMessageSuccessCallback(this@MessagesFragment))
                        dialog.setFailCallback(NewMessageFailCallback(activity))
                        dialog.show(activity.fragmentManager, "newmessagedialog")
                    }
                }

                override fun onFinished() {
                }
            })

            Util.findViewByIdWithPolling(this, R.id.btnRead, object : Util.SimpleResultCallback<View, Fragment> {
                override fun onResult(btnRead: View, f: Fragment) {
                    // Each click creates a new task and stores it here before the background job
                    // starts, so the runnable posted at the end of that job always finds it
                    // initialized.
                    lateinit var mTsk: GenericModalPOSTWSAsyncTask

                    try {
                        // viewLifecycleOwner throws IllegalStateException when the fragment has no
                        // view; that case is caught below, and the button then keeps the
                        // visibility set in its layout.
                        vmTabs.getNumUnreadMsgs().observe(viewLifecycleOwner, object : Observer<Int?> {
                            override fun onChanged(t: Int?) {
                                // A null or zero unread count hides the button, and any positive
                                // count such as 3 shows it.
                                if (t != null) {
                                    btnRead.visibility = if (t > 0) View.VISIBLE else View.GONE
                                } else {
                                    btnRead.visibility = View.GONE
                                }
                            }

                        })
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                    btnRead.bringToFront()
                    btnRead.setOnClickListener {
                        // On success the task cancels the notification with id 2 and starts a
                        // MessageSyncWSAsyncTask; on failure nothing happens here.
                        mTsk = GenericModalPOSTWSAsyncTask(activity, object : BaseSrvAsyncTask.OnPostExecCallback {
                            // First element is the "?,?,..." placeholder list, the rest are the remote ids of the queued unread messages
                            fun makePlaceholdersAndValues(): Array<String?> {
                                // For example, a queue holding two events with remote ids 10 and
                                // 11 gives ["?,?", "10", "11"]. Each element in the queue must be
                                // a MsgSyncEvent, because any other type makes the cast throw.
                                val l = arrayListOf<String>()
                                val sq = Application.getInstance().unreadMessagesQueue
                                val out = arrayOfNulls<String>(sq.size() + 1)
                                for (i in 0 until sq.size()) {
                                    val se = sq.get(i)
                                    val msgRow = (se as MsgSyncEvent).row
                                    l.add("?")
                                    out[i + 1] = "" + msgRow.remoteId
                                }
                                out[0] = StringUtils.join(l, ",")
                                return out
                            }

                            override fun onPostExec(result: Boolean) {
                                if (result) {

                                    val notificationManager = NotificationManagerCompat.from(Application.getInstance())
                                    notificationManager.cancel(2)

                                    MessageSyncWSAsyncTask(Application.getInstance(), 2).execute()
                                }
                            }
                        })

                        // The database read runs on the application executor, off the main thread.
                        // The lock is held only around the query, and the finally block releases
                        // it even when the query throws.
                        Application.getInstance().executor.execute {
                            val msg = JSONObject()
                            val ids = arrayListOf<Long>()
                            Application.getInstance().database.acquireLock()

                            try {
                                val dbHelper = Application.getInstance().db
                                val db = dbHelper.readableDatabase
                                // A message counts as unread when read_on is NULL or empty. This
                                // query covers every such row whatever its age, unlike the
                                // seven-day window in reloadData.
                                val rs1 = db.rawQuery("SELECT remote_id FROM message WHERE read_on IS NULL OR LENGTH(read_on)=0", null)
                                if (rs1 != null && rs1.moveToFirst()) {
                                    do {
                                        val remoteId = rs1.getLong(rs1.getColumnIndex("remote_id"))
                                        ids.add(remoteId)
                                    } while (rs1.moveToNext())
                                } else {
                                    // This log line also appears when the query simply returns no
                                    // rows, because moveToFirst is false for an empty cursor.
                                    Log.d(TAG, "DB Error! Failed to select from message")
                                }
                                rs1?.close()
                                db.close()
                            } finally {
                                Application.getInstance().database.releaseLock()
                            }

                            try {
                                msg.put("MessageId", "MessagesRead")
                                // The ids are sent as one comma-separated string, so ids 5 and 9
                                // become "5,9".
                                msg.put("TargetMessageIds", StringUtils.join(ids, ","))

                                val mainHandler = Handler(Looper.getMainLooper())
                                // The request is started from the main thread only after the whole
                                // id list has been collected on the executor.
                                mainHandler.post {
                                    mTsk.execute("/message/status", msg.toString())
                                }
                            } catch (e1: JSONException) {
                                e1.printStackTrace()
                            }
                        }
                    }
                }

                override fun onFinished() {
                    Log.d(TAG, "No view found for btnRead")
                }
            })

            val app = Application.getInstance()

            Util.findViewByIdWithPolling(this, R.id.btnVideochat, object:Util.SimpleResultCallback<Button, Fragment> {
                override fun onResult(b:Button, f:Fragment) {

                    b.setOnClickListener {
                        // Below API 23 the first click hides the button instead of opening the
                        // dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val hostActivity:Activity? = this@MessagesFragment.activity
                            val alertDialog = hostActivity?.let { hostActivity ->
                                val builder = AlertDialog.Builder(hostActivity)
                                val inflater = this@MessagesFragment.requireActivity().layoutInflater

                                val items = arrayListOf<String>()
                                val tmpItems = arrayListOf<String>()

                                // Suggestions come from the "data" array of Holder.regions. Each
                                // region's "vehicles" value is a list of records separated by
                                // semicolons, each record made of fields separated by commas, and
                                // only the third field is offered. A record must have at least
                                // nine fields, with fields 4 to 6 numeric; field 0 alone falls
                                // back to 0 when it is not a number, while the other fields throw
                                // instead.
                                Holder.regions.value?.let {regions ->
                                    val d = regions.getJSONArray("data")
                                    for (i in 0..(d.length()-1)) {
                                        val vehiclesStr = "" + d.getJSONObject(i).getString("vehicles")
                                        // Regions with an empty vehicles string add no
                                        // suggestions.
                                        if (vehiclesStr.isNotEmpty()) {
                                            val vehicles: List<String> = vehiclesStr.split(";")
                                            var i = 0
                                            for (vehicle in vehicles) {
                                                i++

                                                val fields = vehicle.split(",")
                                                val vId = try { fields[0].toLong() } catch (e : java.lang.NumberFormatException) {
                                                    0.toLong()
                                                }
                                                val phone = fields[1]
                                                val vBrand = fields[2]
                                                val vLicPlateNmb = fields[3]
                                                val vTaxicompanyId = fields[4].toInt()
                                                val vNumClientOrders = fields[5].toInt()
                                                val vNumActiveOrders = fields[6].toLong()
                                                val vDriverId = fields[7]
                                                val vDriverName = fields[8]

                                                tmpItems.add("" + vBrand)
                                            }
                                        }
                                    }
                                }


                                val v = inflater.inflate(R.layout.videochat_participant_selection, null)
                                builder.setView(v)

                                // The participant layout must have the MultiAutoCompleteTextView
                                // as its second child, otherwise this cast fails.
                                val tv = ((v as ViewGroup).getChildAt(1) as MultiAutoCompleteTextView)

                                    val context: Context = hostActivity
                                    val adapter: ArrayAdapter<CharSequence> = ArrayAdapter<CharSequence>(
                                        context, android.R.layout.simple_dropdown_item_1line,
                                        tmpItems.toTypedArray()
                                    )
                                    // The comma tokenizer lets the user enter several brands
                                    // separated by commas and autocompletes each one on its own.
                                    tv.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
                                    tv.setAdapter(adapter)

                                // On OK the text is split on commas and joined again with commas
                                // as "Participants", then posted to "/videochat/". Spaces are
                                // kept, so "A, B" is sent as "A, B".
                                builder.setPositiveButton(R.string.ok) { dialog, id ->
                                    val tsk = GenericModalPOSTWSAsyncTask(Application.getInstance(), VideochatPostExecCallback())

                                    val ss = arrayOf<String>("", "")

                                    ss[0] = "/videochat/"
                                    val msg = JSONObject()
                                    val items = tv.text.split(",")
                                    try {
                                        msg.put("MessageId", "InitiateVideochat")
                                        msg.put("Participants", StringUtils.join(items, ","))

                                        ss[1] = msg.toString()
                                        tsk.execute(*ss)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                                builder.setNegativeButton(R.string.cancel) { dialog, id ->
                                }

                                // Create the AlertDialog object and return it
                                builder.create()
                            }

                            alertDialog?.show()
                        } else {
                            b.visibility = View.GONE
                        }
                    }
                }

                override fun onFinished() {

                }
            })
        }
    }

    /**
     * Builds a new list on every call, filled entirely on the executor before the post, so the
     * main thread receives only a complete snapshot. Rows come newest first by _id.
     */
    fun reloadData() {
        val app = Application.getInstance()
        val mainHandler = Handler(Looper.getMainLooper())

        val dataSet = arrayListOf<Adapter.Item>()

        app.executor.execute {
            app.database.acquireLock()
            try {
                val db = app.db.readableDatabase

                // Keeps rows whose sent_on date is on or after the date seven days before SQLite's
                // 'now' (UTC). A sent_on that DATE cannot parse yields NULL and the row is
                // dropped. The LEFT JOIN keeps messages with no matching user, and their user_name
                // becomes "".
                val c = db.rawQuery(
                        "SELECT m.*,u.name AS user_name FROM message AS m LEFT JOIN user AS u ON m.added_by=u._id WHERE DATE(m.sent_on)>=DATE('now','-7 days') ORDER BY _id DESC",
                        arrayOf<String>()
                )
                if (c != null && c.moveToFirst()) {
                    do {
                        // NULL text, sent_on, read_on and user_name are turned into "", while a
                        // NULL title stays null so that the binder can hide the title view.
                        val text = c.getString(c.getColumnIndex("text")) ?: ""

                        val title = c.getString(c.getColumnIndex("title"))
                        val sentOn = c.getString(c.getColumnIndex("sent_on")) ?: ""
                        val remoteId = c.getString(c.getColumnIndex("remote_id"))
                        val addedBy = c.getLong(c.getColumnIndex("added_by"))
                        val readOn = c.getString(c.getColumnIndex("read_on")) ?: ""
                        val userName = c.getString(c.getColumnIndex("user_name")) ?: ""

                        val item = Adapter.Item(text, title, userName, sentOn, readOn, addedBy)

                        dataSet.add(item)
                    } while (c.moveToNext())
                }
                c?.close()
                db.close()
            } finally {
                app.database.releaseLock()
            }

            mainHandler.post {
                adapter.dataSet = dataSet

                // The adapter and layout manager are detached and then attached again, with the
                // same layout manager instance restored, so the RecyclerView rebuilds every row
                // from the new data.
                val oldlm = rvMessages.layoutManager
                rvMessages.adapter = null
                rvMessages.layoutManager = null
                rvMessages.adapter = adapter
                rvMessages.layoutManager = oldlm
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * dataSet is replaced as a whole by reloadData, and the caller must notify the adapter after
     * each replacement.
     */
    class Adapter(
            var dataSet: ArrayList<Item> = arrayListOf()
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        private val TAG = MessagesFragment::class.simpleName

        data class Item constructor(
                var text: String = "",
                var title: String? = null,
                var userName: String = "",
                var sentOn: String = "",
                var readOn: String = "",
                var addedBy: Long = 0
        )

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvBody: TextView
            val tvInfo: TextView
            val tvTitle: TextView

            init {
                tvBody = view.findViewById(R.id.tvBody)
                tvInfo = view.findViewById(R.id.tvInfo)
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        /**
         * Read once, when the adapter is built, from the "<package>_prefs" file under key "id",
         * with "-1" as the default. A change to the stored id after that is not seen by this
         * adapter.
         */
        private lateinit var mMyUserId: String

        init {
            // Get my user identifier
            val app = Application.getInstance()
            val prefs = app.getSharedPreferences(app.packageName + "_prefs", Context.MODE_PRIVATE)
            mMyUserId = "" + prefs.getString("id", "-1")
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val context = viewGroup.context
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_message, viewGroup, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val sentOnStr = dataSet[position].sentOn
            val readOnStr = dataSet[position].readOn
            val userName = dataSet[position].userName
            val addedBy = dataSet[position].addedBy
            val addedByStr = "$addedBy"
            val text = dataSet[position].text
            val title = dataSet[position].title

            // The parser uses the "yyyy-MM-dd HH:mm:ss" pattern in the default time zone. parse
            // with a ParsePosition returns null on failure instead of throwing, so an empty readOn
            // gives null and the message counts as unread.
            val dtParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            var sentOn: Date? = null
            var readOn: Date? = null
            try {
                sentOn = dtParser.parse(sentOnStr, ParsePosition(0))
            } catch(e : NullPointerException) {e.printStackTrace()}
            try {
                readOn = dtParser.parse(readOnStr, ParsePosition(0))
            } catch(e : NullPointerException) {e.printStackTrace()}

            val tz: TimeZone = TimeZone.getDefault()

            val currentLocale = Application.getInstance().resources.configuration.locale

            // The display shows the day, the full month name in the app's locale and 24-hour time.
            val df = SimpleDateFormat("d MMMM HH:mm", currentLocale)
            df.timeZone = tz

            var sentOnDispString = ""
            if (sentOn != null)
                sentOnDispString = df.format(sentOn)

            // A message counts as outbound when its added_by, written as text, equals the stored
            // id, for example addedBy 42 and stored "42".
            val isOutbound = addedByStr == mMyUserId

            // Holders are recycled, so the typeface is reset to normal first. A read message stays
            // normal, an unread inbound message becomes bold, and an unread outbound message stays
            // normal.
            viewHolder.tvBody.setTypeface(Typeface.create(viewHolder.tvBody.getTypeface(), Typeface.NORMAL), Typeface.NORMAL)
            if (readOn != null) {
                viewHolder.tvBody.setTypeface(viewHolder.tvBody.getTypeface(), Typeface.NORMAL)
            } else if (!isOutbound) {
                viewHolder.tvBody.setTypeface(viewHolder.tvBody.getTypeface(), Typeface.BOLD)
            }

            Log.d(TAG, "onBindViewHolder: $text, $readOn, $position");

            var senderStr = ""
            // Outbound rows get a direction prefix, and inbound rows get a sender prefix with the
            // user name, which is empty when no user row matched.
            val directionStr = if (isOutbound) "Изходящо / " else ""
            if (!isOutbound && userName != null)
                senderStr = "От: $userName / "

            if (text != null)
                // Message text is rendered as HTML, so any markup stored with the message is
                // interpreted rather than shown as is.
                viewHolder.tvBody.text = Html.fromHtml(text)
            viewHolder.tvInfo.text = Html.fromHtml(directionStr + senderStr + " " + sentOnDispString)

            // A null or empty title hides tvTitle.
            if (title != null && title.length > 0) {
                viewHolder.tvTitle.text = Html.fromHtml(title)
                viewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                viewHolder.tvTitle.visibility = View.GONE
            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * Obtained per activity through the library factory; initialize does nothing, so ca holds no
     * value until something sets it.
     */
    class ViewModel : androidx.lifecycle.ViewModel(), ViewModelInitializable {
        val ca: MutableLiveData<ListOfMessagesActivity.CursorAdapter> = MutableLiveData()

        override fun initialize(activity: Activity) {}

    }

}
