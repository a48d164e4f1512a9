/*
 * Feeds data maps to the app's FirebaseMessagingService in the form FCM delivers them. The Before
 * method builds the service, signs in and starts ForegroundService. push turns alternating keys
 * and values into a RemoteMessage. startedDashboardFromBackground drains the started activities
 * looking for a dashboard launched with FLAG_ACTIVITY_NEW_TASK, and newMessagesNotice reads the
 * title of notification 2. The tests cover order distribution and cancellation, message and plot
 * sync pushes, and the heartbeat alarm that reports a lost FCM link.
 */
package com.torvirex.taximan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Data pushes handed to the app's FirebaseMessagingService, and the FCM heartbeat alarm.
 */
public class PushMessagesTest extends AppTestCase {
    private FirebaseMessagingService fcm;

    @Before
    public void signedIn() throws Exception {
        // The service is built before sign-in, so every test pushes to the same instance.
        fcm = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        signIn("CA1234AB", "ivan", "1234");
        startedService(ForegroundService.class); // the session is followed from here on
        // Waiting for the sign-in syncs lets each test start from a settled state.
        waitForSyncsDone();
    }

    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // The arguments are read as key, value pairs, stepping by two; an odd count makes the last
        // read go past the array.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        fcm.onMessageReceived(new RemoteMessage(data, "dispatch"));
    }

    private boolean startedDashboardFromBackground() {
        // Each call consumes the started intents it reads, so a later call sees only activities
        // started after it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (DashboardActivity.class.getName().equals(i.getComponent().getClassName())
                    && (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
                return true;
        return false;
    }

    private String newMessagesNotice() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        // Null means notification 2 has not been posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void distributedOrderPopsUpDashboardAndCancelWithdrawsIt() throws Exception {
        server.assignOrder(4073, "ivan");
        push("MessageId", "DistributeOrder", "Order", server.getOrder(4073).toString(),
                "DriverSession", server.getSession("ivan").toString());
        waitFor(this::startedDashboardFromBackground);
        // After the DistributeOrder push, the local copy of the order has status 12.
        assertEquals(12, (int) order(4073).getInteger("status"));

        // the server's side of a cancellation, then dispatch's push of it
        postAs("ivan", "1234", "CA1234AB", "/order/4073/statusv2",
                "{\"Models\":[{\"Model\":\"Order\",\"remote_id\":4073,\"status\":7}]}");
        push("MessageId", "CancelOrder", "Order", server.getOrder(4073).toString(),
                "DriverSession", server.getSession("ivan").toString());
        waitFor(() -> Integer.valueOf(7).equals(order(4073).getInteger("status")) && app.showMessagesEnabled());
        assertEquals(0L, (long) app.getSession().getLong("order_id"));
    }

    @Test
    public void messageSyncAndPlotUpdatePushesFetchAnew() throws Exception {
        // One message was synced at sign-in, so the notice counts from one.
        waitFor(() -> "Имате 1 ново съобщение".equals(newMessagesNotice())); // synced at sign-in
        server.sendMessage("ivan", "Клиентът чака на входа");
        // Only the MessageSync push triggers the fetch that raises the count to two.
        push("MessageId", "MessageSync");
        waitFor(() -> "Имате 2 нови съобщения".equals(newMessagesNotice()));

        waitFor(() -> app.getPlotData() != null); // the board fetched at sign-in
        server.assignOrder(4071, "ivan");
        // A DataUpdate push for the "plot" dataset fetches the board again. The wait ends once
        // 4071 appears in it as this driver's order.
        push("MessageId", "DataUpdate", "Dataset", "plot");
        waitFor(() -> {
            for (com.torvirex.taximan.pojo.Order o : app.getPlotData())
                if (o.remoteId == 4071 && o.isMine)
                    return true;
            return false;
        });
    }

    @Test
    public void heartbeatAlarmSignalsLossUntilFirstPush() throws Exception {
        // A Heartbeat broadcast shows a sync was answered, so the alarm below tests only the FCM
        // side.
        waitFor(() -> !sent("Heartbeat").isEmpty()); // a sync answered: the WS side is alive
        app.setFCMHbAlarm();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Clearing the broadcasts means only those sent after this point count.
        shadowOf(app).clearBroadcastIntents();
        // Firing the alarm before any push has arrived produces LostHeartbeat.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> !sent("LostHeartbeat").isEmpty());

        // a push is the FCM heartbeat; after it missed alarms count no more
        push("MessageId", "DataUpdate", "Dataset", "regions");
        // Network connection is counted as up again after the push.
        waitFor(app::hasNetworkConnection);
        shadowOf(app).clearBroadcastIntents();
        for (int i = 0; i < Application.FCMLIVENESS; i++)
            alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // it repeats
        // Idling the main looper runs whatever the alarms posted before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("LostHeartbeat").isEmpty());
        assertTrue(app.hasNetworkConnection());
    }
}
