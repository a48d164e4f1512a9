package com.torvirex.taximan;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.torvirex.taximan.orderui.BusinessCardFragment;
import com.torvirex.taximan.orderui.DashboardTabsFragment;

import org.robolectric.Robolectric;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs ivan in on car CA1234AB and opens the dashboard the sign-in starts.
 */
public abstract class DashboardTestCase extends AppTestCase {

    protected DashboardActivity dashboard() throws Exception {
        ActivityController<LoginActivity> login = signIn("CA1234AB", "ivan", "1234");
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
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

    /**
     * Waits until no sync of the app runs or is due within 10 s (the periodic one is 15 s apart),
     * which leaves the test that time: a sync reply asked for before a change the test commits
     * would overwrite it until the next sync.
     */
    protected void waitForSyncsDone() throws Exception {
        ScheduledThreadPoolExecutor ex = app.getSTPExecutor();
        waitFor(() -> ex.getActiveCount() == 0
                && ex.getQueue().stream().allMatch(r -> ((Delayed) r).getDelay(TimeUnit.MILLISECONDS) > 10000));
    }

    /** Runs the app's location update and sync now instead of waiting for its 15 s timer. */
    protected void sync() {
        app.getSTPExecutor().execute(() -> app.sendLocationAndSyncUpdate());
    }
}
