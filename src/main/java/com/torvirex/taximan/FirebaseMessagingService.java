/*
 * Handles Firebase Cloud Messaging pushes, acting only when the app's notification method is GFB
 * and a user is logged in. Data messages are handed to the application's STP executor and
 * dispatched on their MessageId: order distribution and cancellation parse JSON from the payload
 * and save Order and Session models inside a database transaction, while other ids start a message
 * sync, a resync or a debug exception. Notification payloads are only logged.
 */
package com.torvirex.taximan;

import android.util.Log;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.modelrepr.json.Reader;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//noinspection FeatureEnvy,OverlyLongMethod
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    /**
     * A refreshed registration token is ignored here.
     */
    @Override
    public void onNewToken(String token) {
    }

    @Override
    public synchronized void onMessageReceived(final RemoteMessage remoteMessage) {
        // Messages arriving under any other notification method are dropped, as are all messages
        // while logged out.
        if(Application.getInstance().getNotificationMethod() != Application.NotificationMethod.GFB) {
            Log.d(TAG, "We ain't supposed to be here!!!???");
            return;
        }

        if(!Application.getInstance().isLoggedIn()) {
            Log.d(TAG, "Code below this line accesses the database, which requires that the user is logged in");
            return;
        }

        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
        // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
        // is in the foreground. When the app is in the background an automatically generated notification is displayed.
        // When the user taps on the notification they are returned to the app. Messages containing both notification
        // and data payloads are treated as notification messages. The Firebase console always sends notification
        // messages.

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Processing runs on the executor, so the synchronized lock on this method covers only
            // the checks and the hand-off, not the database work; a message with an empty data map
            // is never processed.
            Application.getInstance().getSTPExecutor().execute(new java.lang.Runnable() {
                @Override
                public void run() {
                    final Map<String, String> msgPayload;
                    final String msgId;

                    try {
                        Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                        msgPayload = remoteMessage.getData();
                        msgId = msgPayload.get("MessageId");

                        // The heartbeat is recorded for every data message, including those with
                        // no MessageId or an unknown one.
                        Application.getInstance().fcmHB();

                        if (msgId == null)
                            return;

                        if (msgId.equals("DistributeOrder")) {
                            Database db = Application.getInstance().getDatabase();
                            JSONObject orderJSON;
                            JSONObject sessionJSON;

                            try {
                                // Concatenating with "" turns a missing key into the text null,
                                // which JSONObject rejects with JSONException, so a payload
                                // lacking Order or DriverSession ends the task before any
                                // transaction begins.
                                orderJSON = new JSONObject("" + msgPayload.get("Order"));
                                sessionJSON = new JSONObject("" + msgPayload.get("DriverSession"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            Reader r = new Reader(db);
                            // The order is saved before the session is read, so a null session
                            // returns after order.save but without db.commit; finalizeTransaction
                            // in the finally block runs on every exit path, early returns
                            // included.
                            db.beginTransaction();
                            try {
                                Order order = (Order) r.readModel(orderJSON);
                                if (order == null)
                                    return;

                                order.save();
                                Log.d("com.torvirex.taximan.Dbg1", "received and committed a new order:" + order);

                                Session session = (Session) r.readModel(sessionJSON);
                                if (session == null)
                                    return;

                                session.save();

                                db.commit();
                            } finally {
                                db.finalizeTransaction();
                            }

                        } else if (msgId.equals("CancelOrder")) {
                            Application.getInstance().getDatabase();
                            Database db = Application.getInstance().getDatabase();
                            JSONObject orderJSON;
                            JSONObject nextOrderJSON = null;
                            JSONObject sessionJSON;

                            try {
                                orderJSON = new JSONObject("" + msgPayload.get("Order"));
                                sessionJSON = new JSONObject("" + msgPayload.get("DriverSession"));
                                try {
                                    // NextOrder is optional: any failure to parse it, such as the
                                    // key being absent, is swallowed and leaves nextOrderJSON
                                    // null, so only Order and Session are saved.
                                    nextOrderJSON = new JSONObject("" + msgPayload.get("NextOrder"));
                                } catch (Throwable ex) {
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            // A Database.Exception from reading or saving is printed by the catch
                            // below, while other exceptions reach the outer catch.
                            try {
                                db.beginTransaction();
                                try {
                                    Reader r = new Reader(db);
                                    Order order = (Order) r.readModel(orderJSON);
                                    Session session = (Session) r.readModel(sessionJSON);

                                    order.save();

                                    if (nextOrderJSON != null) {
                                        Order nextOrder = (Order) r.readModel(nextOrderJSON);
                                        if (nextOrder != null)
                                            nextOrder.save();
                                    }

                                    session.save();

                                    db.commit();
                                } finally {
                                    db.finalizeTransaction();
                                }
                            } catch (Database.Exception e) {
                                e.printStackTrace();
                            }

                        } else if (msgId.equals("MessageSync")) {
                            new MessageSyncWSAsyncTask(FirebaseMessagingService.this, 10).execute();
                        } else if (msgId.equals("DataUpdate")) {
                            // A resync is triggered only for Dataset plot; a missing Dataset key
                            // throws NullPointerException, which the outer catch prints.
                            if (msgPayload.get("Dataset").equals("plot"))
                                Application.getInstance().resync();
                        } else if (msgId.equals("DebugThrowRuntimeException")) {
                            //noinspection ThrowCaughtLocally
                            throw new RuntimeException("Debug runtime Exception thrown from FCM");
                        }

                    }

                    catch (Exception e) {
                        // This catch also takes the debug RuntimeException, so it is printed here
                        // and never escapes the executor task.
                        e.printStackTrace();
                    }
                }
            });
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
