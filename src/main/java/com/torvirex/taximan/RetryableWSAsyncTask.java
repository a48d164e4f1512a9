package com.torvirex.taximan;

import android.content.Context;

import org.json.JSONObject;

/**
 * POSTs execute(path, jsonBody) to the server, trying again up to maxRetries times while the call
 * fails; the result is true once a JSON object reply arrived, kept in getResponseJson().
 */
public class RetryableWSAsyncTask extends BaseSrvAsyncTask {

    private final int mMaxRetries;
    private JSONObject mResponseJson;

    public RetryableWSAsyncTask(Context ctx, int maxRetries) {
        this(ctx, maxRetries, null);
    }

    public RetryableWSAsyncTask(Context ctx, int maxRetries, OnPostExecCallback cb) {
        super(new WSHTTPSUrlConnection(ctx), cb);
        mMaxRetries = maxRetries;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        for (int i = 0; i <= mMaxRetries; i++) {
            try {
                mResponseJson = new JSONObject(getSrvConnection().post(params[0], params[1], 0));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public JSONObject getResponseJson() {
        return mResponseJson;
    }
}
