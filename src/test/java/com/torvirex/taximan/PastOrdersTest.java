/*
 * Robolectric tests of the past-orders list that the dashboard menu opens at item 3. Each test
 * signs in with signedIn, moves orders on the server through drive and the inherited orderStatus,
 * and reads list rows through row and ids, which bind them with the ListView's own adapter. The
 * first test follows a finished order into its details and the receipt buttons. The second checks
 * which orders reach the list and when the price field accepts typing. The list and the details
 * fill asynchronously, so every read is preceded by a waitFor.
 */
package com.torvirex.taximan;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvirex.taximan.orderui.ListOfOrdersActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PastOrdersTest extends ScreensTestCase {

    @Test
    public void menuListsFinishedOrderWithDetailsPriceAndReceipt() throws Exception {
        // Waiting for the message sync first keeps the later list fetch from meeting a database
        // that the sync has closed.
        DashboardActivity d = signedIn();
        server.assignOrder(4073, "ivan");
        // The final step sends status 6 and a price, so the details have a stored price to show.
        drive(4073, "\"status\":6,\"price\":\"12.5\"");
        ListOfOrdersActivity a = openFromMenu(d, 3, ListOfOrdersActivity.class).get();
        // The set holds only 4073, so a size of one means the list has been bound with that order.
        waitFor(() -> ids(a).size() == 1);
        View row = row(a, 0);
        assertEquals("Поръчка: 4073", text(row, R.id.txtOrderId));
        assertEquals("ул. Граф Игнатиев 20", text(row, R.id.txtOrder));
        assertEquals("Приключена", text(row, R.id.txtOrderStatus));

        // The receipt file is created before the details open, so the details should find a
        // receipt and offer viewing rather than scanning.
        File receipt = new File(a.getFilesDir(), "images/4073_receipt.jpg");
        receipt.getParentFile().mkdirs();
        Files.write(receipt.toPath(), new byte[]{1});
        row.findViewById(R.id.btnDetails).performClick();
        // Both conditions are needed: txtPrice appears before the details are bound with this
        // order's status.
        waitFor(() -> a.findViewById(R.id.txtPrice) != null && "Приключена".equals(text(a.findViewById(R.id.container), R.id.txtOrderStatus)));
        View details = a.findViewById(R.id.container);
        assertEquals("От: ул. Граф Игнатиев 20", text(details, R.id.txtFromAddress));
        assertEquals("До: бул. България 69", text(details, R.id.txtToAddress));
        assertEquals("12.5", text(details, R.id.txtPrice));
        // A null key listener means the price cannot be typed for this order.
        assertNull(((EditText) details.findViewById(R.id.txtPrice)).getKeyListener());
        assertEquals(View.GONE, a.findViewById(R.id.btnScanReceipt).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnViewReceipt).getVisibility());

        a.findViewById(R.id.btnViewReceipt).performClick();
        // Viewing starts ImageEditorActivity with the receipt's absolute path in the "image"
        // extra.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageEditorActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(receipt.getAbsolutePath(), view.getStringExtra("image"));
        // Removing deletes the file and swaps the two buttons back, as the following assertions
        // show.
        a.findViewById(R.id.btnRemoveReceipt).performClick();
        assertFalse(receipt.exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnScanReceipt).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnViewReceipt).getVisibility());
    }

    @Test
    public void listHasOwnTakenOrdersOnlyAndPriceIsTypedOnlyInTheTaxi() throws Exception {
        DashboardActivity d = signedIn();
        server.assignOrder(4073, "ivan");
        drive(4073, "\"status\":6");
        // A null last step leaves 4071 right after status 5, still in progress.
        drive(4071, null);
        server.assignOrder(4072, "ivan");
        sync();
        // Opening the list only after 4072's stored status reads "12" makes its absence from the
        // list meaningful rather than a timing accident.
        waitFor(() -> column("SELECT status FROM orders WHERE remote_id=4072").contains("12"));
        ListOfOrdersActivity a = openFromMenu(d, 3, ListOfOrdersActivity.class).get();
        // The comparison is by set, so the test does not depend on the rows' order.
        waitFor(() -> ids(a).equals(new HashSet<>(Arrays.asList("Поръчка: 4071", "Поръчка: 4073"))));
        // The row order is not fixed, so both rows are checked to find 4071's details button.
        for (int i = 0; i < 2; i++) {
            View row = row(a, i);
            if (text(row, R.id.txtOrderId).endsWith("4071"))
                row.findViewById(R.id.btnDetails).performClick();
        }
        waitFor(() -> a.findViewById(R.id.txtPrice) != null && "Клиентът е в колата".equals(text(a.findViewById(R.id.container), R.id.txtOrderStatus)));
        // A key listener is present, so the price can be typed while the client is in the car.
        assertNotNull(((EditText) a.findViewById(R.id.txtPrice)).getKeyListener());
    }

    /**
     * The dashboard once the sign-in's message sync is over: the list's stored orders are read
     * again after the fetch, which needs the database that a message sync closes.
     */
    private DashboardActivity signedIn() throws Exception {
        DashboardActivity d = dashboard();
        waitFor(() -> ((TextView) d.findViewById(R.id.btnTabMessages)).getText().toString().endsWith("(1)"));
        return d;
    }

    /** Takes the order and drives the client to the destination, then sends the last step if any. */
    private void drive(long orderId, String last) throws Exception {
        // The three steps run in order: arrival minutes, then status 4, then status 5. Each step
        // is a separate server call.
        orderStatus(orderId, "\"minutes_arrive\":5");
        orderStatus(orderId, "\"status\":4");
        orderStatus(orderId, "\"status\":5");
        if (last != null)
            orderStatus(orderId, last);
    }

    private static View row(ListOfOrdersActivity a, int pos) {
        ListView lv = a.findViewById(R.id.lstOrders);
        // A null convertView makes the adapter build a fresh row on each call, so the result is a
        // newly bound view rather than the one on screen.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static Set<String> ids(ListOfOrdersActivity a) {
        Set<String> out = new HashSet<>();
        ListView lv = a.findViewById(R.id.lstOrders);
        // The null checks let this be polled before the screen has its list or adapter; in that
        // case the result is an empty set.
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            out.add(text(row(a, i), R.id.txtOrderId));
        return out;
    }
}
