/*
 * Runs as one Robolectric test: the server starts first and its port is stored in the app's
 * preferences before the launcher activity is built, so the activity starts with the endpoint
 * already set. The visible text views are then printed as a flat list, and the server stops in
 * finally even if launching throws.
 */
package com.torvirex.taximan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvirex.stub.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the stand-in dispatch server
 * from stubs/ on 127.0.0.1 with its sample data, points the app at it through its
 * "rest_endpoint" setting, launches the manifest's launcher activity under Robolectric and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        DispatchServer server = new DispatchServer();
        // The port returned, not the 0 passed in, is what goes into the endpoint and the printout.
        int port = server.start(0);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the endpoint is stored before the activity below is
            // created.
            app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit()
                    .putString("rest_endpoint", "https://127.0.0.1:" + port).commit();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // its layout is inflated and attached before printing.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            System.out.println("Dispatch stand-in on https://127.0.0.1:" + port);
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view returns here before the recursion below, so its whole subtree
        // is left out, visible children included.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            // Each line shows the class, the resource entry name (empty when the view has no id),
            // the quoted text and, when set, the hint in parentheses.
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + t.getText()
                    + "\"" + (t.getHint() == null ? "" : " (" + t.getHint() + ")"));
        }
        // Children keep their parent's indent, so the output does not show nesting.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
