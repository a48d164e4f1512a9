package com.torvirex.taximan;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS connection to the dispatch server. The base address is BuildConfig.REST_ENDPOINT unless
 * the "<package>_prefs" key "rest_endpoint" names another. Every request carries the driver's
 * credentials from the same prefs in the X-Username, X-Password and X-Car-Number headers.
 * The server certificate is checked against the platform's trust store.
 */
public class WSHTTPSUrlConnection extends SrvUrlConnection {

    private final Context mContext;
    private HttpsURLConnection mConnection;

    public WSHTTPSUrlConnection(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Opens (without connecting) a connection to params[0], a path below the base address.
     */
    public URLConnection openUrlConnection(String... params) throws IOException, CertificateException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "_prefs", Context.MODE_PRIVATE);
        URL url = new URL(prefs.getString("rest_endpoint", BuildConfig.REST_ENDPOINT) + params[0]);

        mConnection = (HttpsURLConnection) url.openConnection();
        mConnection.setRequestProperty("X-Username", prefs.getString("username", ""));
        mConnection.setRequestProperty("X-Password", prefs.getString("password", ""));
        mConnection.setRequestProperty("X-Car-Number", prefs.getString("carNumber", ""));
        return mConnection;
    }

    public HttpsURLConnection getHTTPSUrlConnection() {
        return mConnection;
    }

    public URLConnection getUrlConnection() {
        return mConnection;
    }

    public void preparePost(String body) throws ProtocolException {
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        mConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    }

    /**
     * POSTs the JSON body to the path and returns the reply; a reply status >= 400 throws IOException.
     */
    public String post(String path, String body, int timeoutMs) throws Exception {
        try {
            openUrlConnection(path);
            if (timeoutMs > 0) {
                mConnection.setConnectTimeout(timeoutMs);
                mConnection.setReadTimeout(timeoutMs);
            }
            preparePost(body);
            DataOutputStream out = new DataOutputStream(mConnection.getOutputStream());
            out.write(body.getBytes("UTF-8"));
            out.close();
            return convertStreamToString(new BufferedInputStream(mConnection.getInputStream()));
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }
}
