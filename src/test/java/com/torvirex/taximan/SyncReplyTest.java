/*
 * Feeds hand-written JSON straight into Application.dispatchSyncResponse, mostly after stopping
 * the base class's server, so each assertion sees only the effect of the reply the test wrote.
 * reply() then drains the main looper, which runs the toasts and receivers the reply posted before
 * the checks. Effects are read back through the broadcasts sent() captures, ShadowToast, the
 * SettingsRegistry, the vehicle array, the orders table and the session. The queue test is the
 * exception: it leaves the server running and checks request timeouts instead.
 */
package com.torvirex.taximan;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvirex.taximan.pojo.VehicleLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync reply as the app applies it (Application.dispatchSyncResponse, UpdateLocation
 * message): Flag warnings, Settings, DataSync vehicles and models.
 */
public class SyncReplyTest extends AppTestCase {
    /**
     * A reply with Flag 2. The first test shows that three of these in a row give the warning
     * toast and one MissedLocationUpdate broadcast carrying flag 2.
     */
    private static final String MISS = "{\"MessageId\":\"UpdateLocation\",\"Flag\":\"2\"}";

    @Before
    public void driversDatabase() {
        // JUnit runs the base class's @Before methods first, so every test applies its replies
        // with driver id 101 already in the preferences.
        app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit().putString("id", "101").commit();
    }

    /** The server stops, and the syncs asked for before are over: only the test's replies come from here on. */
    private void serverStopped() throws Exception {
        server.stop();
        waitForAppIdle(0);
    }

    private void reply(String json) {
        reply(json, null);
    }

    private void reply(String json, Location loc) {
        // The reply is paired with the request data it answers. Passing a fix here is what lets a
        // Flag 0 reply publish that fix as a LocationUpdate.
        app.dispatchSyncResponse(json, new Application.SyncRqData(loc, 0f, 0f));
        // Runs what the reply posted to the main looper, so toasts and receivers have fired before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flagWarnsFromTheLocWarnthMissInARowUntilAFixIsTaken() throws Exception {
        serverStopped();
        reply(MISS);
        reply(MISS);
        // Two misses in a row stay silent; the toast comes only on the third.
        assertEquals(0, ShadowToast.shownToastCount());
        reply(MISS);
        assertTrue(ShadowToast.showedToast("**"));
        // Over the three misses, exactly one MissedLocationUpdate carries flag 2.
        assertEquals(1, sent("MissedLocationUpdate").stream().filter(i -> i.getIntExtra("flag", 0) == 2).count());

        // a fix taken goes out to the screens and starts the count again
        Location loc = new Location("gps");
        loc.setLatitude(42.5);
        loc.setLongitude(23.5);
        // A Flag 0 reply paired with a fix resets the miss count.
        reply("{\"MessageId\":\"UpdateLocation\",\"Flag\":\"0\"}", loc);
        assertEquals(42.5, sent("LocationUpdate").get(0).getDoubleExtra("latitude", 0), 0);
        assertEquals(app.getPackageName(), sent("LocationUpdate").get(0).getPackage()); // for the app's screens only
        reply(MISS);
        // After the reset, a single miss shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // LocWarn -1 turns the warning off
        reply("{\"MessageId\":\"UpdateLocation\",\"Flag\":\"0\",\"Settings\":{\"LocWarn\":\"-1\"}}");
        reply(MISS);
        reply(MISS);
        reply(MISS);
        // With LocWarn at -1, three misses in a row no longer raise a toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // UpdateRequired 1 is passed on as an UpdateRequired broadcast, with the URL as its
        // AppUpdateUrl extra.
        reply("{\"MessageId\":\"UpdateLocation\",\"UpdateRequired\":\"1\",\"AppUpdateUrl\":\"https://example.org/taxi.apk\","
                + "\"AppUpdateVersionCode\":\"700\"}");
        assertEquals("https://example.org/taxi.apk", sent("UpdateRequired").get(0).getStringExtra("AppUpdateUrl"));
    }

    @Test
    public void settingsTakeOnlyValidValues() throws Exception {
        serverStopped();
        SettingsRegistry s = app.getSettings();
        // Five settings arrive in one reply. The rejected ones leave the BuildConfig or registry
        // defaults in place without throwing, and the valid ones in the same reply are still
        // taken.
        reply("{\"MessageId\":\"UpdateLocation\",\"Settings\":{\"MinutesToArrive\":\"1,4,7,10,15\",\"InRqCxlTimeout\":\"5000\","
                + "\"OrderTimeoutInterval\":\"0\",\"WatchdogInterval\":\"1.5\",\"MultimessageSync\":\"1\"}}");
        assertArrayEquals(new int[]{1, 4, 7, 10, 15}, s.getMinutesToArriveConfig());
        assertEquals(BuildConfig.INRQ_CANCEL_BUTTON_VISIBLE_TIMEOUT, s.getInRqCancelBtnVisibleTimeout()); // under 10 s
        assertEquals(BuildConfig.MAIN_TIMER_TIMEOUT, s.getOrderTimeoutInterval()); // not above 0
        assertEquals(SettingsRegistry.Companion.getDEFAULT_WD_INTERVAL(), (long) s.getWatchdogInterval()); // not whole seconds
        // MultimessageSync "1" reads as true.
        assertTrue(s.getMultimessageSyncFeatures());

        // minutes to arrive come in fives
        reply("{\"MessageId\":\"UpdateLocation\",\"Settings\":{\"MinutesToArrive\":\"2,4,6,8\"}}");
        // An invalid list empties the array rather than keeping the earlier 1,4,7,10,15.
        assertEquals(0, s.getMinutesToArriveConfig().length);

        // a cancel timeout that is no whole number is passed over
        reply("{\"MessageId\":\"UpdateLocation\",\"Settings\":{\"InRqCxlTimeout\":\"15000.0\",\"BrandingURL\":\"https://example.org/b.png\"}}");
        // 15000.0 is above 10 s but is refused for its decimal part, so the default stays.
        assertEquals(BuildConfig.INRQ_CANCEL_BUTTON_VISIBLE_TIMEOUT, s.getInRqCancelBtnVisibleTimeout());
        // BrandingURL from the same reply is still applied. It is held on the companion, not on s,
        // and read through getValue().
        assertEquals("https://example.org/b.png", SettingsRegistry.Companion.getBrandingURL().getValue());
    }

