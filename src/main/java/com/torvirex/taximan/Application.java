/*
 * Process-wide singleton that holds the driver app's shared state and runs its periodic server
 * sync. On start it restores settings from shared preferences, fetches the messaging token and, if
 * a login was persisted, attaches session observers so that login, logout and new-order changes
 * start or stop location updates, the heartbeat alarm and order dispatch. A scheduled executor
 * with two core threads runs the location-and-sync POST, backoff retries, plot fetches and small
 * preference writes. Server replies are parsed into JSON messages and handed to MessageHandler.
 * Liveness counters are refilled by heartbeats and lowered by misses, and broadcast a
 * lost-heartbeat intent once they reach zero. A sync queue lets callers attach JSON requests to
 * the next multi-message POST, and a sweeper thread expires them.
 */
package com.torvirex.taximan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.torvirex.lib.sync.UnreadMessagesQueue;
import com.torvirex.taximan.controller.MessageHandler;
import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.lib.arch.lifecycle.MemoLiveData;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.pojo.Address;
import com.torvirex.taximan.pojo.VehicleLocation;
import com.torvirex.util.StringUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sisc.interpreter.AppContext;

/**
 * All the activity-lifecycle callbacks below have empty bodies. Other code reaches this object
 * through the static sInstance, which onCreate sets.
 */
public class Application extends MultiDexApplication implements android.app.Application.ActivityLifecycleCallbacks {
  public static final String TAG = Application.class.getSimpleName();
  /**
   * Number of sync misses tolerated. wsHB sets mWSLiveness to 8, each wsMissedHB subtracts one,
   * and the eighth miss after a heartbeat brings it to 0 and broadcasts the loss. A sync attempt
   * that throws calls wsMissedHB twice, so four such failures in a row use up the count.
   */
  public static final int WSLIVENESS = 8;
  /**
   * Starting value for mFCMLiveness. fcmMissedHB lowers it only until the first fcmHB, so after
   * one FCM heartbeat this counter stays at 20.
   */
  public static final int FCMLIVENESS = 20;

  /**
   * Shared by the repeating sync, resync, backoff retries, notification posting, NMEA counting and
   * preference writes. A blocking HTTP call holds one of the two core threads for its whole
   * duration.
   */
  private ScheduledThreadPoolExecutor mSTPExecutor = new ScheduledThreadPoolExecutor(2);

  /**
   * Compared by changeNotificationMethod to decide whether the listener service must be started or
   * stopped.
   */
  private NotificationMethod mNotificationMethod = NotificationMethod.GFB;

  /**
   * Prevents a second registration of the repeating alarm until removeFCMHbAlarm clears it. Both
   * methods are synchronized on this.
   */
  private boolean mFCMAlarmSet = false;
  private PendingIntent mAlarmIntent;
  /**
   * volatile so the executor threads see each other's writes. The decrements are plain
   * read-modify-write operations.
   */
  private volatile int mWSLiveness = 0, mFCMLiveness = 0;
  /**
   * Changed only by tasks queued on mSTPExecutor. getNMEARate reads it directly.
   */
  private volatile Integer mNMEACounter = 0; // NMEA messages per second

  /**
   * Snapshot of the fix, bearing and speed used to build one sync request. It is passed with each
   * reply message to MessageHandler, so handlers see the values that were actually sent.
   */
  public static class SyncRqData {
    public Location loc;
    public Float bearing, spd;
    public SyncRqData(final Location loc, final Float bearing, final Float spd) {
      this.loc = loc;
      this.bearing = bearing;
      this.spd = spd;
    }
  }
  private boolean mHeardFromFCM = false; // if heard from FCM at least once
  /**
   * 5*60*1000 = 300000 ms. The first alarm fires one full period after setFCMHbAlarm, not at once.
   */
  final static public long FCMALARMPERIOD = 5*60*1000; // 5 minutes
  /**
   * Used by createNotificationChannel. Order offers use a separate channel id built inside
   * dispatchNewOrderIntent.
   */
  final static public String NOTIFICATION_CHANNEL_ID = "net.oktaxi.m.notification";
  /**
   * Handle to the 15-second repeating sync. null means it is not running. It is read and written
   * only under mLocUpdSchFutureGuard, so start and stop on different threads see the same value.
   */
  private ScheduledFuture<?> mLocUpdSchFuture;

  private Object mLocUpdSchFutureGuard = new Object();

  /**
   * enableShowMessages sets this under mShowMessagesEnabledMonitor and wakes waiters.
   * disableShowMessages writes it without the lock and wakes no one.
   */
  private boolean mShowMessagesEnabled = true;
  private Object mShowMessagesEnabledMonitor = new Object();

  /**
   * setLocation posts true when a mock fix or the mock setting is seen. Nothing in this class
   * posts false.
   */
  private MutableLiveData<Boolean> mMockLocationEnabledLiveData = new MutableLiveData<>();

  /**
   * mCurrentLoc is the last non-null fix given to setLocation and is what each sync sends.
   * mCurrentLocNMEA is kept separately and is not read by the sync.
   */
  private Location mCurrentLoc, mCurrentLocNMEA;
  /**
   * startLocationUpdates posts true. Nothing in this class posts false. onCreate replaces this
   * instance with a new one.
   */
  private MutableLiveData<Boolean> mRequestingLocationUpdates = new MutableLiveData<>();
  private LocalBroadcastManager mLBM;
  private UnreadMessagesQueue mUnreadMessagesQueue = new UnreadMessagesQueue();

  private boolean mIsInForeground = false;

