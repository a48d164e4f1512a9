package com.torvirex.taximan.transport.dbsync;

import android.content.Context;

import com.torvirex.taximan.lib.db.Model;

/**
 * The first form of DbCommitTask2: the desired state is a Runnable whose run() reaches it, and
 * the extra models given are sent with the change. Each try waits up to 8 s, as order steps do.
 */
public class DbCommitTask extends DbCommitTask2 {

    public abstract static class Runnable extends DbCommitTask2.DesiredState {
        public abstract boolean run();

        @Override
        public boolean tryAttain() {
            return run();
        }

        @Override
        public DbCommitTask getTask() {
            return (DbCommitTask) super.getTask();
        }
    }

    public abstract static class Result extends DbCommitTask2.Result {
    }

    public DbCommitTask(Context ctx, String path, int maxRetries, Runnable runnable, Result result, Model... models) {
        super(ctx, path, maxRetries, 8, runnable, result, null);
        for (Model m : models)
            ref(m);
    }
}
