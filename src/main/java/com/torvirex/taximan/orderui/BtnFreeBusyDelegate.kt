/*
 * Connects a free/busy ToggleButton to the session's login_status. When the user presses the
 * button, a DbCommitTask2 is built whose desired state writes the new status. On rejection or
 * failure the button is flipped back on the main thread, and in every case a location and sync
 * update is then queued. The nested ViewModel reads login_status from the application session on a
 * background executor and republishes it as available whenever a commit changes the session.
 * onActivityCreated observes that value and the dashboard view state to enable, check, show or
 * hide the button. The host fragment must forward its lifecycle calls, and onActivityCreated must
 * come after the activity exists.
 */
package com.torvirex.taximan.orderui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.ToggleButton

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders

import com.torvirex.taximan.Application
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.db.data.models.Session
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.transport.dbsync.DbCommitTask2

import java.util.Observer

import org.json.JSONException
import org.json.JSONObject

class BtnFreeBusyDelegate  {
    lateinit var fragment: Fragment
    private lateinit var mLoginStatusPagerObserver: Observer

    companion object {
        val TAG: String = BtnFreeBusyDelegate::class.java.simpleName
    }

    /**
     * Every later step reaches the activity, the button and the lifecycle owner through this
     * fragment.
     */
    constructor(fragment: Fragment) {
        this.fragment = fragment
    }
    constructor(activity: FragmentActivity) {
        TODO("Not yet done")
    }


    /**
     * One listener instance is kept so the available observer can detach it and reattach it around
     * programmatic changes.
     */
    val onCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

