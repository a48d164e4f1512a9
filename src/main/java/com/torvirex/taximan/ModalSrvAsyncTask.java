/*
 * Server task base that shows a non-cancelable, indeterminate progress dialog from onPreExecute.
 * onPostExecute dismisses the dialog before the callback runs.
 */
package com.torvirex.taximan;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A server call that keeps a modal progress dialog over the calling activity while it runs.
 */
public abstract class ModalSrvAsyncTask extends BaseSrvAsyncTask {

    private ProgressDialog mProgressDialog;

    public ModalSrvAsyncTask(WSHTTPSUrlConnection srvConn) {
        this(srvConn, null);
    }

    public ModalSrvAsyncTask(WSHTTPSUrlConnection srvConn, OnPostExecCallback cb) {
        super(srvConn, cb);
    }

    @Override
    protected void onPreExecute() {
        // A dialog needs an activity window; with any other context the task runs without one.
        if (getContext() instanceof Activity) {
            mProgressDialog = ProgressDialog.show(getContext(), null, null, true, false);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onPostExecute(result);
    }
}
