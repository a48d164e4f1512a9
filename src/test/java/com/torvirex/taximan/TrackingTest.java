package com.torvirex.taximan;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location service the sign-in starts, fixes from the device's LocationManager, the
 * sync every 15 s and its reply, the watchdog.
 */
public class TrackingTest extends AppTestCase {
    private LocationManager lm;

    @Before
    public void device() {
        lm = app.getSystemService(LocationManager.class);
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Whether the other signed-in driver's app is told that this car is at the position. */
    private boolean seenByOtherDriver(String latLon) throws Exception {
        return new JSONObject(postAs("georgi", "5678", "CA5678BC", "/user/updateLocation", "{}"))
                .getString("DataSync").contains("5,CA1234AB," + latLon + ",");
    }

    @Test
    public void fixesReachServerEvery15sAndRepliesAreApplied() throws Exception {
        // the watchdog interval (1 s) an earlier reply stored; the location service listed as running
        app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit()
                .putLong("WatchdogInterval", 1).commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ForegroundService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        postAs("georgi", "5678", "CA5678BC", "/user/status", "{\"MessageId\":\"UserLogin\"}");
        signIn("CA1234AB", "ivan", "1234");
        Robolectric.buildService(ForegroundService.class, startedService(ForegroundService.class)).create().startCommand(0, 1);
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // the first syncs: settings taken, the other signed-in car listed
        waitFor(() -> app.getVehicleLocationData() != null);
        assertEquals("CA5678BC", app.getVehicleLocationData()[0].carNumber);
        assertArrayEquals(new int[]{1, 4, 7, 10, 15}, app.getSettings().getMinutesToArriveConfig());

        // a fix and an offer after them: a later sync sends the one and stores the other
        shadowOf(lm).simulateLocation(fix(42.5, 23.5));
        waitFor(() -> app.getLocation() != null);
        server.assignOrder(4073, "ivan");
        waitFor(() -> Integer.valueOf(12).equals(order(4073).getInteger("status")));
        assertEquals(4073L, (long) app.getSession().getLong("order_id"));
        waitFor(() -> seenByOtherDriver("42.5,23.5"));
        // nothing else syncs now: the next fix (5 s on, as the location request asks) goes out with the 15 s timer
        Thread.sleep(1000); // the service divides by the wall-clock seconds between fixes, and advanceBy doesn't move the wall clock
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(lm).simulateLocation(fix(42.51, 23.51));
        waitFor(() -> app.getLocation().getLatitude() == 42.51);
        waitFor(() -> seenByOtherDriver("42.51,23.51"));

        // no fix for over 60 s: the watchdog reports that tracking stopped
        assertTrue(app.getRequestingLocationUpdates().getValue());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        waitFor(() -> Boolean.FALSE.equals(app.getRequestingLocationUpdates().getValue()));
    }

    @Test
    public void locationManagerSourceTakesLastKnownFixThenUpdates() throws Exception {
        app.changeLocationSource(2); // the "location_source" setting 2
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(42.6, 23.3));
        signIn("CA1234AB", "ivan", "1234");
        Robolectric.buildService(ForegroundServiceLM.class, startedService(ForegroundServiceLM.class)).create().startCommand(0, 1);
        assertEquals(42.6, app.getLocation().getLatitude(), 0);

        shadowOf(lm).simulateLocation(fix(42.7, 23.4));
        waitFor(() -> app.getLocation().getLatitude() == 42.7);
    }

    @Test
    public void speedOfFixesUnderASecondApartCountsTheFraction() throws Exception {
        signIn("CA1234AB", "ivan", "1234");
        Robolectric.buildService(ForegroundService.class, startedService(ForegroundService.class)).create().startCommand(0, 1);
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(fix(42.5, 23.5));
        waitFor(() -> app.getLocation() != null);
        Thread.sleep(500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(lm).simulateLocation(fix(42.501, 23.5)); // 111 m north, half a second or a little more later
        waitFor(() -> app.getLocation().getLatitude() == 42.501);
        float speed = app.getLocation().getExtras().getFloat("speed_calculated");
        assertTrue(speed + " m/s", speed > 0 && speed <= 223); // not infinite, and at most 111 m over half a second
    }

    @Test
    public void servicesStopTheirWorkWhenSignedOutOrDestroyed() throws Exception {
        app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("LoggedIn", true).putBoolean("InService", true).commit();
        ServiceController<ForegroundServiceLM> lmService = Robolectric.buildService(ForegroundServiceLM.class).create().startCommand(0, 1);
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        ServiceController<WatchdogService> watchdog = Robolectric.buildService(WatchdogService.class).create();
        watchdog.get().start();
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
        shadowOf(lm).simulateNmeaMessage(gga, 0);
        waitFor(() -> app.getLocationNMEA() != null && watchdog.get().isStarted());

        // signed out: the next start stops the service
        app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit().putBoolean("LoggedIn", false).commit();
        lmService.startCommand(0, 2);
        assertTrue(shadowOf(lmService.get()).isStoppedBySelf());

        lmService.destroy();
        service.destroy();
        watchdog.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        waitFor(() -> !watchdog.get().isStarted());
        app.setLocationNMEA(null);
        shadowOf(lm).simulateNmeaMessage(gga, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertNull(app.getLocationNMEA());
    }

    @Test
    public void unreachableServerSignalsLostConnectionAfterFailedSyncs() throws Exception {
        signIn("CA1234AB", "ivan", "1234");
        waitFor(() -> !sent("Heartbeat").isEmpty()); // a sync answered
        server.stop();
        shadowOf(app).clearBroadcastIntents();
        assertFalse(app.sendLocationAndSyncUpdate());
        assertTrue(sent("LostHeartbeat").isEmpty());
        for (int i = 1; i < Application.WSLIVENESS && sent("LostHeartbeat").isEmpty(); i++) // each failure costs 1 or 2
            assertFalse(app.sendLocationAndSyncUpdate());
        assertFalse(sent("LostHeartbeat").isEmpty());
        assertFalse(sent("MissedLocationUpdate").isEmpty()); // the map shows the position as missed
    }
}
