package com.torvirex.taximan;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.torvirex.taximan.orderui.BusinessCardFragment;
import com.torvirex.taximan.orderui.DashboardTabsFragment;

import org.robolectric.Robolectric;

import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs ivan in on car CA1234AB and opens the dashboard the sign-in starts.
 */
public abstract class DashboardTestCase extends AppTestCase {

    protected ActivityController<DashboardActivity> dashboardController;

    protected DashboardActivity dashboard() throws Exception {
        ActivityController<LoginActivity> login = signIn("CA1234AB", "ivan", "1234");
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        dashboardController = Robolectric.buildActivity(DashboardActivity.class, next).setup();
        DashboardActivity d = dashboardController.get();
        waitFor(() -> tab(d) instanceof BusinessCardFragment);
        waitForSyncsDone();
        return d;
    }

    /** The fragment shown under the dashboard's tab buttons. */
    protected static Fragment tab(DashboardActivity d) {
        for (Fragment f : d.getSupportFragmentManager().getFragments())
            if (f instanceof DashboardTabsFragment)
                return f.getChildFragmentManager().findFragmentById(R.id.tabContainer);
        return null;
    }

    /** Runs the app's location update and sync now instead of waiting for its 15 s timer. */
    protected void sync() {
        app.getSTPExecutor().execute(() -> app.sendLocationAndSyncUpdate());
    }
}
