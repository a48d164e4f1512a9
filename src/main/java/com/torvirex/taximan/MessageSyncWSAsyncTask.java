package com.torvirex.taximan;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvirex.taximan.pojo.Message;
import com.torvirex.taximan.syncv2.MsgSyncEvent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSyncWSAsyncTask extends RetryableWSAsyncTask {

    public static class Lock extends ext.Lock {

        private static Lock sInstance;

        public static synchronized Lock getInstance() {
            if(sInstance == null) {
                sInstance = new Lock();
            }
            return sInstance;
        }

        private Lock() {}
    }

    public static final String TAG = MessageSyncWSAsyncTask.class.getSimpleName();
    
    private Thread mExecThread;
    private Thread mPostExecThread;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public MessageSyncWSAsyncTask(Context ctx, int maxRetries) {
        super(ctx, maxRetries);
    }

    public MessageSyncWSAsyncTask(Context ctx, int maxRetries, BaseSrvAsyncTask.OnPostExecCallback cb) {
        super(ctx, maxRetries, cb);
    }

    public void execute() {
        mExecThread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject msg = new JSONObject();
                Application.getInstance().getDatabase().acquireLock();
                try {
                    DB dbHelper = Application.getInstance().getDB();
                    SQLiteDatabase db = dbHelper.getReadableDatabase();

                    handleUnresolvedMessages(db);

                    Cursor cursor = db.rawQuery("SELECT value FROM setting WHERE name='message_version'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String myVersionStr = cursor.getString(0);
                        int myVersion = 0;
                        try {
                            myVersion = Integer.parseInt(myVersionStr);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }

                        try {
                            msg.put("MessageId", "MessageSync");
                            msg.put("MyVersion", myVersion);
                        } catch(JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "DB Error! Failed to select message_version from settings");
                    }
                    cursor.close();
                    db.close();
                } finally {
                    Application.getInstance().getDatabase().releaseLock();
                }
                MessageSyncWSAsyncTask.super.execute(new String[]{"/message/syncv2", msg.toString()});
            }
        });
        mExecThread.start();
    }

    static void handleUnresolvedMessages(SQLiteDatabase db) {
        SharedPreferences prefs = Application.getInstance().getSharedPreferences(Application.getInstance().getPackageName() + "_prefs", Context.MODE_PRIVATE);
        String userId = prefs.getString("id", "-1");

        if(userId.equals("-1")) {
            Log.d(TAG, "userId not found in preferences!");
        }

        Application.getInstance().getUnreadMessagesQueue().clear();
        Cursor cursor = db.rawQuery("SELECT _id,remote_id,added_by,text,sent_on FROM message WHERE status>-1 AND status<3 AND added_by!=? AND DATE(sent_on)>=DATE('now','-7 days')",  new String[] { "" + userId});
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                Intent bi = new Intent("com.torvirex.taximan.intent.NewMessage");
                bi.setPackage(Application.getInstance().getPackageName());
                Application.getInstance().sendBroadcast(bi);
            }
            if (cursor.moveToFirst()) {
                do {
                    long rowId = cursor.getLong(0);

                    Message mr = new Message();
                    mr.rowId = rowId;
                    mr.remoteId = cursor.getLong(cursor.getColumnIndex("remote_id"));
                    mr.addedBy = cursor.getLong(cursor.getColumnIndex("added_by"));
                    mr.text = cursor.getString(cursor.getColumnIndex("text"));
                    mr.sentOn = cursor.getString(cursor.getColumnIndex("sent_on"));

                    MsgSyncEvent ev = new MsgSyncEvent(mr, rowId);
                    Application.getInstance().getUnreadMessagesQueue().addFirst(ev);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
    }

    @Override
    public void onPostExecute(final Boolean result) {
        mPostExecThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MessageSyncWSAsyncTask.super.onPostExecute(result);

                if (result) {
                    Application.getInstance().getSTPExecutor().execute(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().getDatabase().acquireLock();
                            try {
                                String valueKey = "Val";
                                String completedAction = "com.torvirex.taximan.intent.MessageSyncCompleted";
                                String releaseLog = "Released messagesync lock";

                                DB dbHelper = Application.getInstance().getDB();

                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                db.beginTransaction();

                                Cursor c = db.rawQuery("SELECT value FROM setting WHERE name='message_version'", null);
                                if (c != null && c.moveToFirst()) {
                                    int myVersion = c.getInt(c.getColumnIndex("value"));
                                    c.close();
                                    JSONObject respJson = getResponseJson();
                                    try {
                                        JSONArray messageLogEntries = respJson.getJSONObject("Log").getJSONObject("Message").getJSONArray("Entries");
                                        int ln = messageLogEntries.length();
                                        int msgVersion = respJson.getJSONObject("Log").getJSONObject("Message").getInt("LastVersion");
                                        int numNew = 0;
                                        if (myVersion < msgVersion) {
                                            for (int i = 0; i < ln; i++) {
                                                JSONObject msgLogEntry = messageLogEntries.getJSONObject(i);
                                                JSONArray operations = msgLogEntry.getJSONArray("Operations");

                                                for (int j = 0; j < operations.length(); j++) {
                                                    JSONObject operation = operations.getJSONObject(j);
                                                    JSONObject messageInfo = operation.getJSONObject("Inf");
                                                    int operationCode = messageInfo.getInt("operation");

                                                    ContentValues cv = new ContentValues();

                                                    int status = -1;
                                                    if(operation.has(valueKey)) {
                                                        try {
                                                            JSONObject values = operation.getJSONObject(valueKey);
                                                            Iterator<String> keys = values.keys();
                                                            while (keys.hasNext()) {
                                                                String k = keys.next();
                                                                String v = values.getString(k);
                                                                cv.put(k, v);
                                                                if(k.equals("status")) {
                                                                    try {
                                                                        status = Integer.parseInt(v);
                                                                    } catch (NumberFormatException ex) {
                                                                        ex.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        } catch(JSONException ex) {
                                                        }
                                                    }

                                                    try {
                                                        String remoteMessageId = operation.getJSONObject("Inf").getString("message_id");
                                                        switch (operationCode) {
                                                            case 1: // on new
                                                                cv.put("remote_id", remoteMessageId);
                                                                long lastInsertId = db.insert("message", null, cv);
                                                                if (lastInsertId == -1) {
                                                                    Log.d(TAG, "Failed to insert into message" + cv);
                                                                } else {
                                                                    if (status > -1 && status < 3) {
                                                                        numNew++;
                                                                    }
                                                                }
                                                                break;
                                                            case 2: // on update
                                                                if (cv.size() > 0) {
                                                                    db.update("message", cv, "remote_id=?", new String[]{remoteMessageId});
                                                                }
                                                                break;
                                                            case 3: // on delete
                                                                int numrows = db.delete("message", "remote_id=?", new String[]{remoteMessageId});
                                                                Log.d(TAG, "" + numrows);
                                                                break;
                                                        }
                                                    } catch (SQLiteException ex) {
                                                        ex.printStackTrace();
                                                        throw ex;
                                                    }
                                                }
                                            }
                                            if (ln > 0) {
                                                db.execSQL("UPDATE setting SET \"value\"=" + msgVersion + " WHERE name='message_version'");
                                            }

                                            try {
                                                JSONObject usersJson = respJson.getJSONObject("Users");
                                                Iterator<String> userIds = usersJson.keys();
                                                while (userIds.hasNext()) {
                                                    String userId = userIds.next();
                                                    String userName = respJson.getJSONObject("Users").getJSONObject(userId).getString("name");
                                                    ContentValues cvUser = new ContentValues();
                                                    cvUser.put("_id", userId);
                                                    cvUser.put("name", userName);
                                                    try {
                                                        long insUserId = db.insertWithOnConflict("user", null, cvUser, SQLiteDatabase.CONFLICT_IGNORE);
                                                        if (insUserId == -1) {
                                                            Log.d(TAG, "Failed to insert user " + cvUser);
                                                        }
                                                    } catch (SQLiteException ex) {
                                                        continue;
                                                    }
                                                }
                                            } catch (JSONException ex) {
                                            }

                                            db.setTransactionSuccessful();

                                            handleUnresolvedMessages(db);

                                            int totalNew = Application.getInstance().getUnreadMessagesQueue().size();
                                            if(numNew > 0 && totalNew > 0) {
                                                Application.getInstance().unlockScreen();
                                                mainHandler.post(() -> {
                                                    NotificationCompat.Builder nb = new NotificationCompat.Builder(Application.getInstance(), "net.oktaxi.m.notification");
                                                    nb.setSmallIcon(R.mipmap.ic_launcher);
                                                    Intent intent = new Intent(Application.getInstance(), DashboardActivity.class);
                                                    PendingIntent pendingIntent = PendingIntent.getActivity(Application.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                                    ApplicationInfo ai = Application.getInstance().getApplicationInfo();
                                                    int stringId = ai.labelRes;
                                                    String onAppLabel = "";
                                                    try {
                                                        onAppLabel = stringId == 0 ? ai.nonLocalizedLabel.toString() : (Application.getInstance().getString(stringId) + ": ");
                                                    } catch (Throwable ignored) {
                                                    }
                                                    String ticker;
                                                    if (totalNew == 1) {
                                                        ticker = "Имате " + totalNew + " ново съобщение";
                                                    } else {
                                                        ticker = "Имате " + totalNew + " нови съобщения";
                                                    }
                                                    nb.setContentTitle(ticker);
                                                    nb.setTicker(onAppLabel + ticker);
                                                    nb.setContentIntent(pendingIntent);
                                                    nb.setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true);
                                                    nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                    nb.setSound(alarmSound);
                                                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Application.getInstance());
                                                    long[] pattern = new long[0];
                                                    nb.setVibrate(pattern);
                                                    notificationManager.notify(2, nb.build());
                                                });
                                            }
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        Log.d(TAG, releaseLog);
                                        db.endTransaction();
                                        db.close();
                                        Intent i = new Intent(completedAction);
                                        i.setPackage(Application.getInstance().getPackageName());    
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);    
                                    }
                                } else {
                                    c.close();
                                    db.endTransaction();
                                    db.close();
                                }
                            } finally {
                                Application.getInstance().getDatabase().releaseLock();
                            }
                        }
                    });
                }
            }
        });
        
        mPostExecThread.start();
    }
}