  public void isInForeground(boolean v) {
    mIsInForeground = v;
  }
  public boolean isInForeground() {
    return mIsInForeground;
  }
  /**
   * Routes a new-order offer by setting. With extended dashboard features off, it always opens
   * OrderInitialActivity in a fresh task, copying the id, addresses and coordinates. With them on,
   * it acts only in the background, either launching the dashboard or posting an ongoing
   * high-priority notification. With extended features on and the app in the foreground, this
   * method does nothing.
   */
  public void dispatchNewOrderIntent(Intent newOrderIntent) {
    Long orderId;
    // Long.valueOf throws NumberFormatException when the extra is missing or not numeric. The
    // session observer always passes the remote id as a decimal string.
    orderId = Long.valueOf(newOrderIntent.getStringExtra("orderId"));

    if (!mSettingsRegistry.getExtendedDashboardFeatures()) {
      Intent oiIntent = new Intent(getInstance(), OrderInitialActivity.class);
      // NEW_TASK is needed because this is started from the Application context. CLEAR_TASK with
      // it removes whatever was in the task, so the offer screen is shown alone.
      oiIntent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
          Intent.FLAG_ACTIVITY_CLEAR_TASK
      );
      oiIntent.putExtra("orderId", orderId.toString());
      oiIntent.putExtra("fromAddress", newOrderIntent.getStringExtra("fromAddress"));
      oiIntent.putExtra("toAddress", newOrderIntent.getStringExtra("toAddress"));
      oiIntent.putExtra("fromLat", newOrderIntent.getStringExtra("fromLat"));
      oiIntent.putExtra("fromLon", newOrderIntent.getStringExtra("fromLon"));
      oiIntent.putExtra("toLat", newOrderIntent.getStringExtra("toLat"));
      oiIntent.putExtra("toLon", newOrderIntent.getStringExtra("toLon"));
      startActivity(oiIntent);
    } else if (isInBackground()) {
      if (mSettingsRegistry.getPopupNewOrderFromBackground()) {
        Intent newOrderIntentActivity = new Intent(getInstance(), DashboardActivity.class);
        newOrderIntentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newOrderIntentActivity);
      } else {
        Intent notificationIntent = new Intent(this, DashboardActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with no update flag, so every order notification reuses the same
        // PendingIntent to the dashboard.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0 | PendingIntent.FLAG_IMMUTABLE);

        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Creating a channel whose id already exists does not change the importance or other
        // behavior the system has stored. The vibration, DND bypass and importance set below
        // therefore apply only the first time.
        String CHANNEL_ID = "com.torvirex.taximan.notification.channel.order_notification";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
          channel.setDescription(description);
          channel.enableVibration(true);
          channel.setBypassDnd(true);
          // Raises the importance passed to the constructor to HIGH before the channel is
          // registered.
          channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
          NotificationManager notificationManager = getSystemService(NotificationManager.class);
          notificationManager.createNotificationChannel(channel);
        }

        // For order 42 the title and text are the new-order title, a space and 42. The ticker has
        // no space, and the vibration pattern is empty. setOngoing keeps the user from swiping it
        // away.
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setContentTitle(getText(R.string.title_activity_new_order).toString() + " " + orderId)
          .setContentText(getText(R.string.title_activity_new_order).toString() + " " + orderId)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentIntent(pendingIntent)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setTicker(getText(R.string.title_activity_new_order).toString() + orderId)
          .setVibrate(new long[]{ })
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setOngoing(true).build();

        // Posted from an executor thread under the fixed id 100, so a later offer replaces the
        // earlier notification instead of stacking.
        mSTPExecutor.execute(new Runnable() {
          @Override
          public void run() {
            NotificationManagerCompat.from(Application.getInstance()).notify(100, notification);
          }
        });

      }
    }

  } // dispatchNewOrderIntent

  /**
   * Tasks submitted through this share the two core threads with the sync work.
   */
  public Executor getExecutor() {
    return this.mSTPExecutor;
  }
  private static Application sInstance;

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
  }

  /**
   * null before onCreate reaches sInstance = this, and again after onTerminate.
   */
  public static Application getInstance() {
    return sInstance;
  }

  private Context mActiveContext;
  /**
   * Passing the Application marks the app as in the background and registers mNewOrderReceiver on
   * the local broadcast manager. Passing any other context unregisters it. onCreate calls this
   * with the Application, so the receiver is registered from startup.
   */
  public void setActiveContext(Context ctx) {
    mActiveContext = ctx;

    if (ctx == this) {
      onStart();
    } else {
      onStop();
    }
  }
  public MutableLiveData<Boolean> getRequestingLocationUpdates() {
    return this.mRequestingLocationUpdates;
  }
  public Context getActiveContext() {
    return mActiveContext;
  }

  public boolean isInBackground() {
    return mActiveContext == this;
  }
  /**
   * Refills the sync liveness and sends a heartbeat broadcast limited to this package by
   * setPackage.
   */
  public void wsHB() {
    mWSLiveness = WSLIVENESS;
    Intent i = new Intent("com.torvirex.taximan.intent.Heartbeat");
    i.setPackage(getPackageName());
    sendBroadcast(i);
  }

  public UnreadMessagesQueue getUnreadMessagesQueue() {
    return mUnreadMessagesQueue;
  }
  /**
   * The counter keeps falling below zero, so once it reaches 0 every further miss sends both
   * broadcasts again. After wsHB sets 8, the eighth miss (0) broadcasts, and so does the ninth
   * (-1).
   */
  public void wsMissedHB() {
    --mWSLiveness;

    if (mWSLiveness <= 0) {
      Intent lostIntent = new Intent("com.torvirex.taximan.intent.LostHeartbeat");
      lostIntent.setPackage(getPackageName());
      sendBroadcast(lostIntent);

      Intent missedIntent = new Intent("com.torvirex.taximan.intent.MissedLocationUpdate");
      missedIntent.setPackage(getPackageName());
      sendBroadcast(missedIntent);
    }

  }
  /**
   * Sets mHeardFromFCM for good, which stops fcmMissedHB from lowering the FCM counter from then
   * on.
   */
  public void fcmHB() {
    mFCMLiveness = FCMLIVENESS;
    mHeardFromFCM = true;

    Intent i = new Intent("com.torvirex.taximan.intent.Heartbeat");
    i.setPackage(getPackageName());
    sendBroadcast(i);
  }

  /**
   * Counts down only while no FCM heartbeat has ever arrived. onCreate's call moves the counter
   * from 0 to -1 and broadcasts a lost heartbeat at once.
   */
  public void fcmMissedHB() {
    if (!mHeardFromFCM) {
      --mFCMLiveness;

      if (mFCMLiveness <= 0) {
        Intent i = new Intent("com.torvirex.taximan.intent.LostHeartbeat");
        i.setPackage(getPackageName());
        sendBroadcast(i);
      }
    }
  }

  private BroadcastReceiver mNewOrderReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  };

  /**
   * Called only from setActiveContext. It is not an override of a platform lifecycle method.
   */
  public void onStart() {
    mLBM.registerReceiver(mNewOrderReceiver,
      new IntentFilter("com.torvirex.taximan.NewOrder"));
  }

  public void onStop() {
    mLBM.unregisterReceiver(mNewOrderReceiver);
  }

  /**
   * 2 selects ForegroundServiceLM, and any other value, including the default 1, selects
   * ForegroundService. stopLocationUpdates stops whichever class is set when it runs.
   */
  public void changeLocationSource(int locationSource) {
    if (locationSource == 2) {
      mLocationServiceClass = ForegroundServiceLM.class;
    } else {
      mLocationServiceClass = ForegroundService.class;
    }
  }

  private PowerManager.WakeLock mWakeLock;
  private Class<?> mLocationServiceClass;
  private SettingsRegistry mSettingsRegistry;

  /**
   * Filled in asynchronously by the token task in onCreate. Syncs sent before the task succeeds
   * carry this initial value as FbInstanceId.
   */
  private String mInstIdToken = "";
  public String getInstIdToken() { return mInstIdToken;  }

  /**
   * The order matters. The settings registry and mLBM must exist before setActiveContext registers
   * the receiver, and sInstance is assigned only after that point, so getInstance() returns null
   * before it. Afterwards the method migrates old preferences, loads the ids and flags, picks the
   * location service and, if logged in, attaches database listeners on a separate thread. It ends
   * by starting one sync with exponential backoff.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    FirebaseApp.initializeApp(this);
    // The token arrives later on the task callback. A failure is only logged, and the token stays
    // at its initial value.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
      @Override
      public void onComplete(@NonNull Task<String> task) {
        if (!task.isSuccessful()) {
          Log.w(TAG, "Fetching FCM registration token failed", task.getException());
          return;
        }
        mInstIdToken = task.getResult();
      }
    });

    mSettingsRegistry = SettingsRegistry.Companion.on(this);
    mRequestingLocationUpdates = new MutableLiveData<>();

    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    String pkgName = getPackageName();
    // Not reference-counted, so one release undoes any number of acquires. Repeated
    // startLocationUpdates calls therefore need only one stopLocationUpdates.
    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, pkgName + "/wakelock");
    mWakeLock.setReferenceCounted(false);

    mLBM = LocalBroadcastManager.getInstance(this);
    // Registers mNewOrderReceiver through onStart and marks the app as in the background until an
    // activity becomes active.
    setActiveContext(this);
    try {
      Log.d(TAG, "Has minutes: " + MinutesToArriveConfig.getInstance().hasMinutesToArrive());
    } catch (Throwable t) {
      t.printStackTrace();
    }
    sInstance = this;

    // Both counters start at 0, so these two calls take them to -1 and send the lost-heartbeat and
    // missed-location broadcasts at startup. hasNetworkConnection stays false until heartbeats
    // arrive.
    this.wsMissedHB();
    this.fcmMissedHB();
    // Persists false first. The block below turns display back on only if the stored
    // ShowMessagesEnabled preference is true.
    disableShowMessages();
    createNotificationChannel();

    // Move settings from the old prefs file, if it still exists
    final SharedPreferences oldPrefs = getSharedPreferences("taximan_prefs", MODE_PRIVATE);
    final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
    File oldPrefsFile = new File("/data/data/" + getPackageName() + "/shared_prefs/taximan_prefs.xml");
    if (oldPrefsFile.exists()) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      Map<String, ?> map = oldPrefs.getAll();
      Set<String> ks = map.keySet();
      Iterator<String> it = ks.iterator();

      while (it.hasNext()) {
        String key = it.next();
        Object v;

        v = map.get(key);

        if (v instanceof String) {
          prefsEditor.putString(key, oldPrefs.getString(key, ""));
        } else if (v instanceof Boolean) {
          prefsEditor.putBoolean(key, oldPrefs.getBoolean(key, false));
        } else if (v instanceof Float) {
          prefsEditor.putFloat(key, oldPrefs.getFloat(key, 0.0f));
        } else if (v instanceof Integer) {
          prefsEditor.putInt(key, oldPrefs.getInt(key, 0));
        } else if (v instanceof Long) {
          prefsEditor.putLong(key, oldPrefs.getLong(key, 0));
        }
      }

      prefsEditor.commit();
      oldPrefsFile.delete();
    }

    // load vehicle ID
    try {
      // Stored as a string. A missing key gives "0", and a non-numeric value is caught and also
      // gives 0.
      mSettingsRegistry.setVehicleId(Long.valueOf(prefs.getString("vehicleId", "0")));
    } catch (NumberFormatException e) {
      mSettingsRegistry.setVehicleId(0L);
    }

    // Load car number
    getInstance().getSettings().setCarNumber(prefs.getString("carNumber", ""));

    // Load user ID
    try {
      mSettingsRegistry.setUserId(Long.valueOf(prefs.getString("id", "0")));
    } catch (NumberFormatException e) {
      mSettingsRegistry.setUserId(0L);
    }

    // Load app title
    String appTitle;
    // A missing or empty AppTitle falls back to the app_name string resource.
    if (prefs.contains("AppTitle") && ((appTitle = prefs.getString("AppTitle", "")).length() > 0)) {
      mSettingsRegistry.setAppTitle(appTitle);
    } else {
      mSettingsRegistry.setAppTitle(getResources().getString(R.string.app_name));
    }

    // Load ShowMessagesEnabled
    final boolean showMessagesEnabled = prefs.getBoolean("ShowMessagesEnabled", false);

    if (showMessagesEnabled) {
      enableShowMessages();
    }

    // Integer.valueOf throws on a non-numeric stored value. The default "1" selects
    // ForegroundService.
    int locationSource = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getInstance()).getString("location_source", "1"));

    // A missing preference counts as "extended", so extended dashboard features are on by default.
    mSettingsRegistry.setExtendedDashboardFeatures(
      PreferenceManager.getDefaultSharedPreferences(getInstance()).getString("extended_dashboard", "extended").equals("extended")
    );

    SettingsRegistry.MapImplementation mapImplementation = null;
    String mapImpl = PreferenceManager.getDefaultSharedPreferences(getInstance()).getString("map_implementation", "");

    // Prefixing "" turns a null into "null" so equals cannot throw. A value other than googlemaps
    // or osm leaves the registry's map setting untouched.
    if ((""+mapImpl).equals("googlemaps")) {
      mapImplementation = SettingsRegistry.MapImplementation.GOOGLEMAPS;
    } else if (("" + mapImpl).equals("osm")){
      mapImplementation = SettingsRegistry.MapImplementation.OSM;
    }

    if (mapImplementation != null) {
      mSettingsRegistry.setMapImplementation(mapImplementation);
    }

    changeLocationSource(locationSource);
    FirebaseApp.initializeApp(this);
    FirebaseMessaging.getInstance().subscribeToTopic("H");

    if ("oknewlive_transitional".equals("live")) {
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
          throwable.printStackTrace();

          StackTraceElement[] exceptionTracesOrig = throwable.getStackTrace();
          StackTraceElement[] threadTracesOrig = throwable.getStackTrace();

          StackTraceElement[] exceptionTraces = new StackTraceElement[exceptionTracesOrig.length+1];
          StackTraceElement[] threadTraces = new StackTraceElement[threadTracesOrig.length+1];

          String name = throwable.getClass().getName();
          String message = throwable.getMessage();
          StackTraceElement excEl = new StackTraceElement(name, "", message, -1);
          exceptionTraces[exceptionTraces.length - 1] = excEl;
          threadTraces[exceptionTraces.length - 1] = excEl;

          System.arraycopy(exceptionTracesOrig, 0, exceptionTraces, 0, exceptionTracesOrig.length);
          System.arraycopy(threadTracesOrig, 0, threadTraces, 0, threadTracesOrig.length);

          JSONObject report = new JSONObject();
          JSONArray exceptionStackJson = new JSONArray();
          JSONArray threadStackJson = new JSONArray();
          try {
            report.put("MessageId", "ErrorReport");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateobj = new Date();
            report.put("RemoteTS", df.format(dateobj));
            report.put("ExceptionStackTrace", exceptionStackJson);
            report.put("ThreadStackTrace", threadStackJson);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          for (StackTraceElement st : exceptionTraces) {
            JSONObject stJson = new JSONObject();
            try {
              stJson.put("ClassName", st.getClassName());
              stJson.put("FileName", st.getFileName());
              stJson.put("LineNumber", st.getLineNumber());
              stJson.put("MethodName", st.getMethodName());
              stJson.put("IsNativeMethod", st.isNativeMethod() ? 1 : 0);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            exceptionStackJson.put(stJson);
          }

          for (StackTraceElement st : threadTraces) {

            JSONObject stJson = new JSONObject();
            try {
              stJson.put("ClassName", st.getClassName());
              stJson.put("FileName", st.getFileName());
              stJson.put("LineNumber", st.getLineNumber());
              stJson.put("MethodName", st.getMethodName());
              stJson.put("IsNativeMethod", st.isNativeMethod() ? 1 : 0);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            threadStackJson.put(stJson);
          }

          FileWriter fw = null;
          BufferedWriter bw = null;

          try {
            fw = new FileWriter("/data/data/" + getPackageName() + "/files/error_report.json");
            bw = new BufferedWriter(fw);
            bw.write(report.toString());
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            try {
              if (bw != null) {
                bw.close();
              }
              if (fw != null) {
                fw.close();
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          System.exit(2);
        }
      });
    }

    // Listener setup runs on its own thread and only when a previous login was persisted. It calls
    // getDatabase, which throws IllegalStateException if the stored user id is 0.
    if (prefs.contains("LoggedIn") && prefs.getBoolean("LoggedIn", false)) {
      mDbThread = new Thread(new Runnable() {
        @Override
        public void run() {
          setupDatabaseListeners();
        }
      });
      mDbThread.start();
    }
    setDayNightMode();
    // Seeds the set so resync can copy getValue() without getting null.
    mLDNewPlotOrders.setValue(new HashSet<>());

    // Runs one sync right away and retries it with growing delays until a sync succeeds or the
    // backoff returns STOP.
    this.locationUpdateAndSyncWithBackoff(new ExponentialBackOff());
  }

  public SettingsRegistry getSettings() {
    return mSettingsRegistry;
  }

  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.channel_name);
      String description = getString(R.string.channel_description);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /* Set Day/Night mode */
  public void setDayNightMode() {
    String dayNightMode = PreferenceManager.getDefaultSharedPreferences(this).getString("daynight_mode", "auto");
    setDayNightMode(dayNightMode);
  }

  /* Set Day/Night mode */
  public void setDayNightMode(String dayNightMode) {
    AppCompatDelegate.setDefaultNightMode(dayNightStringToMode(dayNightMode));
  }

  /**
   * "auto" and any unknown string both map to MODE_NIGHT_AUTO. A null argument throws
   * NullPointerException in the switch.
   */
  public int dayNightStringToMode(String s) {
    switch (s) {
      case "day":
        return AppCompatDelegate.MODE_NIGHT_NO;

      case "night":
        return AppCompatDelegate.MODE_NIGHT_YES;

      case "auto":
        return AppCompatDelegate.MODE_NIGHT_AUTO;

      default:
        return AppCompatDelegate.MODE_NIGHT_AUTO;
    }
  }

  /**
   * True only when the order's driver and vehicle both equal the session's user_id and vehicle_id.
   * A missing attribute, a null session or any exception during lookup ends in false.
   */
  public boolean isMine(Order o) {
    Session sess;

    sess = getSession();

    try {

      if ((o.has("driver")) && (sess.has("user_id"))
        && (o.has("vehicle")) && (sess.has("vehicle_id"))
        && o.getLong("driver").equals(sess.getLong("user_id"))
        && o.getLong("vehicle").equals(sess.getLong("vehicle_id"))
      )
        return true;
    } catch (Exception e) {

    }

    return false;
  }

  public ScheduledThreadPoolExecutor getSTPExecutor() {
    return mSTPExecutor;
  }
  /**
   * Kept in a field so the login observer can remove this exact instance on logout and add it back
   * on the next login.
   */
  private Observer mOrderCycleObserver;
  @Deprecated
  public void setupDatabaseListeners() {
    getDatabase();
    final Session sess = getSession();

    if (sess != null) {

      sess.getCommittedObservable().addObserver(mOrderCycleObserver = new Observer() {
        @Override
        public void update(Observable o, Object obj) {
          Model[] ss = (Model[]) obj;
          Session sCommitted = (Session) ss[0];
          Session sBefore = (Session) ss[1];
          Long orderId;
          Long orderIdBefore;
          String queue;
          String queueBefore;

          // While a mock fix or the mock setting is seen, order transitions are ignored entirely,
          // including re-enabling message display.
          if (isMockLocationEnabled()) {


            return;


          } // if mock location


          queue = sCommitted.getString("queue");
          queueBefore = sBefore.getString("queue");

          try {

            orderId = sCommitted.getLong("order_id");
            orderIdBefore = sBefore.getLong("order_id");

            // An order cleared from the session, for example order_id going from 57 to 0, turns
            // message display back on.
            if ((orderId == 0L) && (orderIdBefore > 0L)) {

              Log.d("com.torvirex.taximan.Dbg1", "orderId == 0 && orderIdBefore > 0");

              getInstance().enableShowMessages();
            }

            // A new current order that is still an offer (status 12) goes to dispatchNewOrderIntent.
            if (orderId > 0L && !orderId.equals(orderIdBefore)) {
              Order ord = getDatabase().findOrInstantiate(Order.class, new QueryCriteria().add("remote_id", orderId));
              // Calling equals on Integer.valueOf(12) gives false for a null status, so an order
              // with no row or no status is not dispatched.
              if (Integer.valueOf(12).equals(ord.getInteger("status")))
                dispatchNewOrderIntent(new Intent("com.torvirex.taximan.NewOrder").putExtra("orderId", orderId.toString())
                  .putExtra("fromAddress", ord.getString("from_address")).putExtra("toAddress", ord.getString("to_address"))
                  .putExtra("fromLat", ord.getString("from_lat")).putExtra("fromLon", ord.getString("from_lon"))
                  .putExtra("toLat", ord.getString("to_lat")).putExtra("toLon", ord.getString("to_lon")));
            }

          } catch (Model.NoSuchAttributeException | com.torvirex.taximan.lib.db.Database.Exception e) {
            e.printStackTrace();

          } // try ... catch

        } // for database model change

      });

      Integer loginStatus;

      try {

        loginStatus = sess.getInteger("login_status");
        // A null status and status 4 both leave updates off at setup.
        if (loginStatus != null && !loginStatus.equals(4))
          startLocationUpdates();
      } catch (Model.NoSuchAttributeException e) {
        e.printStackTrace();
      }

      // Handles login and logout by watching login_status. A change between two values other than
      // 4 does nothing here.
      sess.getCommittedObservable().addObserver(new Observer() {

        @Override
        public void update(Observable o, Object obj) {
          Model[] ss = (Model[]) obj;
          Session sCommitted = (Session) ss[0];
          Session sBefore = (Session) ss[1];
          SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);

          Integer loginStatus, loginStatusBefore;

          try {

            loginStatus = sCommitted.getInteger("login_status");
            loginStatusBefore = sBefore.getInteger("login_status");

            if (loginStatus != null) {
              // Logout removes the order observer, persists InService=false, stops updates and
              // cancels the alarm.
              if (loginStatus.equals(4)) { // if logged out
                sess.getCommittedObservable().deleteObserver(mOrderCycleObserver);
                SharedPreferences.Editor ed = prefs.edit();

                ed.putBoolean("InService", false);
                ed.commit();

                stopLocationUpdates();
                removeFCMHbAlarm();
              } else if (loginStatusBefore == null || loginStatusBefore.equals(4)) {
                // if just logged in
                SharedPreferences.Editor ed = prefs.edit();
                // commit() writes synchronously before setFCMHbAlarm, which reads InService from
                // the same preferences and sets no alarm while it is false.
                ed.putBoolean("InService", true);
                ed.commit();

                startLocationUpdates();
                setFCMHbAlarm();
                // java.util.Observable ignores an observer that is already registered, so a
                // repeated login does not add a duplicate.
                sess.getCommittedObservable().addObserver(mOrderCycleObserver);
              }
            }
          } catch (Model.NoSuchAttributeException e) {
            e.printStackTrace();
          }

        } // Observer.update

      }); // sess.getCommittedObservable().addObserver

      new MessageSyncWSAsyncTask(this, 2).execute();

    } else {

      // With no session, the wake lock is released, the location service is stopped and the plot
      // topic is unsubscribed.
      stopLocationUpdates();
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // From here on getInstance() returns null.
    sInstance = null;
  }

  /**
   * GFB sends the destroy action to NewOrderListenerService, ZMQ_PUBSUB starts that service, and
   * ZMQ_REQROUTER does nothing.
   */
  public void onNotificationMethodChange(NotificationMethod oldMethod, NotificationMethod newMethod) {
    Intent listenerService;

    if (newMethod == NotificationMethod.GFB) {
      listenerService = new Intent(this, NewOrderListenerService.class);
      listenerService.setAction(NewOrderListenerService.ACTION_DESTROY_SERVICE);
      startService(listenerService);
    } else if (newMethod == NotificationMethod.ZMQ_PUBSUB) {
      listenerService = new Intent(this, NewOrderListenerService.class);
      startService(listenerService);
    } else if (newMethod == NotificationMethod.ZMQ_REQROUTER) {

    }
  }

  public NotificationMethod getNotificationMethod() {
    return mNotificationMethod;
  }

  /**
   * Changes the stored method without starting or stopping any service. changeNotificationMethod
   * does both, and only when the method differs.
   */
  public void setNotificationMethod(NotificationMethod method) {
    mNotificationMethod = method;
  }
  public void changeNotificationMethod(NotificationMethod method) {
    NotificationMethod old;

    if (method != mNotificationMethod) {
      old = mNotificationMethod;

      mNotificationMethod = method;
      onNotificationMethodChange(old, mNotificationMethod);
    }
  }
  /**
   * Sets the alarm only when LoggedIn and InService are both true in the preferences. Otherwise
   * mFCMAlarmSet stays false, so a later call can still set it. ELAPSED_REALTIME_WAKEUP wakes the
   * device, and the inexact schedule lets the system batch alarms.
   */
  public synchronized void setFCMHbAlarm() {
    SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);

    boolean loggedIn = prefs.getBoolean("LoggedIn", false);
    boolean inService = prefs.getBoolean("InService", false);

    if (!mFCMAlarmSet && loggedIn && inService) {
      AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      // The PendingIntent is kept in mAlarmIntent so removeFCMHbAlarm can cancel this same
      // registration.
      mAlarmIntent = PendingIntent.getBroadcast(this, 0,
        new Intent(this, FCMAlarmReceiver.class), 0 | PendingIntent.FLAG_IMMUTABLE);

      alarmMgr.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + FCMALARMPERIOD,
        FCMALARMPERIOD,
        mAlarmIntent);

      mFCMAlarmSet = true;
    }
  }

  public boolean isLoggedIn() {
    SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
    boolean loggedIn = prefs.getBoolean("LoggedIn", false);

    return loggedIn;
  }

  public boolean isInService() {
    SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
    boolean inService = prefs.getBoolean("InService", false);

    return inService;
  }

  /**
   * Cancels only if this process created an alarm intent, but always clears the flag so the next
   * setFCMHbAlarm registers again.
   */
  public synchronized void removeFCMHbAlarm() {
    AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

    if (alarmMgr != null && mAlarmIntent != null)
      alarmMgr.cancel(mAlarmIntent);

    mFCMAlarmSet = false;
  }

  /**
   * Only networks whose type name is WIFI or MOBILE count. Any other connected type leaves the
   * result false.
   */
  public boolean isNetworkingEnabled() {
    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    boolean haveConnectedWifi = false;
    boolean haveConnectedMobile = false;

    for (NetworkInfo ni: netInfo) {
      if (ni.getTypeName().equalsIgnoreCase("WIFI"))
        if (ni.isConnected())
          haveConnectedWifi = true;
      if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
        if (ni.isConnected())
          haveConnectedMobile = true;
    }

    return haveConnectedWifi || haveConnectedMobile;
  }
  /**
   * Both counters must be positive. Because fcmMissedHB leaves the FCM counter at -1 at startup,
   * this stays false until fcmHB has run; for example, liveness values 3 and 20 give true.
   */
  public boolean hasNetworkConnection() {
    return mWSLiveness > 0 && mFCMLiveness > 0;
  }

  /**
   * A missing location-mode setting is treated as GPS being on.
   */
  public boolean isGPSDisabled() {
    try {
      int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
      return locationMode == Settings.Secure.LOCATION_MODE_OFF;

    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }

    return false;
  }

  private DB mDB;
  private Database mDatabase;

  /**
   * Lazily builds the DB for the user id stored as "id". A missing, zero or non-numeric id throws
   * IllegalStateException. The instance is cached until closeDatabase and uses the same lock on
   * this as getDatabase and the alarm methods.
   */
  public synchronized DB getDB() {

    if (mDB == null) {
      SharedPreferences prefs;
      String userIdStr;
      int userId;

      prefs = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
      userIdStr = prefs.getString("id", "0");
      userId = 0;

      try {

        userId = Integer.parseInt(userIdStr);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }

      if (userId == 0) {
        throw new IllegalStateException("Must be logged in to access the database!");
      }

      mDB = new DB(this, userId);
    }

    return mDB;
  } // getDB

  /**
   * Drops both cached references. The next getDB or getDatabase builds new ones for the user id
   * stored at that time.
   */
  public synchronized void closeDatabase() {
    mDB = null;
    mDatabase = null;
  } // closeDatabase

  /**
   * Two lookups: the Setting named session_id holds the rowid of the Session. It returns null when
   * the value is missing or not positive, or when a database or attribute exception occurs.
   * IllegalStateException from getDB is not caught here.
   */
  public Session getSession() {
    Long sid;

    try {
      sid = getDatabase().findOrInstantiate(
        Setting.class,
        new QueryCriteria().add("name", "session_id")
      ).getLong("value");

      if (sid != null && sid > 0) {

        return getDatabase().findOrInstantiate(
          com.torvirex.taximan.db.data.models.Session.class,
          new QueryCriteria().add("rowid", sid)
        );
      }

    } catch (com.torvirex.taximan.lib.db.Database.Exception | Model.NoSuchAttributeException e) {
      e.printStackTrace();
    }

    return null;
  } // getSession

  public synchronized Database getDatabase() {

    if (mDatabase == null)
      mDatabase = new Database(getDB());

    return mDatabase;
  }

  Thread mDbThread;
  private AppContext mSchmCtx;
  @Deprecated
  private com.torvirex.taximan.pojo.Order[] mPlotData;
  private Order mCurrentOrder;
  VehicleLocation[] mLocationData;
  private boolean mRequestingVehicleData = false;
  public long errFlagCounter = 0L;
  @Deprecated
  private HashSet<Long> mPlotIds = new HashSet<>();
  /**
   * Set of plot order ids. resync adds ids that appear in a fetch and removes ids that disappear.
   */
  private MutableLiveData<HashSet<Long>> mLDNewPlotOrders = new MutableLiveData<>();
  private MemoLiveData<HashSet<Long>> mLDNewPlotOrdersMemo = new MemoLiveData<>(mLDNewPlotOrders);

  public MemoLiveData<HashSet<Long>> getLDNumNewPlotOrdersMemo() {
    return mLDNewPlotOrdersMemo;
  }
  public MutableLiveData<HashSet<Long>> getLDNumNewPlotOrders() {
    return mLDNewPlotOrders;
  }

  public com.torvirex.taximan.pojo.Order[] getPlotData() {
    return mPlotData;
  }
  public void setPlotData(com.torvirex.taximan.pojo.Order[] d) {
    mPlotData = d;
  }

  /**
   * Sorts a clone, so the stored array keeps its order. It throws NullPointerException if no plot
   * has been fetched yet.
   */
  public com.torvirex.taximan.pojo.Order[] getPlotData(Comparator<com.torvirex.taximan.pojo.Order> cmp) {
    com.torvirex.taximan.pojo.Order[] d = mPlotData.clone();
    Arrays.sort(d, cmp);
    return d;
  }

  public VehicleLocation[] getVehicleLocationData() {
    return mLocationData;
  }

  public void setVehicleLocationData(VehicleLocation[] d) {
    mLocationData = d;
  }

  public void requestingVehicleData(boolean v) {
    mRequestingVehicleData = v;
  }

  /**
   * In multi-message mode only the sync POST is queued, because its Plot message covers the plot.
   * Otherwise the POST and a separate /plot/ download are queued as two tasks and may run at the
   * same time on the two threads.
   */
  public void resync() {

    if (getSettings().getMultimessageSyncFeatures()) {
      mSTPExecutor.execute(new Runnable() {
        @Override
        public void run() {
          sendLocationAndSyncUpdate();
        }
      });
      return;
    }

    mSTPExecutor.execute(new Runnable() {
      @Override
      public void run() {
        sendLocationAndSyncUpdate();
      }
    });

    mSTPExecutor.execute(new Runnable() {
      @Override
      public void run() {

        // Serializes plot downloads, so two overlapping resyncs cannot interleave the rebuild and
        // diff of mPlotIds.
        synchronized (mPlotIds) {
          InputStream in = null;
          JSONObject resp;

          WSHTTPSUrlConnection srvConn = new WSHTTPSUrlConnection(Application.this);

          try {
            srvConn.openUrlConnection("/plot/");
            srvConn.getHTTPSUrlConnection().setRequestProperty("Accept-Encoding", "gzip,deflate");

            try {
              in = new BufferedInputStream(srvConn.getUrlConnection().getInputStream());

              String ceH;
              InputStream from;
              ceH = srvConn.getHTTPSUrlConnection().getHeaderField("Content-Encoding");

              // gzip and deflate get a decompressing stream, and any other or missing
              // Content-Encoding is read as is.
              if (ceH != null) {
                if (ceH.equals("gzip")) {
                  from = new GZIPInputStream(in);
                } else if (ceH.equals("deflate")) {
                  from = new InflaterInputStream(in);
                } else
                  from = in;
              } else
                from = in;

              String str = SrvUrlConnection.convertStreamToString(from);

              in.close();
              from.close();

              resp = new JSONObject(str);
              String itemsKey;

              // Accepts the list under either "items" or "Items". Any other shape throws
              // JSONException, which is printed.
              if (resp.has("items"))
                itemsKey = "items";
              else
                itemsKey = "Items";

              JSONArray items = resp.getJSONArray(itemsKey);

              int count = items.length();
              // Snapshot taken before mPlotIds is rebuilt, used below to find which ids were added
              // and removed.
              HashSet<Long> prevIds = new HashSet<>(mPlotIds);
              mPlotIds.clear();

              // The new array is assigned before it is filled, so a reader during the loop can see
              // null entries.
              mPlotData = new com.torvirex.taximan.pojo.Order[count];

              for (int i = 0; i < count; ++i) {
                com.torvirex.taximan.pojo.Order o = new com.torvirex.taximan.pojo.Order();
                JSONObject item;

                o.startAddress = new Address();
                o.endAddress = new Address();

                item = items.getJSONObject(i);

                o.remoteId = item.getLong("id");
                mPlotIds.add(o.remoteId);
                o.status = item.getInt("status");
                o.districtName = item.getString("d_name");
                // Only the string "1" marks the order as the driver's own.
                o.isMine = (item.getString("is_mine") + "").equals("1");
                o.addedOn = item.getString("added_on");

                // A missing or malformed start address leaves the order with a blank Address, and
                // the order is still listed.
                try {
                  JSONObject sajson;
                  sajson = item.getJSONObject("startAddress");

                  o.startAddress.latitude = Float.valueOf(sajson.getString("latitude"));
                  o.startAddress.longitude = Float.valueOf(sajson.getString("longitude"));
                  o.startAddress.remoteId = sajson.getLong("id");
                  o.startAddress.text = sajson.getString("text");
                } catch (NullPointerException e) {

                } catch (NumberFormatException e) {

                } catch (JSONException e) {

                }

                try {
                  JSONObject eajson;

                  eajson = item.getJSONObject("endAddress");

                  o.endAddress.latitude = Float.valueOf(eajson.getString("latitude"));
                  o.endAddress.longitude = Float.valueOf(eajson.getString("longitude"));
                  o.endAddress.remoteId = eajson.getLong("id");
                  o.endAddress.text = eajson.getString("text");
                } catch (NullPointerException e) {

                } catch (NumberFormatException e) {

                } catch (JSONException e) {

                }

                mPlotData[i] = o;
              }

              // Example: previous {1,2,3}, now {2,3,4}. newIds becomes {4} and removedIds {1}, so
              // a LiveData set {1,3} becomes {3,4}. The two equality tests give the same result,
              // so a value is posted only when membership changed.
              HashSet<Long> newIds = new HashSet<>(mPlotIds);
              HashSet<Long> removedIds = new HashSet<>(prevIds);

              if (!newIds.equals(prevIds) || !removedIds.equals(mPlotIds)) {
                newIds.removeAll(prevIds);
                HashSet<Long> orders = new HashSet<>(mLDNewPlotOrders.getValue());

                orders.addAll(newIds);

                removedIds.removeAll(mPlotIds);
                orders.removeAll(removedIds);

                // postValue because this runs on an executor thread.
                mLDNewPlotOrders.postValue(orders);

              }

              // Sent after every parsed download, whether or not the ids changed.
              Intent intent = new Intent("com.torvirex.taximan.Sync");
              LocalBroadcastManager.getInstance(Application.this).sendBroadcast(intent);

            } catch (IOException e) {
              // Log the server's error response
              try {
                int respCode = srvConn.getHTTPSUrlConnection().getResponseCode();
                InputStream es = srvConn.getHTTPSUrlConnection().getErrorStream();
                InputStream from;

                String ceH = srvConn.getHTTPSUrlConnection().getHeaderField("Content-Encoding");

                if ("gzip".equals(ceH)) {
                  from = new GZIPInputStream(es);
                } else if ("deflate".equals(ceH)) {
                  from = new InflaterInputStream(es);
                } else
                  from = es;

                String str = SrvUrlConnection.convertStreamToString(from);
                Log.d(TAG, "Udate loc. failed: " + respCode + " " + str);
                es.close();
              } catch (IOException ee) {

              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } catch (IOException e) {
            e.printStackTrace();
          } catch (CertificateException e) {
            e.printStackTrace();
          } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          } catch (KeyStoreException e) {
            e.printStackTrace();
          } catch (KeyManagementException e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } // synchronized


      } // run
    });
  } // resync

  public void startForegroundServices() {
    Intent i = new Intent(this, mLocationServiceClass);

    // On Android O and later a foreground-started service must call startForeground soon after it
    // starts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForegroundService(i);
    else
      startService(i);
  }

  /**
   * Acquires the wake lock, starts the location service, triggers a resync and subscribes to the
   * plot topic on every call. Only the repeating 15-second sync is guarded against being scheduled
   * twice. Its initial delay is 0, so the first tick runs at once, in addition to the sync from
   * resync.
   */
  public void startLocationUpdates() {
    mWakeLock.acquire();

    mSettingsRegistry.initWatchdogIntervalFromPrefs();
    startForegroundServices();
    resync();

    FirebaseMessaging.getInstance().subscribeToTopic("plot");

    synchronized (mLocUpdSchFutureGuard) {
      if (mLocUpdSchFuture != null && !mLocUpdSchFuture.isCancelled())
        return; // already started
      mLocUpdSchFuture = mSTPExecutor.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {

          // An exception escaping a scheduleAtFixedRate task cancels all later runs, so everything
          // is caught here and counted as a miss.
          try {
            // A tick without GPS or a connected network counts one miss before the sync is
            // attempted, and the sync may add more.
            if (isGPSDisabled() || !isNetworkingEnabled())
              wsMissedHB();

            sendLocationAndSyncUpdate();
          } catch (Throwable t) {
            t.printStackTrace();
            wsMissedHB();
          }
        }

      }, 0L, 15000L, TimeUnit.MILLISECONDS);
    }


    // postValue because callers may be on any thread.
    mRequestingLocationUpdates.postValue(true);
  }
  /**
   * The same backOff object is passed to every retry, so each failure takes the next, longer
   * interval. A successful sync schedules nothing further, and STOP ends the chain.
   */
  public void locationUpdateAndSyncWithBackoff(ExponentialBackOff backOff) {
    mSTPExecutor.execute(new Runnable() {
      @Override
      public void run() {
        boolean res = sendLocationAndSyncUpdate();
        if (res == false) {
          try {
            long nextMillis = backOff.nextBackOffMillis();
            if (nextMillis == BackOff.STOP) {
              return;
            }

            mSTPExecutor.schedule(new Runnable() {
              @Override
              public void run() {
                locationUpdateAndSyncWithBackoff(backOff);
              }
            }, nextMillis, TimeUnit.MILLISECONDS);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  /**
   * One pending request in the sync queue. The emitter is set only once the observable is
   * subscribed, and the sweeper calls it, if set, on expiry, so callers subscribe before the
   * timeout passes. rqId stays null until enqueue's worker assigns it.
   */
  public final class SyncQueueItem {
    public Long rqId;
    public ObservableEmitter<JSONObject> emitter;
    /**
     * Each subscription replaces emitter, so only the most recent subscriber is errored by the
     * sweeper on timeout.
     */
    private ObservableOnSubscribe<JSONObject> observableOnSubscribe = new ObservableOnSubscribe<JSONObject>() {
      @Override
      public void subscribe(ObservableEmitter<JSONObject> em) throws Exception {
        emitter = em;
      }
    };

    public io.reactivex.Observable<JSONObject> observable = io.reactivex.Observable.create(observableOnSubscribe);
    public long tsStart = System.currentTimeMillis();
    /**
     * enqueue's worker sets this before adding the item to mSyncQueue, so the sweeper never sees
     * the 0.
     */
    public long timeout = 0;

    public JSONObject rq;
    private SyncQueueItem() {

    }
    SyncQueueItem(JSONObject jsonrq) {
      rq = jsonrq;
    }

    /**
     * Counted from construction in enqueue's caller, not from when the item was added. With
     * tsStart 1000 and timeout 5000, the item expires once the clock passes 6000.
     */
    public boolean isExpired() {
      return System.currentTimeMillis()-tsStart > timeout;
    }
  }

  /**
   * ArrayDeque is not thread-safe, so every access in this class locks on mSyncQueue. The
   * constructor starts a sweeper that wakes once a second for as long as the process lives, errors
   * each expired item's emitter and removes the item. The sweeper uses the outer field mSyncQueue,
   * which is assigned by the time its first one-second sleep ends.
   */
  public final class SyncQueue extends ArrayDeque<SyncQueueItem> {
    private Thread mBackgroundThread;
    public SyncQueue() {
      mBackgroundThread = new Thread(new Runnable() {
        @Override
        public void run() {
          while (true) {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            synchronized (mSyncQueue) {
              for (Iterator<SyncQueueItem> iter = mSyncQueue.iterator(); iter.hasNext(); ) {
                SyncQueueItem it = iter.next();
                if (it.isExpired()) {
                  if (it.emitter != null)
                    it.emitter.onError(new Exception("Timeout"));
                  iter.remove();
                }
              }
            }
          }
        }
      });

      mBackgroundThread.start();
    }

    /**
     * Linear search using Objects.equals, so find(null) matches an item whose id has not been
     * assigned yet. Callers should hold the mSyncQueue lock while iterating.
     */
    public SyncQueueItem find(Long rqId) {

      for (SyncQueueItem it : this)
        if (Objects.equals(it.rqId, rqId))
          return it;

      return null;
    }

  }
  /**
   * Next request id. Ids start at 0 and increase by one per enqueued request.
   */
  private Long mQueueSeq = 0L;

  private final SyncQueue mSyncQueue = new SyncQueue();

  public ArrayDeque<SyncQueueItem> getSyncQueue() {
    return mSyncQueue;
  }
  /**
   * Returns the observable at once. A new thread then assigns the id, writes it into the request
   * as "_X_Rq_Id" and adds the item, so a sync that starts right after this call may not include
   * the request yet.
   */
  public io.reactivex.Observable<JSONObject> enqueue(JSONObject rq, Long timeout) {
    SyncQueueItem it = new SyncQueueItem(rq);

    new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (mQueueSeq) {
          it.rqId = mQueueSeq++;
        }
        it.timeout = timeout;
        it.rq = rq;

        try {
          rq.put("_X_Rq_Id", it.rqId);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        synchronized (mSyncQueue) {
          mSyncQueue.add(it);
        }
      }
    }).start();

    return it.observable;
  }

  /**
   * resync may reach the queue before enqueue's thread has added the item, in which case the
   * request goes out with a later sync.
   */
  public io.reactivex.Observable<JSONObject> enqueueAndResync(JSONObject rq, Long timeout) {
    io.reactivex.Observable<JSONObject> result = enqueue(rq, timeout);
    resync();
    return result;
  }

  /**
   * Builds an UpdateLocation message and a Plot message. In single mode it posts only
   * UpdateLocation to /user/updateLocation. In multi mode it posts both, plus unexpired queued
   * requests, to /sync/. The reply is decompressed and dispatched. It returns false on a thrown
   * exception or an HTTP error. A reply that fails dispatch only counts a missed heartbeat and
   * still returns true.
   */
  public boolean sendLocationAndSyncUpdate() {
    boolean success = true;

    try {
      JSONArray syncMsgs = new JSONArray();
      JSONObject updateMsg = new JSONObject();
      int appVersionCode = -1;

      try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        // Stays -1 if the package lookup fails.
        appVersionCode = pInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      updateMsg.put("MessageId", "UpdateLocation");
      Double lat = 0.0, lon = 0.0;
      Float bearing = 0.0f, spd = 0.0f;

      Location loc = getLocation();

      // Without a fix, no coordinates are sent. This broadcast has no setPackage, unlike the
      // heartbeat broadcasts.
      if (loc == null) {
        Intent missedIntent = new Intent("com.torvirex.taximan.intent.MissedLocationUpdate");
        sendBroadcast(missedIntent);
      } else {
        lat = loc.getLatitude();
        lon = loc.getLongitude();
        updateMsg.put("Latitude", lat);
        updateMsg.put("Longitude", lon);

        // Source 1 means the value came from the fix itself. The "_calculated" extras below
        // override it with source 2; for example, speed 8.0 with speed_calculated 7.5 sends Speed
        // 7.5 and SpeedSource 2. A fix with null extras throws into the outer catch.
        if (loc.hasBearing()) {
          bearing = loc.getBearing();
          updateMsg.put("Bearing", bearing);
          updateMsg.put("BearingSource", 1);
        }

        if (loc.hasSpeed()) {
          spd = loc.getSpeed();
          updateMsg.put("Speed", spd);
          updateMsg.put("SpeedSource", 1);
        }

        if (loc.getExtras().containsKey("speed_calculated")) {
          spd = loc.getExtras().getFloat("speed_calculated");
          updateMsg.put("Speed", spd);
          updateMsg.put("SpeedSource", 2);
        }

        if (loc.getExtras().containsKey("bearing_calculated")) {
          bearing = loc.getExtras().getFloat("bearing_calculated");
          updateMsg.put("Bearing", bearing);
          updateMsg.put("BearingSource", 2);
        }
      }
      boolean isMock = false;

      updateMsg.put("AppVersionCode", appVersionCode);
      updateMsg.put("FbInstanceId", mInstIdToken);

      if (isMockLocation(loc) || isMockLocationEnabled())
        isMock = true;
      updateMsg.put("IsMock", isMock);
      ArrayList<String> requestedOrderIds = new ArrayList<>();

      // Every cached Order not yet in a final status adds its remote_id, sent joined as, for
      // example, "101,102". When logged out, getDatabase throws and the whole sync counts as
      // failed.
      for (Map.Entry<HashMap<String, Object>, ? extends Model> e :
        getDatabase().getStore(com.torvirex.taximan.db.data.models.Order.class).getInstances().entrySet()) {
        final com.torvirex.taximan.db.data.models.Order o;
        o = (com.torvirex.taximan.db.data.models.Order) e.getValue();

        if (!o.attainedFinalStatus())
          requestedOrderIds.add(o.getString("remote_id"));
      }

      updateMsg.put("RequestedOrderIds", StringUtils.join(requestedOrderIds, ","));

      syncMsgs.put(updateMsg);

      JSONObject plotMsg = new JSONObject();
      {
        plotMsg.put("MessageId", "Plot");

        syncMsgs.put(plotMsg);
      }

      WSHTTPSUrlConnection srvConn = new WSHTTPSUrlConnection(this);

      if (!mSettingsRegistry.getMultimessageSyncFeatures()) {
        srvConn.openUrlConnection("/user/updateLocation");
      } else {
        srvConn.openUrlConnection("/sync/");
      }

      // Timeouts are read from the registry on every call, so setting changes apply to the next
      // sync.
      srvConn.getHTTPSUrlConnection().setConnectTimeout(SettingsRegistry.Companion.on(getInstance()).getHttpConnectionTimeout());
      srvConn.getHTTPSUrlConnection().setReadTimeout(SettingsRegistry.Companion.on(getInstance()).getHttpReadTimeout());
      srvConn.getHTTPSUrlConnection().setRequestProperty("Accept-Encoding", "gzip,deflate");

      if (!mSettingsRegistry.getMultimessageSyncFeatures()) {
        srvConn.preparePost(updateMsg.toString());
      } else {

        // Queued requests follow the UpdateLocation and Plot messages. The loop stops at the first
        // expired item, leaving later items for the next sync. Items are not removed here, so an
        // unexpired request is sent again with every sync while it stays queued.
        synchronized (mSyncQueue) {
          Iterator<SyncQueueItem> it = mSyncQueue.iterator();

          SyncQueueItem item;

          while (it.hasNext() && (item = it.next()) != null && !item.isExpired()) {
            try {
              syncMsgs.put(item.rq);
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
        }

        srvConn.preparePost(syncMsgs.toString());
      }

      DataOutputStream out = new DataOutputStream(srvConn.getUrlConnection().getOutputStream());
      if (!mSettingsRegistry.getMultimessageSyncFeatures()) {
        out.write(updateMsg.toString().getBytes());
      } else {
        out.write(syncMsgs.toString().getBytes());
      }
      out.close();

      InputStream in = null;

      // An HTTP error status makes getInputStream throw. The error body is read and discarded, and
      // the attempt counts as failed.
      try {
        in = new BufferedInputStream(srvConn.getUrlConnection().getInputStream());
      } catch (IOException ioe) {
        try {
          srvConn.getHTTPSUrlConnection().getResponseCode();
          InputStream es = srvConn.getHTTPSUrlConnection().getErrorStream();
          InputStream from;

          String ceH = srvConn.getHTTPSUrlConnection().getHeaderField("Content-Encoding");

          if (ceH != null) {
            if (ceH.equals("gzip")) {
              from = new GZIPInputStream(es);
            } else if (ceH.equals("deflate")) {
              from = new InflaterInputStream(es);
            } else
              from = es;
          } else
            from = es;

          SrvUrlConnection.convertStreamToString(from);
          es.close();
        } catch (Exception ee) {

        }

        success = false;
      }

      if (in == null) {
        success = false;
      } else {

        String ceH = srvConn.getHTTPSUrlConnection().getHeaderField("Content-Encoding");
        InputStream from;

        if (ceH != null) {
          if (ceH.equals("gzip")) {
            from = new GZIPInputStream(in);
          } else if (ceH.equals("deflate")) {
            from = new InflaterInputStream(in);
          } else
            from = in;
        } else
          from = in;

        final String str = SrvUrlConnection.convertStreamToString(from);
        in.close();
        from.close();

        SyncRqData data = new SyncRqData(loc, bearing, spd);

        // A reply that cannot be dispatched counts one miss but leaves success true, so the
        // backoff chain does not retry it.
        if (!dispatchSyncResponse(str, data)) {
          wsMissedHB();
        }
      }
    } catch (Exception e) {
      wsMissedHB();
      success = false;
      e.printStackTrace();
    }

    // On the exception path this is the second miss from the same call, so such an attempt lowers
    // mWSLiveness by 2.
    if (!success)
      wsMissedHB();

    return success;
  }

  /**
   * Tries a JSON array first, then a single object. "[{...},{...}]" dispatches each element,
   * "{...}" dispatches one message, and anything else returns false.
   */
  public boolean dispatchSyncResponse(final String in, SyncRqData d) {
    JSONArray arr;
    JSONObject msg;

    try {
      arr = new JSONArray(in);
      return dispatchArrayOfMessages(arr, d);
    } catch (JSONException e) {
      try {
        msg = new JSONObject(in);
        return dispatchSingleMessage(msg, d);
      } catch (JSONException ee) {
        ee.printStackTrace();
      }
    }

    return false;
  }
  /**
   * Recurses into nested arrays, ignoring their results and the handlers' results. ret turns false
   * only when an element is neither an array nor an object: [{...}, [{...}], 5] dispatches both
   * messages and returns false because of the 5.
   */
  private boolean dispatchArrayOfMessages(JSONArray in, SyncRqData d) {
    int l = in.length();
    boolean ret = true;

    for (int i = 0; i < l; ++i) {
      try {
        dispatchArrayOfMessages(in.getJSONArray(i), d);
      } catch (JSONException e) {
        try {
          dispatchSingleMessage(in.getJSONObject(i), d);

        } catch (JSONException e2) {
          ret = false;
        }
      }
    }

    return ret;
  }

  /**
   * MessageHandler picks the handler from the message and the request snapshot, and its dispatch
   * result is returned.
   */
  private boolean dispatchSingleMessage(JSONObject msg, SyncRqData d) {
    MessageHandler msgh = MessageHandler.Companion.getHandler(msg, d);

    return msgh.dispatchMessage();
  }

  public void stopLocationUpdates() {

    // cancel(false) lets a tick that is already running finish. A null future means updates are
    // off, which is what startLocationUpdates checks.
    synchronized (mLocUpdSchFutureGuard) {

      if (mLocUpdSchFuture != null)
        mLocUpdSchFuture.cancel(false);

      mLocUpdSchFuture = null;
    }
    mWakeLock.release();
    stopService(new Intent(this, mLocationServiceClass));
    // BIND_AUTO_CREATE creates WatchdogService if it is not running, and its stop() is called once
    // the connection comes up.
    bindService(new Intent(getInstance(), WatchdogService.class), new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        WatchdogService.LocalBinder binder = (WatchdogService.LocalBinder)service;
        WatchdogService ws = binder.getService();
        ws.stop();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {

      }
    }, Context.BIND_AUTO_CREATE);

    FirebaseMessaging.getInstance().unsubscribeFromTopic("plot");
  }
  /**
   * Kept apart from mCurrentLoc. The sync never reads it.
   */
  public Location getLocationNMEA() {
    return mCurrentLocNMEA;
  }
  public void setLocationNMEA(Location loc) {
    mCurrentLocNMEA = loc;
  }
  public Location getLocation() {
    return mCurrentLoc;
  }
  /**
   * The mock check runs even for a null argument, and it checks the previous fix and the system
   * setting. A null fix keeps the previous mCurrentLoc.
   */
  public void setLocation(Location loc) {

    if (isMockLocation(loc) || isMockLocationEnabled()) {
      getMockLocationEnabledLiveData().postValue(true);
    }

    if (loc != null) {
      mCurrentLoc = loc;
      Float bearing = 0.0f;
      float spd = 0.0f;

      if (mCurrentLoc.hasBearing())
        bearing = mCurrentLoc.getBearing();

      if (mCurrentLoc.hasSpeed())
        spd = mCurrentLoc.getSpeed();

      if (mCurrentLoc.getExtras().containsKey("speed_calculated"))
        spd = mCurrentLoc.getExtras().getFloat("speed_calculated");

      if (mCurrentLoc.getExtras().containsKey("bearing_calculated"))
        bearing = mCurrentLoc.getExtras().getFloat("bearing_calculated");
    }
  }
  /**
   * notifyAll wakes every thread blocked in waitTillShowMessagesEnabled, and the flag is then
   * persisted asynchronously.
   */
  public void enableShowMessages() {

    synchronized (mShowMessagesEnabledMonitor) {
      mShowMessagesEnabled = true;
      mShowMessagesEnabledMonitor.notifyAll();
    }

    commitShowMessageStatus();
  }
  public void disableShowMessages() {
    mShowMessagesEnabled = false;
    commitShowMessageStatus();
  }
  /**
   * The task reads mShowMessagesEnabled when it runs, not when it is queued. If enable and disable
   * follow quickly, both writes store whichever value is current at that moment.
   */
  private void commitShowMessageStatus() {

    mSTPExecutor.execute(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("ShowMessagesEnabled", mShowMessagesEnabled);
        editor.commit();
      }
    });
  }

  public boolean showMessagesEnabled() {
    return mShowMessagesEnabled;
  }

  /**
   * The loop re-checks the flag after each wake-up. disableShowMessages does not notify, so
   * waiters keep blocking until enableShowMessages runs.
   */
  public void waitTillShowMessagesEnabled() throws InterruptedException {

    synchronized (mShowMessagesEnabledMonitor) {

      if (showMessagesEnabled())
        return;

      while (!showMessagesEnabled()) {
        mShowMessagesEnabledMonitor.wait();
      }
    }
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {

  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {

  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {

  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {

  }

  /**
   * Disables the keyguard and briefly takes a full wake lock with ACQUIRE_CAUSES_WAKEUP to turn
   * the screen on. ON_AFTER_RELEASE keeps the screen lit for a short time after the immediate
   * release. The keyguard lock is never re-enabled here.
   */
  public void unlockScreen() {

    getInstance().getSTPExecutor().execute(new Runnable() {
      @Override
      public void run() {
        PowerManager pm = null;
        PowerManager.WakeLock wl = null;
        try {

          pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
          final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TmanKeyguardLock");
          kl.disableKeyguard();

          wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.torvirex.taximan:ScreenOnWakeLock");
          wl.acquire();
          wl.release();

        } catch (Exception e) {
          e.printStackTrace();
          if (wl != null) {
            try {
              wl.release();
            } catch (Throwable th) {

            }
          }
        }
      }

    });

  }

  /**
   * Any ALLOW_MOCK_LOCATION value other than "0" counts as enabled. A null setting throws
   * NullPointerException, which is caught and gives false.
   */
  public static Boolean isMockLocationEnabled(Context context) {
    boolean isMockLocation = false;

    try {
      //if marshmallow
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
        isMockLocation = !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
      }
      else{
        isMockLocation = !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
      }
    } catch (NullPointerException e) {
      return false;
    }
    return isMockLocation;
  }

  /**
   * Also true when the last stored fix came from a mock provider.
   */
  public Boolean isMockLocationEnabled() {


    return isMockLocationEnabled(Application.this)
      || ((mCurrentLoc != null) && isMockLocation(mCurrentLoc));
  }
  /**
   * From JELLY_BEAN_MR2 on, the fix's own isFromMockProvider flag decides. Older releases fall
   * back to the global setting. A null fix gives false.
   */
  public static boolean isMockLocation(Location location) {

    if (location == null)
      return false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

      if (location.isFromMockProvider()) {
        return true;
      }
    } else {
      String mockProvider = android.provider.Settings.Secure.getString(
        Application.getInstance().getContentResolver(),
        android.provider.Settings.Secure.ALLOW_MOCK_LOCATION);
      if (!mockProvider.equals("0")) {
        return true;
      }
    }

    return false;
  }

  public MutableLiveData<Boolean> getMockLocationEnabledLiveData() {
    return this.mMockLocationEnabledLiveData;
  }

  /**
   * Count of NMEA messages since the last resetNmeaCounter. Increments are queued on the executor,
   * so the value can lag behind the calls.
   */
  public int getNMEARate() {
    // NMEA messages per second

    return mNMEACounter;
  }

  /**
   * The increment runs later on the executor, after tasks already queued there, such as a sync in
   * progress.
   */
  public void updateNmeaCounter() {
    mSTPExecutor.execute(new Runnable() {
      @Override
      public void run() {

        synchronized (mNMEACounter) {
          ++mNMEACounter;
        }
      }
    });

  }
  public void resetNmeaCounter() {

    mSTPExecutor.execute(new Runnable() {
      @Override
      public void run() {

        synchronized (mNMEACounter) {
          mNMEACounter = 0;
        }
      }
    });
  }

  /**
   * Handled by onNotificationMethodChange: GFB stops the listener service, ZMQ_PUBSUB starts it,
   * and ZMQ_REQROUTER has no action.
   */
  public enum NotificationMethod {
    GFB,
    ZMQ_PUBSUB,
    ZMQ_REQROUTER
  }
}
