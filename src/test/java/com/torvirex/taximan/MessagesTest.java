package com.torvirex.taximan;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
        long t0 = System.currentTimeMillis();
        DashboardActivity d = dashboard();
        System.out.println("DBG dashboard " + (System.currentTimeMillis() - t0));
        Button tabButton = d.findViewById(R.id.btnTabMessages);
        waitFor(() -> tabButton.getText().toString().equals("Съобщения (1)"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(2) != null);
        assertEquals("Имате 1 ново съобщение", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        System.out.println("DBG notif " + (System.currentTimeMillis() - t0));
        tabButton.performClick();
        try { waitFor(() -> tab(d) instanceof MessagesFragment && count(d.findViewById(R.id.lstMessages)) == 1); } catch (Throwable t) {
            System.out.println("DBG tab=" + tab(d) + " count=" + count(d.findViewById(R.id.lstMessages)));
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("DBG THREAD " + e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("DBG    " + el); }
            throw t; }
        RecyclerView list = d.findViewById(R.id.lstMessages);
        View row = row(list, 0);
        assertEquals("Добре дошли", text(row, R.id.tvTitle));
        assertEquals("Приятна смяна!", text(row, R.id.tvBody));
        assertTrue(text(row, R.id.tvInfo).startsWith("От: Диспечер / "));
        TextView tvb = row.findViewById(R.id.tvBody);
        System.out.println("DBG tf=" + tvb.getTypeface() + " style=" + (tvb.getTypeface()==null? -1 : tvb.getTypeface().getStyle()) + " fake=" + tvb.getPaint().isFakeBoldText() + " t=" + System.currentTimeMillis());
        assertTrue(bold(row));

        View btnRead = d.findViewById(R.id.btnRead);
        waitFor(() -> btnRead.getVisibility() == View.VISIBLE);
        btnRead.performClick();
        waitFor(() -> tabButton.getText().toString().equals("Съобщения"));
        assertEquals(View.GONE, btnRead.getVisibility());
        assertNull(shadowOf(nm).getNotification(2));
        waitFor(() -> !bold(row(list, 0)));
    }

    private static boolean bold(View row) {
        Typeface tf = ((TextView) row.findViewById(R.id.tvBody)).getTypeface();
        return tf != null && tf.isBold();
    }
}
