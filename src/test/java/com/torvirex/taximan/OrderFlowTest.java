/*
 * Drives orders through the dashboard the way a driver would, against the test server. An offer is
 * accepted, answered with minutes to arrive and taken through arrival, boarding and the end of the
 * course, and the server's order status is checked after each step. Other tests cover a cancel
 * confirmation that must not survive a recreated dashboard, the offer popup used when extended
 * dashboard features are off, and its refusal when the timer runs out. They also cover bringing a
 * stopped dashboard forward, and repeated refusals that must leave one screen and no extra sound
 * binding. Most waits use the shared waitFor. The refusal test instead steps the main looper on
 * the real clock through stepUntil and settle, so the app's timers and background threads move
 * together.
 */
package com.torvirex.taximan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvirex.taximan.orderui.BusinessCardFragment;
import com.torvirex.taximan.orderui.OrderAtAddressFragment;
import com.torvirex.taximan.orderui.OrderInRequestFragment;
import com.torvirex.taximan.orderui.OrderInTaxiFragment;
import com.torvirex.taximan.orderui.OrderInitialFragment;
import com.torvirex.taximan.regionui.RegionPickActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderFlowTest extends ScreensTestCase {

    @Test
    public void offerAcceptedAndDrivenToTheEndOfTheCourse() throws Exception {
        DashboardActivity d = dashboard();

        // offer: addresses, Yes / No with the timer, minutes to arrive
        server.assignOrder(4073, "ivan");
        // The sync pulls the assignment from the server, and the offer then opens in the
        // dashboard's current tab.
        sync();
        waitFor(() -> tab(d) instanceof OrderInitialFragment && d.findViewById(R.id.btnNewOrderInitialYes) != null);
        assertEquals("ул. Граф Игнатиев 20", text(d, R.id.txtFromAddress));
        assertEquals("бул. България 69", text(d, R.id.txtToAddress));
        // later(100) leaves time for any activity start; none is expected, because the dashboard
        // in front shows the offer itself.
        later(100);
        assertNull("the started dashboard shows the offer itself", shadowOf(app).getNextStartedActivity());
        // The No button carries the seconds left, in brackets.
        assertTrue(text(d, R.id.btnNewOrderInitialNo).matches("Не \\(\\d+\\)"));
        d.findViewById(R.id.btnNewOrderInitialYes).performClick();
        waitFor(() -> minutesButtons(d) != null);
        // The second minutes button is 4, the second value of the built-in list 1, 4, 7, 10, 15.
        assertEquals("4 мин.", ((TextView) minutesButtons(d).getChildAt(1)).getText().toString());
        minutesButtons(d).getChildAt(1).performClick();

        // in request: countdown, closed cancel window, route, cancel-reason message, Arrived
        waitFor(() -> tab(d) instanceof OrderInRequestFragment);
        // Choosing 4 minutes puts the server order at status 3 with minutes_arrive 4. The later
        // steps raise it to 4, 5 and 6.
        assertEquals(3, server.getOrder(4073).getInt("status"));
        assertEquals(4, server.getOrder(4073).getInt("minutes_arrive"));
        // The countdown starts from 4 minutes, so depending on the time already passed it shows 04
        // or 03 minutes.
        waitFor(() -> text(d, R.id.minutes_remaining).matches("0[34] мин\\. \\d\\d сек\\."));
        assertEquals("4 мин.", text(d, R.id.minutes_to_arrive));
        // The cancel button goes away after a while, which closes the window for cancelling.
        waitFor(() -> d.findViewById(R.id.btnCancel).getVisibility() == View.GONE);
        assertRoute(d, "daddr=42.692,23.326");
        sendCancelReason(d);
        d.findViewById(R.id.btnArrived).performClick();

        // at the address: route, direction pick, client in the taxi
        waitFor(() -> tab(d) instanceof OrderAtAddressFragment && d.findViewById(R.id.btnDirection).hasOnClickListeners());
        assertEquals(4, server.getOrder(4073).getInt("status"));
        assertEquals("№: 4073", text(d, R.id.lblOrderNumber));
        assertRoute(d, "daddr=42.67,23.29");
        // Earlier intents are cleared so that the next captured result is the one the direction
        // button starts.
        shadowOf(d).clearNextStartedActivities();
        d.findViewById(R.id.btnDirection).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(RegionPickActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is built as its own activity from the captured intent, because Robolectric
        // only records activity starts.
        RegionPickActivity rp = Robolectric.buildActivity(RegionPickActivity.class, pick.intent).setup().get();
        ListView regions = (ListView) ((ViewGroup) rp.findViewById(android.R.id.content)).getChildAt(0);
        // The region list fills asynchronously and is expected to hold three entries.
        waitFor(() -> regions.getAdapter() != null && regions.getAdapter().getCount() == 3);
        shadowOf(regions).performItemClick(1);
        // Clicking the second row returns region_id 2.
        assertEquals("2", shadowOf(rp).getResultIntent().getStringExtra("region_id"));
        d.findViewById(R.id.btnClientInTaxi).performClick();

        // in the taxi: receipt photo taken, viewed and removed; price; end of course
        waitFor(() -> tab(d) instanceof OrderInTaxiFragment && d.findViewById(R.id.btnEndCourse).hasOnClickListeners());
        assertEquals(5, server.getOrder(4073).getInt("status"));
        assertEquals("№: 4073", text(d, R.id.lblOrderNumber));
        assertEquals("От: ул. Граф Игнатиев 20", text(d, R.id.txtFromAddress));
        assertEquals("До: бул. България 69", text(d, R.id.txtToAddress));
        assertRoute(d, "daddr=42.67,23.29");
        // The camera permission is granted first, so the scan button can go straight to the
        // capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(d).clearNextStartedActivities();
        d.findViewById(R.id.btnScanReceipt).performClick();
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (camera[0] = shadowOf(d).getNextStartedActivityForResult()) != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera[0].intent.getAction());
        // The output Uri's path is resolved under the files directory, and a 20x20 JPEG is written
        // where the camera would save its picture.
        File shot = new File(d.getFilesDir(), ((Uri) camera[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A RESULT_OK reply leads the app to keep the shot as images/4073_receipt.jpg and to hide
        // the scan button.
        shadowOf(d).receiveResult(camera[0].intent, Activity.RESULT_OK, null);
        File receipt = new File(d.getFilesDir(), "images/4073_receipt.jpg");
        waitFor(() -> receipt.exists() && d.findViewById(R.id.btnScanReceipt).getVisibility() == View.GONE);
        d.findViewById(R.id.btnViewReceipt).performClick();
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(ImageEditorActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(receipt.getAbsolutePath(), view.getStringExtra("image"));
        d.findViewById(R.id.btnRemoveReceipt).performClick();
        // Removing deletes the file at once and brings the scan button back.
        assertFalse(receipt.exists());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnScanReceipt).getVisibility());
        ((EditText) d.findViewById(R.id.txtPrice)).setText("12.50");
        // The price entered as 12.50 reaches the server as 12.5, and the course ends on the
        // business card.
        d.findViewById(R.id.btnEndCourse).performClick();
        waitFor(() -> tab(d) instanceof BusinessCardFragment);
        assertEquals(6, server.getOrder(4073).getInt("status"));
        assertEquals(12.5, server.getOrder(4073).getDouble("price"), 0);

        // the next order's price starts empty
        server.assignOrder(4072, "ivan");
        // Order 4072 is taken to status 5 on the server before the sync, so it opens directly in
        // the in-taxi screen.
        orderStatus(4072, "\"minutes_arrive\":5");
        orderStatus(4072, "\"status\":4");
        orderStatus(4072, "\"status\":5");
        sync();
        waitFor(() -> tab(d) instanceof OrderInTaxiFragment && d.findViewById(R.id.btnEndCourse).hasOnClickListeners());
        // The price field starts empty instead of keeping the previous order's 12.50.
        assertEquals("", text(d, R.id.txtPrice));

        // its electronic voucher asks for the price the driver cleared, though the receipt is there
        try (FileOutputStream out = new FileOutputStream(new File(d.getFilesDir(), "images/4072_receipt.jpg"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ((EditText) d.findViewById(R.id.txtPrice)).setText("7");
        ((EditText) d.findViewById(R.id.txtPrice)).setText("");
        // The price was typed and then cleared, so it is empty. With a receipt on disk, ending the
        // course still asks for a price in an alert dialog.
        d.findViewById(R.id.btnEndCourse).performClick();
        assertEquals("Моля, въведете цена!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelConfirmationOfOrderInRequestOutlivesTheRecreatedDashboard() throws Exception {
        DashboardActivity d = dashboard();
        server.assignOrder(4073, "ivan");
        // Setting minutes_arrive makes the synced order open in the in-request screen, where the
        // cancel button is live.
        orderStatus(4073, "\"minutes_arrive\":5");
        sync();
        waitFor(() -> tab(d) instanceof OrderInRequestFragment && d.findViewById(R.id.btnCancel).hasOnClickListeners());
        OrderInRequestFragment screen = (OrderInRequestFragment) tab(d);
        d.findViewById(R.id.btnCancel).performClick();
        String tag = "com.torvirex.taximan.newui.OrderInRequestFragment.CancelButtonDialogFragment";
        waitFor(() -> d.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The dashboard is recreated while the cancel confirmation is up. The new one must show
        // the order screen without that dialog.
        DashboardActivity r = dashboardController.recreate().get();
        waitFor(() -> tab(r) instanceof OrderInRequestFragment && r.getSupportFragmentManager().findFragmentByTag(tag) == null);
        // The old fragment's executor is shut down, so its countdown stops with the screen.
        assertTrue("the old screen's countdown ends", screen.getEx().isShutdown());
    }

    @Test
    public void offerPopsUpWithoutExtendedDashboardAndIsRefusedWhenItsTimerRunsOut() throws Exception {
        dashboard();
        // With extended dashboard features off, the offer opens in OrderInitialActivity instead of
        // a dashboard tab.
        app.getSettings().setExtendedDashboardFeatures(false);
        server.assignOrder(4073, "ivan");
        sync();
        Intent[] popup = new Intent[1];
        // The wait also checks the component class, because other activity starts may be recorded
        // first.
        waitFor(() -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null
                && popup[0].getComponent().getClassName().equals(OrderInitialActivity.class.getName()));
        OrderInitialActivity a = Robolectric.buildActivity(OrderInitialActivity.class, popup[0]).setup().get();
        waitFor(() -> a.findViewById(R.id.btnNewOrderInitialNo) != null);
        assertEquals("ул. Граф Игнатиев 20", text(a, R.id.txtFromAddress));
        assertTrue(text(a, R.id.btnNewOrderInitialNo).matches("Не \\(\\d+\\)"));
        // Advancing the main looper by 30 seconds lets the offer timer run out. The activity then
        // finishes, the server order goes to status 7 and the dashboard is started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(a::isFinishing);
        assertEquals(7, server.getOrder(4073).getInt("status"));
        assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offerBringsUpTheStoppedDashboard() throws Exception {
        dashboard();
        // Pausing and stopping puts the dashboard in the background, so the offer has to start it
        // again.
        dashboardController.pause().stop();
        server.assignOrder(4073, "ivan");
        sync();
        Intent[] up = new Intent[1];
        waitFor(() -> (up[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DashboardActivity.class.getName(), up[0].getComponent().getClassName());
    }

    @Test
    public void refusedOffersLeaveOnlyTheBusinessCard() throws Exception {
        DashboardActivity d = dashboard();
        ViewGroup container = d.findViewById(R.id.tabContainer);
        // The count of bound connections before the loop is the baseline each offer's sound
        // binding is compared against.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        for (int i = 0; i < 4; i++) {
            // i % 3 gives orders 4071, 4072, 4073 and then 4071 again, so the fourth pass offers
            // an order already refused.
            server.assignOrder(4071 + i % 3, "ivan");
            sync();
            stepUntil(() -> d.findViewById(R.id.btnNewOrderInitialNo) != null);
            settle();
            // A single child in the tab container means the previous screen was removed.
            assertEquals("one offer screen", 1, container.getChildCount());
            // Each offer binds one service for its sound, and the refusal must unbind it.
            assertEquals("its sound", bound + 1, shadowOf(app).getBoundServiceConnections().size());
            d.findViewById(R.id.btnNewOrderInitialNo).performClick();
            stepUntil(() -> tab(d) instanceof BusinessCardFragment);
            settle();
            assertEquals("the business card alone", 1, container.getChildCount());
            assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        }
    }

    /** Runs the main looper without pause and on the real clock, as a phone's runs beside the app's threads, until the condition holds. */
    private static void stepUntil(Callable<Boolean> condition) throws Exception {
        // Each pass advances the looper clock by the wall time since the last pass. For example,
        // with checks at 40 ms and 55 ms, it idles 40 ms and then 15 ms, so the looper keeps pace
        // with real time; the loop fails after 30 seconds.
        for (long start = System.currentTimeMillis(), ms = 0; !condition.call(); ) {
            long now = System.currentTimeMillis() - start;
            assertTrue("timed out", now < 30000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ms));
            ms = now;
        }
    }

    /** Runs the main looper so for 300 ms. */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        // stepUntil keeps running the looper until 300 ms of real time have passed.
        stepUntil(() -> System.currentTimeMillis() > end);
    }

    /** The cancel-reason dialog of the order screen: the reason reaches the server, whose message sync brings it back. */
    private void sendCancelReason(DashboardActivity d) throws Exception {
        // btnNewMessage1 opens this order's cancel dialog.
        d.findViewById(R.id.btnNewMessage1).performClick();
        DialogFragment[] f = new DialogFragment[1];
        waitFor(() -> (f[0] = (DialogFragment) d.getFragmentManager().findFragmentByTag("canceldialog")) != null && f[0].getDialog() != null);
        Dialog dialog = f[0].getDialog();
        ((Spinner) dialog.findViewById(R.id.spnReason)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.txtFree)).setText("след 5 минути");
        // The reason picked at index 1 is put before the free text, as the full message text
        // expected below shows.
        dialog.findViewById(R.id.btnYes).performClick();
        // The message is found by its full text once the sync brings it back, and it must carry
        // the order number as its title.
        waitFor(() -> "№ 4073".equals(messageTitle("Клиентът не е на адреса след 5 минути")));
        waitFor(() -> !dialog.isShowing());
    }

    private String messageTitle(String text) {
        // Taking the database lock keeps the read from running while a sync applies its reply. The
        // method returns null while the row is missing, which keeps waitFor polling.
        app.getDatabase().acquireLock();
        try (Cursor c = app.getDB().getReadableDatabase().rawQuery("SELECT title FROM message WHERE text=?", new String[]{text})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            app.getDatabase().releaseLock();
        }
    }

    private static void assertRoute(DashboardActivity d, String destination) {
        // Clearing first makes sure the intent read next is the one the route button started.
        shadowOf(d).clearNextStartedActivities();
        d.findViewById(R.id.btnRoute).performClick();
        Intent route = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The data string doubles as the failure message, so a wrong target shows the whole URI.
        assertTrue(route.getDataString(), route.getDataString().endsWith(destination));
    }

    private static ViewGroup minutesButtons(DashboardActivity d) {
        // The minutes picker is a child fragment of the current tab. The method returns null until
        // both the fragment and its view exist, which its waitFor callers rely on.
        Fragment f = tab(d).getChildFragmentManager().findFragmentByTag("com.torvirex.taximan.OrderMinutesToArriveFragment");
        return f == null || f.getView() == null ? null : (ViewGroup) f.getView();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