    @Test
    public void queuedRequestsExpiringTogetherAllFailWithTimeout() throws Exception {
        // waitFor polls this list while the error callbacks add to it.
        List<Throwable> failed = Collections.synchronizedList(new ArrayList<>());
        app.enqueue(new JSONObject(), 60000L).subscribe(r -> { }, failed::add);
        // The two short requests are added only once the 60 s one is seen in the queue.
        waitFor(() -> app.getSyncQueue().size() == 1);
        app.enqueue(new JSONObject(), 100L).subscribe(r -> { }, failed::add);
        app.enqueue(new JSONObject(), 100L).subscribe(r -> { }, failed::add);
        // Both 100 ms requests fail, even though they expire together.
        waitFor(() -> failed.size() == 2);
        assertEquals("Timeout", failed.get(1).getMessage());
    }

    @Test
    public void dataSyncListsVehiclesAndKeepsThemWhenAnEntryIsShort() throws Exception {
        serverStopped();
        // A one-element array, because the anonymous receiver cannot assign a captured local.
        int[] updates = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("com.torvirex.taximan.VehicleLocationUpdate"));
        // Sections are split by |, and each starts with its name and a colon. Vehicle entries are
        // split by ; and hold id, car number, latitude, longitude, login status and in-order flag,
        // in that order, as the checks on v[1] show (7, CB9012CX, 42.71, 23.34, 2, 1).
        reply("{\"MessageId\":\"UpdateLocation\",\"DataSync\":"
                + "\"regions:1|vehicle_location:6,CA5678BC,42.665,23.29,1,0;7,CB9012CX,42.71,23.34,2,1\"}");
        VehicleLocation[] v = app.getVehicleLocationData();
        assertEquals(2, v.length);
        assertEquals(7, v[1].vehicleId);
        assertEquals("CB9012CX", v[1].carNumber);
        assertEquals(42.71, v[1].latitude, 0);
        assertEquals(23.34, v[1].longitude, 0);
        assertEquals(2, v[1].login_status);
        assertEquals(1, v[1].in_order);
        // One broadcast covers the whole list, not one per vehicle.
        assertEquals(1, updates[0]);

        try {
            reply("{\"MessageId\":\"UpdateLocation\",\"DataSync\":\"vehicle_location:8,CA0000AA\"}");
        } catch (RuntimeException expected) {
            // the reply is dropped
        }
        // The same array object is still held, so a short entry neither clears nor partly replaces
        // the list.
        assertSame(v, app.getVehicleLocationData());
    }

    @Test
    public void modelsAreStoredAndAReplyWithoutSessionEndsIt() throws Exception {
        signIn("CA1234AB", "ivan", "1234");
        // The session must exist before the server stops, or the Models reply below would have
        // nothing to update.
        waitFor(() -> app.getSession() != null);
        serverStopped();
        reply(new JSONObject().put("MessageId", "UpdateLocation").put("Models", new JSONArray()
                .put(server.getSession("ivan"))
                .put(server.getOrder(4073).put("status", 12).put("plot", true)) // a key the app has no column for
                .put(new JSONObject().put("Model", "Order").put("remote_id", 0).put("status", 3))).toString());
        // The order's status is stored even though the order carries a key with no column.
        assertEquals(12, (int) order(4073).getInteger("status"));
        try (Cursor c = app.getDB().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM orders", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0)); // none without a server id
        }

        // A bare reply carries no session model, and that alone ends the session.
        reply("{\"MessageId\":\"UpdateLocation\"}");
        assertNull(app.getSession());
    }

    @Test
    public void sessionLoggedOutStopsTrackingAndLoggedInAgainRestartsItWithTheHeartbeatAlarm() throws Exception {
        signIn("CA1234AB", "ivan", "1234");
        startedService(ForegroundService.class);
        // Taken before the server stops. The same JSONObject is then changed with put for both
        // replies below.
        JSONObject session = server.getSession("ivan");
        serverStopped(); // no sync reply of the server's comes between these; the sign-in's set-up is over
        // login_status 4 takes the driver out of service and stops ForegroundService.
        reply(new JSONObject().put("MessageId", "UpdateLocation").put("Models", new JSONArray().put(session.put("login_status", 4))).toString());
        assertFalse(app.isInService());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // login_status 1 puts the driver back in service; the service is started again and an
        // alarm is scheduled.
        reply(new JSONObject().put("MessageId", "UpdateLocation").put("Models", new JSONArray().put(session.put("login_status", 1))).toString());
        assertTrue(app.isInService());
        startedService(ForegroundService.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The next scheduled alarm's PendingIntent targets FCMAlarmReceiver.
        assertEquals(FCMAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
