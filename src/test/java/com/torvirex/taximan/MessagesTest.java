package com.torvirex.taximan;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.taximan.orderui.MessagesFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends ScreensTestCase {

    @Test
    public void signInSyncsMessagesThatTheTabListsAndMarksRead() throws Exception {
        DashboardActivity d = dashboard();
        Button tabButton = d.findViewById(R.id.btnTabMessages);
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
        assertTrue(bold(row));

        View btnRead = d.findViewById(R.id.btnRead);
        waitFor(() -> btnRead.getVisibility() == View.VISIBLE);
        btnRead.performClick();
        waitFor(() -> tabButton.getText().toString().equals("Съобщения"));
        assertEquals(View.GONE, btnRead.getVisibility());
        assertNull(shadowOf(nm).getNotification(2));
        waitFor(() -> !bold(row(list, 0)));
    }
}
