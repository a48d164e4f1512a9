/*
 * Tests the dashboard that ivan's sign-in opens: its title, the driver's name on the business
 * card, the four tab buttons, the four menu items and the free/busy toggle. A tap on the toggle
 * changes login_status only once the server confirms it. When the server cannot be reached, the
 * toggle first shows the tap and then returns to its former state.
 */
package com.torvirex.taximan;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvirex.taximan.orderui.BusinessCardFragment;
import com.torvirex.taximan.orderui.ListOfOrdersActivity;
import com.torvirex.taximan.orderui.MessagesFragment;
import com.torvirex.taximan.osm.MapFragment;
import com.torvirex.taximan.plot.PlotFragment;
import com.torvirex.taximan.regionui.RegionsOverviewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends DashboardTestCase {

    @Test
    public void showsBusinessCardAndOpensTabsAndMenu() throws Exception {
        DashboardActivity d = dashboard();
        assertEquals("Такси", d.getSupportActionBar().getTitle().toString());
        waitFor(() -> "Иван Петров".equals(((TextView) d.findViewById(R.id.username)).getText().toString()));
        // Buttons and expected fragments pair by index, and the order card comes last, back to the
        // tab the dashboard opened with.
        int[] buttons = {R.id.btnTabMessages, R.id.btnTabPlot, R.id.btnTabMap, R.id.btnTabOrder};
        Class<?>[] tabs = {MessagesFragment.class, PlotFragment.class, MapFragment.class, BusinessCardFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            d.findViewById(buttons[i]).performClick();
            // The value is copied on each pass because the lambda below needs an effectively final
            // variable.
            Class<?> expected = tabs[i];
            waitFor(() -> expected.isInstance(tab(d)));
        }
        Class<?>[] screens = {OutboundCommunicationActivity.class, RegionsOverviewActivity.class,
                ListOfOrdersActivity.class, HelpActivity.class};
        // Menu items are clicked by ids 1 to 4, and item n must start screens[n - 1], taken from
        // the queue of started activities.
        for (int item = 1; item <= screens.length; item++) {
            assertTrue(shadowOf(d).clickMenuItem(item));
            assertEquals(screens[item - 1].getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void freeBusyToggleChangesServerStatusAndRevertsWhenRefused() throws Exception {
        DashboardActivity d = dashboard();
        ToggleButton toggle = d.findViewById(R.id.btnFreeBusy);
        // The tap unchecks the toggle, and login_status 2 reaches the server's session first and
        // the app's own session after that.
        waitFor(() -> toggle.isEnabled() && toggle.isChecked());
        press(toggle);
        waitFor(() -> server.getSession("ivan").getInt("login_status") == 2);
        waitFor(() -> app.getSession().getInteger("login_status") == 2);
        assertTrue(!toggle.isChecked());

        // With the server stopped the commit fails, so the toggle that shows checked while the
        // lock is held must fall back to unchecked.
        server.stop();
        app.getDatabase().acquireLock(); // the tap's commit waits for it: the toggle shows the tap first
        try {
            press(toggle);
            assertTrue(toggle.isChecked());
        } finally {
            app.getDatabase().releaseLock();
        }
        waitFor(() -> !toggle.isChecked());
    }

    /** A tap: the button is pressed while it is clicked. */
    private static void press(ToggleButton b) {
        b.setPressed(true);
        b.performClick();
        b.setPressed(false);
    }
}
