package com.torvirex.taximan.lib.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A SQLite transaction of one thread (see Database.beginTransaction). On commit each model saved
 * in it takes its saved state as committed and notifies its observers; on rollback it returns
 * to its committed state.
 */
public class Transaction {
    private final Database mDatabase;
    private final SQLiteDatabase mDb;
    final Transaction mOuter;
    final Set<Model> mModels = Collections.newSetFromMap(new IdentityHashMap<Model, Boolean>());
    private boolean mFinished;

    Transaction(Database database, SQLiteDatabase db, Transaction outer) {
        mDatabase = database;
        mDb = db;
        mOuter = outer;
    }

    public void add(Model m) {
        mModels.add(m);
    }

    public void commit() {
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        mFinished = true;
        mDatabase.endTransaction(this, false);
        for (Model m : mModels)
            m.commitSaved();
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void rollback() {
        mDb.endTransaction();
        mFinished = true;
        mDatabase.endTransaction(this, true);
    }
}
