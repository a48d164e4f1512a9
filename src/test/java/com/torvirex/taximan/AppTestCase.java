package com.torvirex.taximan;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.torvirex.stub.DispatchServer;
import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.QueryCriteria;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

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
    protected PlayerService playerService;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer();
        int port = server.start(0);
        app = (Application) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit()
                .putString("rest_endpoint", "https://127.0.0.1:" + port).commit();
        // the host's parts Robolectric leaves blank: location allowed, a connected Wi-Fi network, the bound
        // watchdog and player service, the decoded length of the app's sounds
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) // Robolectric's mobile network keeps no type name
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                ReflectionHelpers.setField(ni, "mTypeName", "MOBILE");
        Intent watchdog = new Intent(app, WatchdogService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(watchdog,
                new ComponentName(app, WatchdogService.class),
                Robolectric.buildService(WatchdogService.class, watchdog).create().get().onBind(watchdog));
        Intent player = new Intent(app, PlayerService.class);
        playerService = Robolectric.buildService(PlayerService.class, player).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player,
                new ComponentName(app, PlayerService.class), playerService.onBind(player));
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stopServer() throws Exception {
        ScheduledThreadPoolExecutor ex = app.getSTPExecutor();
        ex.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        ex.shutdown(); // this test's periodic sync, watchdog and retries end with it
        server.stop();
        // the work under way ends within this test: it reaches the app through Application.getInstance(),
        // which the next test's app replaces, and may hold the database lock that all tests share; the main
        // looper is left alone, as earlier tests' screens still listen there and would use this executor
        for (long end = System.currentTimeMillis() + 30000; !ex.isTerminated() || appWorks(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /**
     * Waits until no work of the app runs or is due on its executor within the given time, and no
     * other thread of the app (sign-in set-up, message sync, commit tasks) is in its code: the sync
     * replies asked for until then are applied.
     */
    protected void waitForAppIdle(long ms) throws Exception {
        ScheduledThreadPoolExecutor ex = app.getSTPExecutor();
        waitFor(() -> ex.getQueue().stream().allMatch(r -> ((Delayed) r).getDelay(TimeUnit.MILLISECONDS) > ms)
                && ex.getActiveCount() == 0 && !appWorks());
    }

    /**
     * Waits until no sync of the app runs or is due within 10 s (the periodic one is 15 s apart),
     * which leaves the test that time: a sync reply asked for before a change the test commits
     * would overwrite it until the next sync.
     */
    protected void waitForSyncsDone() throws Exception {
        waitForAppIdle(10000);
    }

    /** Whether a thread other than the test's runs the app's code (the sync queue's sweeper only sleeps). */
    private static boolean appWorks() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.torvirex.taximan.")
                        && !f.getClassName().startsWith("com.torvirex.taximan.Application$SyncQueue")));
    }

    /** Runs the main looper until the condition holds; fails after 30 s (the sync runs every 15 s). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A call by another driver's app: POSTs the body to the stand-in, returns the reply. */
    protected String postAs(String username, String password, String carNumber, String path, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(app.getSharedPreferences(app.getPackageName() + "_prefs",
                Context.MODE_PRIVATE).getString("rest_endpoint", null) + path).openConnection();
        c.setRequestProperty("X-Username", username);
        c.setRequestProperty("X-Password", password);
        c.setRequestProperty("X-Car-Number", carNumber);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits for the app to start the service and returns the Intent it started it with. */
    protected Intent startedService(Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; )
                if (cls.getName().equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The app's broadcasts of the action com.torvirex.taximan.intent.<action>. */
    protected List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ("com.torvirex.taximan.intent." + action).equals(i.getAction())).collect(Collectors.toList());
    }

    /** The stored order with the server's id (a new, unsaved one when there is none). */
    protected Order order(long remoteId) {
        return app.getDatabase().findOrInstantiate(Order.class, new QueryCriteria().add("remote_id", remoteId));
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
