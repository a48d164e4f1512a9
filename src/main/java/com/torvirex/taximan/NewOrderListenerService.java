package com.torvirex.taximan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the notification method is ZMQ_PUBSUB. Started with ACTION_DESTROY_SERVICE when
 * the method changes back to GFB, it stops itself.
 */
public class NewOrderListenerService extends Service {

    public static final String ACTION_DESTROY_SERVICE = "com.torvirex.taximan.action.DESTROY_SERVICE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_DESTROY_SERVICE.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
