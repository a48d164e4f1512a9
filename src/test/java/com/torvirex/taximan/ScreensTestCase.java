package com.torvirex.taximan;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens reached from the signed-in dashboard: its menu, list rows as the app's adapters bind
 * them, and calls to the stand-in server by the signed-in driver.
 */
public abstract class ScreensTestCase extends DashboardTestCase {

    /** Chooses the dashboard's menu item and runs the activity it starts. */
    protected static <T extends Activity> ActivityController<T> openFromMenu(DashboardActivity d, int item, Class<T> cls) {
        assertTrue(shadowOf(d).clickMenuItem(item));
        return Robolectric.buildActivity(cls, shadowOf(d).getNextStartedActivity()).setup();
    }

    /** Lets the given time pass on the main looper (the app polls for views with delays). */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static int count(RecyclerView rv) {
        return rv == null || rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Row pos of the list, bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView rv, int pos) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder vh = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(vh, pos);
        return vh.itemView;
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Whether the message row's text is bold, as unread messages are. */
    protected static boolean bold(View row) {
        Typeface tf = ((TextView) row.findViewById(R.id.tvBody)).getTypeface();
        return tf != null && (tf.getStyle() & Typeface.BOLD) != 0;
    }

    /** The first column of the rows the query gives from the app's database. */
    protected List<String> column(String sql, String... args) {
        app.getDatabase().acquireLock();
        try (Cursor c = app.getDB().getReadableDatabase().rawQuery(sql, args)) {
            List<String> out = new ArrayList<>();
            while (c.moveToNext())
                out.add(c.getString(0));
            return out;
        } finally {
            app.getDatabase().releaseLock();
        }
    }

    /** A call by the signed-in driver, with the app's own connection. */
    protected String post(String path, String body) throws Exception {
        return new WSHTTPSUrlConnection(app).post(path, body, 0);
    }

    /** Moves the signed-in driver's order one step on the server, as the order screens do. */
    protected void orderStatus(long orderId, String attributes) throws Exception {
        post("/order/" + orderId + "/statusv2", "{\"Models\":[{\"Model\":\"Order\",\"remote_id\":" + orderId + "," + attributes + "}]}");
    }
}
