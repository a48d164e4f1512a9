package com.torvirex.taximan;

import android.content.Context;

import org.json.JSONObject;

/**
 * POSTs execute(path, jsonBody) to the server; the result is true when the reply is a JSON object.
 */
public class GenericModalPOSTWSAsyncTask extends ModalSrvAsyncTask {

    public GenericModalPOSTWSAsyncTask(Context ctx, OnPostExecCallback cb) {
        super(new WSHTTPSUrlConnection(ctx), cb);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            new JSONObject(getSrvConnection().post(params[0], params[1], 0));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
