/*
 * Developer test screen that drives the database layer by hand and reports only to the log or
 * stack traces. Each resume runs doTest5, and the other doTest methods are not called within this
 * class. They read and write Setting and Order models through the application's Database using
 * QueryCriteria lookups, an explicit Transaction, a DbCommitTask with result callbacks, or a model
 * representation.
 */
package com.torvirex.taximan;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.lib.db.Transaction;
import com.torvirex.taximan.lib.db.modelrepr.ModelRepresentation;
import com.torvirex.taximan.transport.dbsync.DbCommitTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DevTestMainActivity extends BaseAppCompatActivity {
    private static final String TAG = DevTestMainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devtest_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not once at creation, so returning to the screen repeats the
        // lookup and the log line.
        doTest5();
    }

    @SuppressWarnings("unused")
    private void doTest5() {
        Database db = Application.getInstance().getDatabase();
        try {
            // Looks up the Setting whose name is vehicle_id; it is compared with a separately
            // built Setting named session_id, and only the boolean result is logged.
            Setting vehicleIdSetting = db.findOrInstantiate(Setting.class, new QueryCriteria().add("name", "vehicle_id"));
            boolean b = vehicleIdSetting.equals(new Setting("name", "session_id", "value", "1"));
            Log.d(TAG, String.valueOf(b));
        } catch (Model.NoSuchAttributeException e) {
            e.printStackTrace();
        } catch (Database.Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private void doTest3() {
        ModelRepresentation t = ModelRepresentation.getRepresentationFor(Order.class);

        // The field names of Order's representation are fetched and not used further.
        t.getFieldNames();
    }

    @SuppressWarnings("unused")
    protected void doTest2() {
        // The task is built with the order 4071 status path and the argument 2; its Runnable makes
        // the local change and returns true, or false when the lookup or attribute read throws,
        // and the Result callbacks log d1, d2 or d3 for accepted, rejected and failed outcomes.
        DbCommitTask t = new DbCommitTask(this, "/order/4071/statusv2", 2, new DbCommitTask.Runnable() {
            @Override
            public boolean run() {
                DbCommitTask t = getTask();
                String order_remote_id = "4071";
                try {
                    Order o = t.find(Order.class, new QueryCriteria().add("remote_id", order_remote_id));
                    int status = o.getInteger("status");
                    // Status is set to 3 only when below 132: a stored 5 becomes 3, while 140
                    // stays as it is.
                    if (status < 132)
                        o.set("status", Integer.valueOf(3));
                } catch (Model.NoSuchAttributeException e) {
                    e.printStackTrace();
                    return false;
                } catch (Database.Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }, new DbCommitTask.Result() {
            @Override
            public void onChangesAccepted() {
                Log.d(TAG, "d1");
            }

            @Override
            public void onChangesRejected() {
                Log.d(TAG, "d2");
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "d3");
            }

            @Override
            public void onFinally() {

            }
        });
        t.tryCommit();
    }

    protected void doTest4() {
        ScheduledThreadPoolExecutor x = new ScheduledThreadPoolExecutor(2);
        // Schedules an empty task every 1000 microseconds on a two-thread pool, starting at once.
        ScheduledFuture<?> o = x.scheduleAtFixedRate(new java.lang.Runnable() {
            @Override
            public void run() {

            }
        }, 0, 1000, TimeUnit.MICROSECONDS);

        try {
            // A periodic future never completes normally, so get waits until the task is cancelled
            // or throws.
            o.get();
            o.cancel(true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    protected void doTest1() {
        Database db;
        db = Application.getInstance().getDatabase();
        Transaction tr = Application.getInstance().getDatabase().beginTransaction();
        try {
            Setting orderIdSetting = db.findOrInstantiate(Setting.class, new QueryCriteria().add("name", "order_id"));
            orderIdSetting.set("value", "1234");
            Log.d(TAG, orderIdSetting.toString());
            Log.d(TAG, orderIdSetting.getCommittedState().toString());
            orderIdSetting.save();
            tr.commit();
            // This change comes after the commit and is never saved, so the two log lines after it
            // can show the current state differing from getCommittedState.
            orderIdSetting.set("value", "commit tes32");
            Log.d(TAG, orderIdSetting.toString());
            Log.d(TAG, orderIdSetting.getCommittedState().toString());
        } catch (Database.Exception e) {
            e.printStackTrace();
        } catch (Model.NoSuchAttributeException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Rollback runs only while tr reports it is not finished, e.g. when an exception is
            // thrown before tr.commit.
            if (!tr.isFinished())
                tr.rollback();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