                buttonView
                    ?.let { btn ->
                        this@BtnFreeBusyDelegate
                            .apply {

                                // react only to user presses, not to programmatic changes
                                if (btn.isPressed) {
                                    // The request sent with the commit carries only the MessageId
                                    // field.
                                    val rq = JSONObject();
                                    try {
                                        rq.put("MessageId", "UserOnlineStatusV2");


                                    } catch (e: JSONException) {
                                        e.printStackTrace();

                                    }

                                    // The path, the two integers and rq are passed to
                                    // DbCommitTask2 as they stand. The DesiredState decides
                                    // whether the change is attained, and the Result callbacks
                                    // react to the outcome.
                                    val tsk =
                                        DbCommitTask2(
                                            fragment.activity,
                                            "/user/status",
                                            2,
                                            16,
                                            object : DbCommitTask2.DesiredState() {


                                                // Returns true only when a session exists, the write
                                                // succeeds and in_order is not 1. For example,
                                                // in_order null or 0 gives true, and in_order 1
                                                // gives false. A null session, or an exception
                                                // caught below, also ends in false.
                                                override fun tryAttain(): Boolean {
                                                    with(
                                                        Application.getInstance().session

                                                    ) {

                                                        if (this != null) {
                                                            try {


                                                                // The status is written to the object that task.ref
                                                                // returns for the current session.
                                                                val sess =
                                                                    task.ref(this)
                                                                // Checked is stored as 1 and unchecked as 2; the
                                                                // ViewModel's setState treats only 1 as available.
                                                                sess.set(
                                                                    "login_status",
                                                                    if (isChecked) 1 else 2
                                                                )

                                                                // the status change is not attained while in an order
                                                                val oi =
                                                                    sess.getInteger("in_order")
                                                                if (oi == null || oi != 1)
                                                                    return true
                                                            } catch (t: Throwable) {
                                                                t.localizedMessage
                                                            }

                                                        } else
                                                            return false;
                                                    }

                                                    // Reached after in_order was 1 or an exception was
                                                    // caught, so the change counts as not attained.
                                                    return false;
                                                }

                                            },
                                            object : DbCommitTask2.Result() {


                                                // Nothing is needed here, because the button already
                                                // shows the state the user pressed.
                                                override fun onChangesAccepted() {
                                                }

                                                // Restores the state from before the press; posting
                                                // to the main looper keeps the view change on the UI
                                                // thread whichever thread calls back.
                                                override fun onChangesRejected() {
                                                    Handler(
                                                        Looper.getMainLooper()
                                                    ).post {
                                                        btn.isChecked = !isChecked
                                                    }
                                                }

                                                // Failure reverts the button just as rejection does,
                                                // so the button matches the unchanged status in both
                                                // cases.
                                                override fun onFailure() {
                                                    Handler(
                                                        Looper.getMainLooper()
                                                    ).post {
                                                        btn.isChecked = !isChecked
                                                    }
                                                }

                                                // Runs after every outcome;
                                                // sendLocationAndSyncUpdate is queued on the
                                                // application executor instead of running inline.
                                                override fun onFinally() {
                                                    with(Application.getInstance()) {
                                                        executor.execute {
                                                            sendLocationAndSyncUpdate()
                                                        }
                                                    }
                                                }
                                            },
                                            rq
                                        )

                                    // Starts the commit; every further reaction comes through the
                                    // callbacks above.
                                    tsk.tryCommit();
                                }
                            }
                    }
        }

    }


    fun onCreate(

    ) {
        fragment.activity?.apply {
        }

    }

    fun onActivityCreated(
    ) {
        fragment.activity?.apply {

                    // The default factory scoped to the activity creates this ViewModel once per
                    // activity, and its init subscribes to the session.
                    val vm =
                        ViewModelProviders.of(this)
                            .get(ViewModel::class.java)


                    // The dashboard ViewModel supplies the order state that decides whether the
                    // button is shown.
                    val vm2 = ViewModelProviders.of(
                        this,
                        ViewModelProvider.Factory.newFromActivity(this))
                        .get(
                            DashboardActivity.ViewModel::class.java)

                        // The listener and both observers are attached only inside onResult, once
                        // findViewByIdWithPolling delivers the ToggleButton.
                        Handler(Looper.getMainLooper()).apply { Util.findViewByIdWithPolling(fragment, R.id.btnFreeBusy, object: Util.SimpleResultCallback<ToggleButton, Fragment> {
                            override fun onResult(btn: ToggleButton, f: Fragment) {
                                btn.apply {
                                    btn.setOnCheckedChangeListener(onCheckedChangeListener)

                                    // Both observers are bound to the fragment's
                                    // viewLifecycleOwner, so they stop when its view is destroyed.
                                    vm.available.observe(

                                        this@BtnFreeBusyDelegate.fragment.viewLifecycleOwner,
                                        object : androidx.lifecycle.Observer<Boolean?> {
                                            // true or false enables the button and sets its
                                            // checked state. Until setState first posts a value,
                                            // this callback does not run and the button keeps its
                                            // layout state.
                                            override fun onChanged(t: Boolean?) {
                                                t?.let {
                                                    btn.apply {

                                                        btn.isEnabled = true

                                                        // The listener is detached while isChecked is set,
                                                        // so this state sync cannot reach the commit path;
                                                        // it is reattached right after.
                                                        btn.setOnCheckedChangeListener(null)

                                                        btn.isChecked = it


                                                        btn.setOnCheckedChangeListener(
                                                            this@BtnFreeBusyDelegate.onCheckedChangeListener
                                                        )
                                                    }
                                                }
                                                        ?: run {
                                                            btn.apply {

                                                                // A null value disables the button, but setState
                                                                // below only ever posts true or false.
                                                                btn.isEnabled =
                                                                    false
                                                            }
                                                        }
                                            }
                                        })






                                    // The button is hidden while the view state holds an order. It
                                    // is shown when there is no order or the state itself is null.
                                    vm2.viewState.observe(   this@BtnFreeBusyDelegate.fragment.viewLifecycleOwner  ,



                                        object: androidx.lifecycle.Observer<DashboardActivity.ViewState.OrderViewState>{
                                            override fun onChanged(t: DashboardActivity.ViewState.OrderViewState?) {
                                                t?.let {
                                                    btn.apply {
                                                        if (it.order != null
                                                        )
                                                            btn.visibility = View.GONE
                                                        else
                                                            btn.visibility = View.VISIBLE
                                                    }



                                                }
                                                    ?: run{
                                                        btn.apply {
                                                            btn.visibility = View.VISIBLE
                                                        }
                                                    }
                                            }

                                        })


                                }  }

                            override fun onFinished() {
                            }
                        }) }
        }
    }

    fun onDetach(){

    }

    fun onDestroyView() {
        with (fragment.activity) {
            if (this != null) {
            }
        }
    }

    fun onResume(
    ) {

    }

    fun onPause() {
        with (fragment.activity) {
            if (this != null) {
            }
        }
    }


    /**
     * Turns the session's login_status into the available LiveData. It subscribes to the session's
     * commit notifications from init and unsubscribes in onCleared.
     */
    class ViewModel: androidx.lifecycle.ViewModel() {
            /**
             * Holds true when login_status is 1; any other value, or a missing value, gives false.
             */
            val available = MutableLiveData<Boolean?>()

        private lateinit var mLoginStatusPagerObserver: Observer
        private var mSession: Session? = null

        /**
         * postValue is needed because this runs on the stpExecutor thread and from commit
         * notifications. For example, login_status 1 posts true, and 2 or null posts false. A
         * NoSuchAttributeException is printed and nothing is posted.
         */
        internal fun setState(sCommitted: Session) {
            try {
                available.postValue(sCommitted.getInteger("login_status")?.let {
                    it == 1
                } ?: false)

            } catch (e: Model.NoSuchAttributeException) {
                e.printStackTrace()
            }
        }
        init
        {
                // Subscribing happens on stpExecutor, so available has no value until that task
                // runs.
                with (Application.getInstance()) {

                    this.stpExecutor.execute {
                        with(



                            this.session


                        ) {
                            // With no session, no observer is registered, mSession stays null and
                            // available stays unset.
                            if (this != null) {



                                mLoginStatusPagerObserver = object : Observer {

                                    override fun update(obs: java.util.Observable?, o: Any?) {

                                        // The argument is cast to an array of at least two models.
                                        // setState runs only when the committed session differs by
                                        // equals from the one before the commit.
                                        val ss = (o as Array<Model<*>>)

                                        // ss[0] is the committed session, ss[1] the one before the commit
                                        val sCommitted = ss[0] as Session
                                        val sBefore = ss[1] as Session
                                        if (sCommitted != sBefore)
                                            this@ViewModel.setState(sCommitted);
                                    }


                                }
                                this.committedObservable.addObserver(mLoginStatusPagerObserver)
                                // mSession is assigned only after the observer field is set, so
                                // onCleared never reads the uninitialised lateinit.
                                mSession = this


                                // Posts the status already in the session, so the button gets a
                                // value without waiting for a commit.
                                setState(this)
                            }
                    }
                    }

                }
            }

        /**
         * If init never registered, mSession is null and the safe-call chain skips the removal.
         */
        override fun onCleared() {
            mSession?.committedObservable?.deleteObserver(mLoginStatusPagerObserver)
        }
    }
}
