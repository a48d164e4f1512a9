package com.torvirex.taximan.transport.dbsync;

import android.content.Context;

import com.torvirex.taximan.Application;
import com.torvirex.taximan.WSHTTPSUrlConnection;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.lib.db.Transaction;
import com.torvirex.taximan.lib.db.modelrepr.json.Extractor;
import com.torvirex.taximan.lib.db.modelrepr.json.Reader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Commits a local change to models through the server. On its own thread, tryCommit() reaches
 * the desired state inside a DB transaction, saves the models it took through ref()/find() and
 * POSTs their model JSON ("Models"), with the request entries, to the path. A reply with
 * "Accepted":true is accepted: the models it carries are read back and the transaction is
 * committed. Otherwise, or when the state is not attained, it is rolled back (rejected). When
 * no reply comes after maxRetries further tries (each waiting up to timeoutSec), or the work
 * throws, it is rolled back too (failure). Models without a table (LatLng) are only sent.
 * The callbacks run on the task's thread; onFinally runs last in every case.
 */
public class DbCommitTask2 {

    public static final String KEY_ACCEPTED = "Accepted";

    public abstract static class DesiredState {
        DbCommitTask2 mTask;

        public DbCommitTask2 getTask() {
            return mTask;
        }

        public abstract boolean tryAttain();
    }

    public abstract static class Result {
        public void onChangesAccepted() {
        }

        public void onChangesRejected() {
        }

        public void onFailure() {
        }

        public void onFinally() {
        }
    }

    private final Context mContext;
    private final String mPath;
    private final int mMaxRetries;
    private final int mTimeoutSec;
    private final DesiredState mDesiredState;
    private final Result mResult;
    private final JSONObject mRq;
    private final Map<String, Object> mAdditionalEntries;
    private final Set<Model> mModels = Collections.newSetFromMap(new IdentityHashMap<Model, Boolean>());

    public DbCommitTask2(Context ctx, String path, int maxRetries, int timeoutSec, DesiredState desiredState) {
        this(ctx, path, maxRetries, timeoutSec, desiredState, new Result() {}, null, null);
    }

    public DbCommitTask2(Context ctx, String path, int maxRetries, int timeoutSec, DesiredState desiredState,
                         Map<String, Object> additionalEntries) {
        this(ctx, path, maxRetries, timeoutSec, desiredState, new Result() {}, null, additionalEntries);
    }

    public DbCommitTask2(Context ctx, String path, int maxRetries, int timeoutSec, DesiredState desiredState,
                         Result result, JSONObject rq) {
        this(ctx, path, maxRetries, timeoutSec, desiredState, result, rq, null);
    }

    private DbCommitTask2(Context ctx, String path, int maxRetries, int timeoutSec, DesiredState desiredState,
                          Result result, JSONObject rq, Map<String, Object> additionalEntries) {
        mContext = ctx;
        mPath = path;
        mMaxRetries = maxRetries;
        mTimeoutSec = timeoutSec;
        mDesiredState = desiredState;
        mDesiredState.mTask = this;
        mResult = result;
        mRq = rq;
        mAdditionalEntries = additionalEntries;
    }

    /**
     * Takes the model into the change set and returns it; the desired values are set on it.
     */
    public <T extends Model> T ref(T model) {
        mModels.add(model);
        return model;
    }

    public <T extends Model> T find(Class<T> cls, QueryCriteria criteria) throws Database.Exception {
        return ref(Application.getInstance().getDatabase().findOrInstantiate(cls, criteria));
    }

    public void tryCommit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                commit();
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private void commit() {
        Database db = Application.getInstance().getDatabase();
        Transaction t = db.beginTransaction();
        // true: accepted, false: rejected, null: failure
        Boolean accepted = null;
        try {
            boolean attained = mDesiredState.tryAttain();
            JSONArray models = new JSONArray();
            for (Model m : mModels) {
                if (m.getTableName() != null)
                    m.save();
                JSONObject json = new JSONObject().put(Reader.KEY_MODEL, m.getClass().getSimpleName());
                for (String name : (Iterable<String>) m.getFieldNames())
                    json.put(name, m.getString(name));
                models.put(json);
            }
            JSONObject rq = mRq != null ? new JSONObject(mRq.toString()) : new JSONObject();
            if (mAdditionalEntries != null)
                for (Map.Entry<String, Object> e : mAdditionalEntries.entrySet())
                    rq.put(e.getKey(), e.getValue());
            rq.put(Reader.KEY_MODELS, models);

            JSONObject reply = null;
            for (int i = 0; attained && i <= mMaxRetries && reply == null; i++) {
                try {
                    reply = new JSONObject(new WSHTTPSUrlConnection(mContext).post(mPath, rq.toString(), mTimeoutSec * 1000));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!attained || reply != null && !reply.optBoolean(KEY_ACCEPTED)) {
                accepted = false;
            } else if (reply != null) {
                Reader reader = new Reader(db);
                for (JSONObject json : new Extractor(reply).getModelsJSON()) {
                    Model m = reader.readModel(json, true);
                    if (m != null)
                        m.save();
                }
                t.commit();
                accepted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!t.isFinished())
                t.rollback();
        }
        try {
            if (accepted == null)
                mResult.onFailure();
            else if (accepted)
                mResult.onChangesAccepted();
            else
                mResult.onChangesRejected();
        } finally {
            mResult.onFinally();
        }
    }
}
