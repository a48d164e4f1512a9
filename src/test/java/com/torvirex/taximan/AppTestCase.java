package com.torvirex.taximan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.torvirex.stub.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh stand-in dispatch server (stubs/) on 127.0.0.1,
 * to which the app's "rest_endpoint" setting points.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {
    protected DispatchServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer();
        int port = server.start(0);
        app = (Application) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit()
                .putString("rest_endpoint", "https://127.0.0.1:" + port).commit();
        // the host's parts Robolectric leaves blank: a connected Wi-Fi network, the bound watchdog
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Intent watchdog = new Intent(app, WatchdogService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(watchdog,
                new ComponentName(app, WatchdogService.class),
                Robolectric.buildService(WatchdogService.class, watchdog).create().get().onBind(watchdog));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Fills in and sends the sign-in form of the launcher activity. */
    protected ActivityController<LoginActivity> signIn(String carNumber, String username, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = login.get();
        ((EditText) a.findViewById(R.id.txtCarNumber)).setText(carNumber);
        ((EditText) a.findViewById(R.id.username)).setText(username);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.button).performClick();
        return login;
    }
}
