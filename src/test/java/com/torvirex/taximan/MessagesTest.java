/*
 * Covers the messages tab on the dashboard: the unread count on the tab button, the unread
 * notification, the list rows and the read button. It also checks how a messages fragment behaves
 * once the driver has switched to another tab. Rows are inspected through the shared row, text and
 * bold helpers, and new messages arrive through the app's message sync.
 */
package com.torvirex.taximan;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.taximan.orderui.MessagesFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends ScreensTestCase {

    @Test
    public void signInSyncsMessagesThatTheTabListsAndMarksRead() throws Exception {
        DashboardActivity d = dashboard();
        Button tabButton = d.findViewById(R.id.btnTabMessages);
        // The welcome message from sign-in shows as a bracketed count on the tab label.
        waitFor(() -> tabButton.getText().toString().equals("Съобщения (1)"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(2) != null);
        assertEquals("Имате 1 ново съобщение", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        tabButton.performClick();
        waitFor(() -> tab(d) instanceof MessagesFragment && count(d.findViewById(R.id.lstMessages)) == 1);
        RecyclerView list = d.findViewById(R.id.lstMessages);
        View row = row(list, 0);
        assertEquals("Добре дошли", text(row, R.id.tvTitle));
        assertEquals("Приятна смяна!", text(row, R.id.tvBody));
        assertTrue(text(row, R.id.tvInfo).startsWith("От: Диспечер / "));
        // Unread rows are drawn in bold.
        assertTrue(bold(row));

        View btnRead = d.findViewById(R.id.btnRead);
        waitFor(() -> btnRead.getVisibility() == View.VISIBLE);
        // Marking read removes the count from the label, hides the button, cancels notification 2
        // and unbolds the row, as the checks below show.
        btnRead.performClick();
        waitFor(() -> tabButton.getText().toString().equals("Съобщения"));
        assertEquals(View.GONE, btnRead.getVisibility());
        assertNull(shadowOf(nm).getNotification(2));
        waitFor(() -> !bold(row(list, 0)));
    }

    @Test
    public void aLeftTabStopsReloadingAndARecycledRowShowsOnlyItsOwnMessage() throws Exception {
        DashboardActivity d = dashboard();
        d.findViewById(R.id.btnTabMessages).performClick();
        waitFor(() -> tab(d) instanceof MessagesFragment && count(d.findViewById(R.id.lstMessages)) == 1);
        // A reference to the fragment is kept before leaving it for the order tab, so that
        // afterwards the test can see whether it reloaded.
        MessagesFragment left = (MessagesFragment) tab(d);
        d.findViewById(R.id.btnTabOrder).performClick();
        // Posting to /message/ adds an outgoing message on the server, and the sync started next
        // brings it in as the second row.
        post("/message/", "{\"MessageId\":\"NewMessage\",\"Text\":\"На път съм\"}");
        new MessageSyncWSAsyncTask(app, 0).execute();
        waitFor(() -> column("SELECT text FROM message").size() == 2);
        for (int i = 0; i < 2; i++) { // the sync's broadcast, then any reload it starts
            waitForAppIdle(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The hidden fragment's adapter still lists only the welcome message, so it did not reload
        // on the sync's broadcast.
        assertEquals(1, left.getAdapter().getItemCount());

        // the unread, titled welcome row's holder then shows the untitled outgoing message
        d.findViewById(R.id.btnTabMessages).performClick();
        waitFor(() -> tab(d) instanceof MessagesFragment && count(d.findViewById(R.id.lstMessages)) == 2);
        RecyclerView list = d.findViewById(R.id.lstMessages);
        MessagesFragment.Adapter a = (MessagesFragment.Adapter) list.getAdapter();
        // One holder is bound by hand to position 1 and then to position 0, the way a RecyclerView
        // reuses a row. The second bind must therefore reset everything the first one set.
        MessagesFragment.Adapter.ViewHolder vh = a.createViewHolder(list, 0);
        a.bindViewHolder(vh, 1);
        assertTrue(bold(vh.itemView));
        a.bindViewHolder(vh, 0);
        assertEquals("На път съм", text(vh.itemView, R.id.tvBody));
        assertFalse(bold(vh.itemView));
        // The outgoing message has no title, so the title view must be hidden rather than keep the
        // welcome title.
        assertEquals(View.GONE, vh.getTvTitle().getVisibility());
    }
}
