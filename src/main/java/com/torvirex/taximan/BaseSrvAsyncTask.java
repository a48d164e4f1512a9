/*
 * Base of the server tasks: a subclass writes doInBackground and reaches the server through these
 * helpers, each forwarding to the one WSHTTPSUrlConnection given at construction. A request goes
 * openUrlConnection, then preparePost, then work on getUrlConnection, which returns the connection
 * opened last, so the steps of two requests must not interleave on one connection. onPostExecute
 * hands doInBackground's result to the callback.
 */
package com.torvirex.taximan;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * A server call run off the main thread: execute(path, body...) gives doInBackground its
 * arguments, and the optional callback gets the result after onPostExecute.
 */
public abstract class BaseSrvAsyncTask extends AsyncTask<String, Void, Boolean> {

    public interface OnPostExecCallback {
        void onPostExec(Boolean result);
    }

    private final WSHTTPSUrlConnection mSrvConn;
    private final OnPostExecCallback mCallback;

    public BaseSrvAsyncTask(WSHTTPSUrlConnection srvConn, OnPostExecCallback cb) {
        mSrvConn = srvConn;
        mCallback = cb;
    }

    /**
     * Reads the whole stream as UTF-8 text; an empty stream gives an empty string.
     */
    public static String convertStreamToString(InputStream is) {
        return SrvUrlConnection.convertStreamToString(is);
    }

    public WSHTTPSUrlConnection getSrvConnection() {
        return mSrvConn;
    }

    public Context getContext() {
        return mSrvConn.getContext();
    }

    public URLConnection openUrlConnection(String... params) throws IOException, CertificateException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return mSrvConn.openUrlConnection(params);
    }

    public void preparePost(String body) throws ProtocolException {
        mSrvConn.preparePost(body);
    }

    public URLConnection getUrlConnection() {
        return mSrvConn.getUrlConnection();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback is optional; with null the result is dropped.
        if (mCallback != null) {
            mCallback.onPostExec(result);
        }
    }
}
