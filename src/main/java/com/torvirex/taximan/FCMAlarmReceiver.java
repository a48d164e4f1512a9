package com.torvirex.taximan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the FCM heartbeat alarm set by Application.setFCMHbAlarm. Each firing counts one
 * missed FCM heartbeat.
 */
public class FCMAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Application.getInstance().fcmMissedHB();
    }
}
