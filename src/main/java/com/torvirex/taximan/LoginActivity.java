/*
 * Runs the sign-in screen. Saved car number, username and password are pre-filled from a private
 * preferences file. A button click saves the trimmed values, builds a UserLogin JSON message and
 * starts LoginTask, which posts it over HTTPS in the background. If the reply is accepted, the
 * task stores profile fields in the same preferences file, sets the notification method and
 * vehicle id on the Application singleton, and saves the models sent with the reply in one
 * database transaction. onPostExecute then waits for the activity's post-resume observable before
 * it starts the dashboard and finishes.
 */
package com.torvirex.taximan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.lib.db.modelrepr.json.Extractor;
import com.torvirex.taximan.lib.db.modelrepr.json.Reader;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen whose back key and options menu do nothing; the only way forward is a LoginTask
 * that returns true.
 */
public class LoginActivity extends BaseAppCompatActivity {
    /**
     * Result codes start at RESULT_FIRST_USER, so failure is that value plus one; this class never
     * calls setResult with either.
     */
    public static final int RESULT_LOGIN_SUCCESS = RESULT_FIRST_USER;
    public static final int RESULT_LOGIN_FAILED = RESULT_FIRST_USER + 1;

    /**
     * Permission answers are ignored, so the form works whether or not location access was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // Tracking starts with the sign-in: the location permission is asked for first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

        Button btn = (Button) findViewById(R.id.button);
        final EditText usernameField = (EditText) findViewById(R.id.username);
        final EditText passwordField = (EditText) findViewById(R.id.password);
        final EditText carNumberField = (EditText) findViewById(R.id.txtCarNumber);
        // This is the same preferences file that LoginTask writes into; each field shows an empty
        // string when nothing has been stored yet.
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
        carNumberField.setText(prefs.getString("carNumber", ""));
        usernameField.setText(prefs.getString("username", ""));
        passwordField.setText(prefs.getString("password", ""));


        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Values are trimmed before they are stored and sent, so leading or trailing
                // spaces are never saved.
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                SharedPreferences.Editor editor = prefs.edit();
                String carNumber = carNumberField.getText().toString().trim();
                editor.putString("carNumber", carNumber);
                editor.putString("username", username);
                editor.putString("password", password);
                // vehicleId is cleared here and refilled only by an accepted reply, so a refused
                // or failed sign-in leaves it empty.
                editor.putString("vehicleId", "");
                // commit writes synchronously, so the values are stored before the task starts.
                editor.commit();
                Application.getInstance().getSettings().setCarNumber(carNumber);

                JSONObject updateMsg = new JSONObject();
                try {
                    updateMsg.put("MessageId", "UserLogin");
                    updateMsg.put("IMEI", "TBA");
                    // getPackageInfo can throw when the package is not found; the generic catch
                    // below handles that, and the task is then not started.
                    updateMsg.put("AppVersionCode", LoginActivity.this.getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0).versionCode);

                    // params[0] is the service path and params[1] is the JSON body that
                    // doInBackground writes.
                    new LoginTask(LoginActivity.this).execute("/user/status", updateMsg.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asynchronous login task used to authenticate the user.
     */
    private class LoginTask extends ModalSrvAsyncTask {
        /**
         * Reply parsed in doInBackground and read only there.
         */
        protected JSONObject mRespJson;
        protected Intent mNextActivityIntent;

