/*
 * Tests of the dashboard's plot tab, the board of new orders, read with ScreensTestCase's count,
 * row and text. Details open inside plotFragmentFragmentContainer, and an order is accepted
 * through the 7-minute button and then an AlertDialog's positive button. A second driver, signed
 * in with postAs, takes an order first, so the tests can check how the board drops it or how a
 * refused accept is shown. app.resync or a local "Sync" broadcast makes the board fetch again.
 * Results are checked both on the views and in the server's order records.
 */
package com.torvirex.taximan;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PlotTest extends ScreensTestCase {

    @Test
    public void boardListsNewOrdersAndAcceptsOneWithMinutes() throws Exception {
        DashboardActivity d = dashboard();
        d.findViewById(R.id.btnTabPlot).performClick();
        // The board starts with two orders, 4071 and 4072.
        waitFor(() -> count(d.findViewById(R.id.recyclerViewPlot)) == 2);
        RecyclerView list = d.findViewById(R.id.recyclerViewPlot);
        // Row 0 is read only once row 1's status is visible, so both rows have been bound.
        waitFor(() -> row(list, 1).findViewById(R.id.txtOrderStatus).getVisibility() == View.VISIBLE);
        View newest = row(list, 0);
        // Order 4072 comes first in the board.
        assertEquals("Поръчка: 4072", text(newest, R.id.txtOrderId));
        assertEquals("Летище", text(newest, R.id.txtOrder));
        assertEquals("Летище София, Терминал 2", text(newest, R.id.txtStartAddress));
        assertEquals("Нова", text(newest, R.id.txtOrderStatus));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.txtOrderStatus).getVisibility());

        newest.findViewById(R.id.btnDetails).performClick();
        waitFor(() -> d.findViewById(R.id.btnConfirm7Min) != null);
        // Letting 200 ms pass runs the delayed view polling that fills the details.
        later(200);
        // Opening the details removes 4072 from the set of orders marked as new.
        waitFor(() -> !app.getLDNumNewPlotOrders().getValue().contains(4072L));
        assertEquals("Летище София, Терминал 2", text(d.findViewById(R.id.plotFragmentFragmentContainer), R.id.txtStartAddress));
        assertEquals("бул. Черни връх 47", text(d.findViewById(R.id.plotFragmentFragmentContainer), R.id.txtEndAddress));
        // a board refresh that puts 4071 first leaves the details' order as the one accepted
        for (com.torvirex.taximan.pojo.Order o : app.getPlotData())
            if (o.remoteId == 4071)
                o.addedOn = "2026-01-10 08:30:00";
        // This broadcast makes the board fetch again while the details stay open.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.torvirex.taximan.Sync"));
        later(20);
        Button seven = d.findViewById(R.id.btnConfirm7Min);
        // The label is checked before the click, which confirms the details still show after the
        // refresh.
        assertEquals("7 мин.", seven.getText().toString());
        seven.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The accept is checked on the server: status 3, 7 arrival minutes and driver 101 for
        // 4072. 4071 keeps driver 0.
        waitFor(() -> server.getOrder(4072).getInt("status") == 3);
        assertEquals(7, server.getOrder(4072).getInt("minutes_arrive"));
        assertEquals(101, server.getOrder(4072).getLong("driver"));
        assertEquals(0, server.getOrder(4071).getLong("driver"));
        // After the accept the board is back with two rows.
        waitFor(() -> d.findViewById(R.id.recyclerViewPlot) != null && count(d.findViewById(R.id.recyclerViewPlot)) == 2);

        // the tab opened again shows the board
        d.findViewById(R.id.btnTabMessages).performClick();
        // Leaving the tab removes the board's view, which the wait confirms before switching back.
        waitFor(() -> d.findViewById(R.id.recyclerViewPlot) == null);
        d.findViewById(R.id.btnTabPlot).performClick();
        waitFor(() -> count(d.findViewById(R.id.recyclerViewPlot)) == 2);
        later(500);
        // After 500 ms the reopened tab still has no 7-minute button, so the details are not
        // restored.
        assertNull(d.findViewById(R.id.btnConfirm7Min));
    }

    @Test
    public void orderTakenByAnotherDriverLeavesTheBoardAndItsMark() throws Exception {
        DashboardActivity d = dashboard();
        d.findViewById(R.id.btnTabPlot).performClick();
        waitFor(() -> count(d.findViewById(R.id.recyclerViewPlot)) == 2);
        postAs("georgi", "5678", "CA5678BC", "/user/status", "{\"MessageId\":\"UserLogin\"}");
        postAs("georgi", "5678", "CA5678BC", "/order/4071/statusv2",
                "{\"Models\":[{\"Model\":\"Order\",\"remote_id\":4071,\"minutes_arrive\":4}]}");
        app.resync();
        waitFor(() -> count(d.findViewById(R.id.recyclerViewPlot)) == 1);
        assertEquals("Поръчка: 4072", text(row(d.findViewById(R.id.recyclerViewPlot), 0), R.id.txtOrderId));
        waitFor(() -> Collections.singleton(4072L).equals(app.getLDNumNewPlotOrders().getValue()));
    }

    @Test
    public void acceptRefusedByTheServerShowsTheStatusInfo() throws Exception {
        DashboardActivity d = dashboard();
        d.findViewById(R.id.btnTabPlot).performClick();
        waitFor(() -> count(d.findViewById(R.id.recyclerViewPlot)) == 2);
        row(d.findViewById(R.id.recyclerViewPlot), 0).findViewById(R.id.btnDetails).performClick();
        waitFor(() -> d.findViewById(R.id.btnConfirm7Min) != null);
        postAs("georgi", "5678", "CA5678BC", "/user/status", "{\"MessageId\":\"UserLogin\"}");
        postAs("georgi", "5678", "CA5678BC", "/order/4072/statusv2",
                "{\"Models\":[{\"Model\":\"Order\",\"remote_id\":4072,\"minutes_arrive\":4}]}");
        d.findViewById(R.id.btnConfirm7Min).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> d.findViewById(R.id.txtStatusInfo) != null);
        assertEquals("Поръчката не е приета", text(d.findViewById(R.id.plotFragmentFragmentContainer), R.id.txtStatusInfo));
        assertEquals(4, server.getOrder(4072).getInt("minutes_arrive"));
    }
}
