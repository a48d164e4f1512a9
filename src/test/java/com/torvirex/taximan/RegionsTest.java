/*
 * Tests of the regions screen, opened from dashboard menu item 2. The screen's controller is kept
 * in the screen field so that the After method destroys it, which ends its requests. Rows are read
 * with ScreensTestCase's row and text. background takes the colour of the vehicles text's first
 * BackgroundColorSpan, and color resolves a resource to compare it with. The tests cover the first
 * load, updates after another driver signs in and our status changes, a deflated server answer,
 * and regions delivered by a sync in multi-message mode.
 */
package com.torvirex.taximan;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.taximan.regionui.RegionsOverviewActivity;
import com.torvirex.taximan.transientdata.Holder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class RegionsTest extends ScreensTestCase {

    private ActivityController<RegionsOverviewActivity> screen;

    @Test
    public void menuOpensRegionsOfTheFirstTypeWithTheirCars() throws Exception {
        DashboardActivity d = dashboard();
        RecyclerView list = open(d);
        // The number in brackets is the count of cars in the region. Waiting on the second row's
        // "(0)" means both rows are bound.
        waitFor(() -> count(list) == 2 && "Лозенец (0)".equals(text(row(list, 1), R.id.txtRegionName)));
        assertEquals("Център (1)", text(row(list, 0), R.id.txtRegionName));
        assertEquals("CA1234AB", text(row(list, 0), R.id.txtVehicles));
        // A region without cars has empty vehicles text.
        assertEquals("", text(row(list, 1), R.id.txtVehicles));
    }

    @Test
    public void listFollowsTheServersChangesAndColoursCarsByState() throws Exception {
        DashboardActivity d = dashboard();
        RecyclerView list = open(d);
        waitFor(() -> count(list) == 2 && "Лозенец (0)".equals(text(row(list, 1), R.id.txtRegionName)));
        // Our car starts in the Alt1 colour.
        assertEquals(color(R.color.Alt1), background(row(list, 0)));

        postAs("georgi", "5678", "CA5678BC", "/user/status", "{\"MessageId\":\"UserLogin\"}");
        // Georgi signs in, and then our login_status is set to 2. The wait expects georgi's car in
        // the second region and our car recoloured OwnBusy.
        post("/user/status", "{\"MessageId\":\"UserOnlineStatusV2\",\"Models\":[{\"Model\":\"Session\",\"login_status\":2}]}");
        waitFor(() -> "Лозенец (1)".equals(text(row(list, 1), R.id.txtRegionName))
                && background(row(list, 0)) == color(R.color.OwnBusy));
        assertEquals("CA5678BC", text(row(list, 1), R.id.txtVehicles));
        assertEquals(color(R.color.PositiveBgDefault2), background(row(list, 1)));
    }

    @Test
    public void deflatedAnswerIsRead() throws Exception {
        // The server compresses its regions answer, and the list must still fill.
        server.deflateRegions(true);
        RecyclerView list = open(dashboard());
        RegionsOverviewActivity.ViewModel vm = ViewModelProviders.of(screen.get()).get(RegionsOverviewActivity.ViewModel.class);
        waitFor(() -> vm.getCurrentData().getValue() != null && count(list) == 2);
    }

    @Test
    public void inMultiMessageModeTheSyncBringsTheRegions() throws Exception {
        DashboardActivity d = dashboard();
        postAs("georgi", "5678", "CA5678BC", "/user/status", "{\"MessageId\":\"UserLogin\"}");
        // The current value is kept, so a new value can be recognised by identity.
        Object before = Holder.INSTANCE.getRegions().getValue();
        app.getSettings().setMultimessageSyncFeatures(true);
        RecyclerView list = open(d);
        sync();
        waitFor(() -> {
            // the server's settings turn the mode off again; a sync that raced with it is repeated
            if (Holder.INSTANCE.getRegions().getValue() == before && !app.getSettings().getMultimessageSyncFeatures()) {
                // The mode is turned back on and a sync is sent again, so the wait can still see
                // the regions arrive by sync.
                app.getSettings().setMultimessageSyncFeatures(true);
                sync();
            }
            return Holder.INSTANCE.getRegions().getValue() != before && count(list) == 2
                    && "Лозенец (1)".equals(text(row(list, 1), R.id.txtRegionName));
        });
    }

    /** The regions screen from the dashboard's menu; closed after the test, which ends its requests. */
    private RecyclerView open(DashboardActivity d) {
        screen = openFromMenu(d, 2, RegionsOverviewActivity.class);
        return screen.get().findViewById(R.id.lstRegions);
    }

    @After
    public void closeScreen() {
        // The guard is needed because a test may end before open has run.
        if (screen != null)
            screen.destroy();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private static int background(View row) {
        Spanned s = (Spanned) ((TextView) row.findViewById(R.id.txtVehicles)).getText();
        // Only the first span is read, which is where the car's state colour sits.
        return s.getSpans(0, s.length(), BackgroundColorSpan.class)[0].getBackgroundColor();
    }
}