        public LoginTask(Context context) {
            // Each task wraps a new WSHTTPSUrlConnection built on the given context;
            // doInBackground reaches it through getUrlConnection.
            super(new WSHTTPSUrlConnection(context));
            mNextActivityIntent = new Intent(LoginActivity.this, DashboardActivity.class);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.e("AsyncTask", "onPreExecute");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On false nothing happens here and the form stays open for another try.
            if (result) {
                getOnPostResumeObservable().addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        // The observer removes itself first, so the dashboard launch runs once.
                        getOnPostResumeObservable().deleteObserver(this);

                        // Start NewOrderListenerService if needed
                        if (Application.getInstance().getNotificationMethod().equals(
                                Application.NotificationMethod.ZMQ_PUBSUB)) {
                            // Reached only when the current method is ZMQ_PUBSUB, which a reply of
                            // "2" sets; any value other than 1, 2 or 3 keeps the earlier method.
                            Intent newOrderListenerServiceIntent = new Intent(LoginActivity.this, NewOrderListenerService.class);

                            LoginActivity.this.startService(newOrderListenerServiceIntent);
                        }

                        Intent dashBoardActivityIntent = new Intent(LoginActivity.this, DashboardActivity.class);
                        LoginActivity.this.startActivity(dashBoardActivityIntent);

                        // The activity finishes on a later post-resume notification, after the
                        // dashboard has been started, not inside this callback.
                        getOnPostResumeObservable().addObserver(new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                LoginActivity.this.finish();
                            }
                        });
                    }
                });
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Becomes true only at the end of the accepted-login branch.
            boolean bResult = false;

            String updateMsg = params[1];

            try {
                // Open connection
                openUrlConnection(params);

                preparePost(updateMsg);

                // The body is sent as the JSON string's bytes in the platform default charset.
                OutputStream os = getUrlConnection().getOutputStream();
                DataOutputStream wr = new DataOutputStream(os);
                wr.write(updateMsg.getBytes());
                wr.close();
                // For HTTP error statuses getInputStream throws IOException, so control goes to
                // the catch that logs the response code and error body.
                InputStream is = getUrlConnection().getInputStream();

                InputStream in = new BufferedInputStream(is);
                String respStr = convertStreamToString(in);

                // A reply that is not a JSON object throws JSONException, which ends in the
                // generic catch with the failure toast.
                mRespJson = new JSONObject(respStr);


                {
                    SharedPreferences prefs = LoginActivity.this.getSharedPreferences(LoginActivity.this.getPackageName() + "_prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Because && binds tighter than ||, the login is refused when either flag is
                    // present and equals "1"; for example, UserStopped "0" with VehicleStopped "1"
                    // is refused.
                    if(mRespJson.has("UserStopped") && (mRespJson.getString("UserStopped")+"").equals("1") ||
                            mRespJson.has("VehicleStopped") && (mRespJson.getString("VehicleStopped")+"").equals("1")) {
                        // Toasts are posted to the UI thread because doInBackground runs on a
                        // worker thread.
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(LoginTask.this.getContext(), "Спрян от ЦДП. Обадете се в офиса!", Toast.LENGTH_LONG).show();
                            }
                        });

                        bResult = false;
                    }
                    else if(mRespJson.has("VehicleInUse") && (mRespJson.getString("VehicleInUse")+"").equals("1")) {
                        // VehicleInUse is checked only after the stop flags. Neither refusal
                        // branch commits the editor, so no preferences change.
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginTask.this.getContext(), "В системата вече има друг шофьор на този автомобил!", Toast.LENGTH_LONG).show();
                            }
                        });

                        bResult = false;
                    }
                    else {
                        // getString throws when PhotoUrl, Name, Id, VehicleId or
                        // NotificationMethod is missing; since the editor is not yet committed, no
                        // partial values are stored in that case.
                        editor.putString("photoUrl", mRespJson.getString("PhotoUrl"));
                        editor.putBoolean("LoggedIn", true); // Set logged in
                        editor.putBoolean("InService", true); // Set in service

                        editor.putString("name", mRespJson.getString("Name"));
                        if(mRespJson.has("AppTitle")){
                            String appTitleValue = mRespJson.getString("AppTitle");
                            // An empty AppTitle is skipped, so the earlier title stays.
                            if(appTitleValue.length()>0) {
                                editor.putString("AppTitle", appTitleValue);
                                Application.getInstance().getSettings().setAppTitle(appTitleValue);
                            }
                        }
                        editor.putString("id", mRespJson.getString("Id"));
                        editor.putString("vehicleId", mRespJson.getString("VehicleId"));
                        String notificationMethodStr =
                                mRespJson.getString("NotificationMethod");
                        editor.putString("notificationMethod", notificationMethodStr);
                        // The stored code maps 1 to GFB, 2 to ZMQ_PUBSUB and 3 to ZMQ_REQROUTER;
                        // other values are saved in preferences but leave the method unchanged.
                        if(notificationMethodStr.equals("1")) {
                            Application.getInstance().changeNotificationMethod(
                                    Application.NotificationMethod.GFB
                            );
                        }
                        else if(notificationMethodStr.equals("2")) {
                            // ZMQ -> PUB/SUB
                            Application.getInstance().changeNotificationMethod(
                                    Application.NotificationMethod.ZMQ_PUBSUB
                            );
                        }
                        else if(notificationMethodStr.equals("3")) {
                            // ZMQ -> REQ/ROUTER
                            Application.getInstance().changeNotificationMethod(
                                    Application.NotificationMethod.ZMQ_REQROUTER
                            );
                        }
                        // The preferences are written before VehicleId is parsed. A non-numeric
                        // VehicleId makes Long.valueOf throw after they are saved, and the task
                        // then returns false.
                        editor.commit();

                        Application.getInstance().getSettings().setVehicleId(
                                Long.valueOf(mRespJson.getString("VehicleId"))
                        );

                        Database db = Application.getInstance().getDatabase();

                        // Store the models delivered with the login response
                        Extractor extractor = new Extractor(mRespJson);

                        // Every model in the reply is saved inside one transaction. db.commit is
                        // reached only when all saves succeed.
                        db.beginTransaction();
                        try {
                            for (JSONObject modelJson : extractor.getModelsJSON()) {
                                Reader reader = new Reader(Application.getInstance().getDatabase());

                                Model model = reader.readModel(modelJson);

                                try {
                                    model.save();

                                    // A saved Session also copies its rowid and user_id into the
                                    // Setting rows named session_id and my_user_id, looked up by
                                    // name through findOrInstantiate.
                                    if (model instanceof Session) {
                                        Setting sessionId = db.findOrInstantiate(Setting.class, new QueryCriteria().add("name", "session_id"));

                                        sessionId.set("value", model.getString("rowid"));
                                        sessionId.save();

                                        Setting myUserId = db.findOrInstantiate(Setting.class, new QueryCriteria().add("name", "my_user_id"));

                                        myUserId.set("value", model.getString("user_id"));
                                        myUserId.save();
                                    }
                                } catch (Database.Exception e) {
                                    e.printStackTrace();
                                    // Rethrowing stops the loop and skips db.commit; the outer
                                    // catch then shows the failure toast.
                                    throw e;
                                }
                            }

                            db.commit();

                            Runnable setupListenerTask = new Runnable() {
                                @Override
                                public void run() {
                                    Application.getInstance().setupDatabaseListeners();
                                }
                            };
                            // Database listeners are set up on a separate thread after the commit,
                            // so doInBackground returns without waiting for them.
                            Thread setupListenerTaskThread = new Thread(setupListenerTask);
                            setupListenerTaskThread.start();
                        }
                        finally {
                            // Runs whether or not commit was reached, closing the transaction
                            // begun above.
                            db.finalizeTransaction();
                        }

                        bResult = true;
                    }

                }
            }
            catch(IOException ex) {
                {
                    try {
                        // getResponseCode can itself throw IOException; the inner catch only
                        // prints the trace and shows no toast.
                        int respCode = ((HttpsURLConnection) getUrlConnection()).getResponseCode();
                        InputStream errStream = ((HttpsURLConnection) getUrlConnection()).getErrorStream();
                        // A missing error stream is treated as an empty string.
                        String errString = errStream != null ? SrvUrlConnection.convertStreamToString(errStream) : "";

                        Log.d("Dbg1", "Udate loc. failed: " + respCode + " " + errString);
                        if (errStream != null) errStream.close();

                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginTask.this.getContext(), "Неуспешно удостоверяване на самоличността. Моля, уверете се, че въвеждате правилните потребителско име и парола и опитайте отново.", Toast.LENGTH_LONG).show();
                            }
                        });

                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();

                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginTask.this.getContext(), "Неуспешно удостоверяване на самоличността. Моля, уверете се, че въвеждате правилните потребителско име и парола и опитайте отново.", Toast.LENGTH_LONG).show();
                    }
                });

            }
            finally {
                // The connection is disconnected on every path, and this step is skipped when
                // getUrlConnection returns null.
                HttpsURLConnection connection =
                        (HttpsURLConnection) getUrlConnection();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return bResult;
        }

    }
}
