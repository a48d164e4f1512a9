/*
 * Loads rows into model objects and writes them back through SQLiteDatabase. findOrInstantiate
 * queries by column equality and registers the loaded model in its class's store. save inserts or
 * updates a row, then either commits the model at once or hands it to the thread's open
 * transaction. Transactions nest per thread through mOuter, and a rollback removes from the stores
 * any rows first inserted inside it.
 */
package com.torvirex.taximan.lib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.torvirex.taximan.DB;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Models over the user's database. Each stored row has one model instance (the store of its
 * class, keyed by {rowid}), so every reader of a row shares its committed observable. Work is
 * done under DB.Lock; a transaction holds it from beginTransaction to its commit or rollback.
 */
public class Database {

    public static class Exception extends RuntimeException {
        public Exception(Throwable cause) {
            super(cause);
        }
    }

    public static class Store<T extends Model> {
        /**
         * Keys are one-entry maps {rowid: text}, as built by key(); the concurrent map lets
         * putIfAbsent settle two threads loading the same row.
         */
        private final ConcurrentHashMap<HashMap<String, Object>, T> mInstances = new ConcurrentHashMap<>();

        public Map<HashMap<String, Object>, T> getInstances() {
            return mInstances;
        }
    }

    private final DB mDB;
    private final HashMap<Class<?>, Store<?>> mStores = new HashMap<>();
    private final ThreadLocal<Transaction> mTransaction = new ThreadLocal<>();

    public Database(DB db) {
        mDB = db;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Model> Store<T> getStore(Class<T> cls) {
        Store<T> store = (Store<T>) mStores.get(cls);
        if (store == null)
            mStores.put(cls, store = new Store<>());
        return store;
    }

    @SuppressWarnings("unchecked")
    private Map<HashMap<String, Object>, Model> instances(Class<? extends Model> cls) {
        return (Map<HashMap<String, Object>, Model>) getStore(cls).getInstances();
    }

    /**
     * Only the rowid decides identity; an unsaved model yields {rowid: null}.
     */
    private static HashMap<String, Object> key(Model<?> m) {
        HashMap<String, Object> key = new HashMap<>();
        key.put(Model.ROWID, m.mAttributes.get(Model.ROWID));
        return key;
    }

    static <T extends Model> T instantiate(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    /**
     * The stored model whose columns equal the criteria, or a new unsaved one holding them.
     */
    public <T extends Model> T findOrInstantiate(Class<T> cls, QueryCriteria criteria) {
        // The criteria are set on the fresh model too, so a miss returns a new model that already
        // holds them.
        T m = instantiate(cls);
        m.mDatabase = this;
        StringBuilder where = new StringBuilder();
        String[] args = new String[criteria.mValues.size()];
        int i = 0;
        // Builds e.g. "remote_id=? AND status=?" with args ["42", "3"], in the criteria's
        // insertion order, so values are bound as text.
        for (Map.Entry<String, Object> e : criteria.mValues.entrySet()) {
            where.append(i == 0 ? "" : " AND ").append(e.getKey()).append("=?");
            args[i++] = String.valueOf(e.getValue());
            // set rejects a name the model lacks with NoSuchAttributeException before any query
            // runs.
            m.set(e.getKey(), e.getValue());
        }
        acquireLock();
        // "rowid AS rowid" brings SQLite's rowid into the result under the name ROWID, so the loop
        // below copies it into the attributes.
        try (Cursor c = mDB.getReadableDatabase().rawQuery("SELECT rowid AS rowid,* FROM " + m.getTableName()
                + " WHERE " + where + " LIMIT 1", args)) {
            // On a miss the model stays out of the store; its first save puts it there.
            if (!c.moveToFirst())
                return m;
            for (int col = 0; col < c.getColumnCount(); col++)
                m.mAttributes.put(c.getColumnName(col), c.getString(col));
            m.mCommitted = new HashMap<>(m.mAttributes);
            // When the row already has an instance, that instance is returned unchanged and the
            // values just read are dropped.
            T stored = getStore(cls).getInstances().putIfAbsent(key(m), m);
            return stored != null ? stored : m;
        } catch (SQLException e) {
            throw new Exception(e);
        } finally {
            releaseLock();
        }
    }

    @SuppressWarnings("unchecked")
    void save(Model m) {
        // Read before locking: whether the model commits now or with a transaction is decided on
        // entry.
        Transaction t = mTransaction.get();
        acquireLock();
        try {
            ContentValues cv = new ContentValues();
            for (Map.Entry<String, Object> e : ((HashMap<String, Object>) m.mAttributes).entrySet())
                if (!e.getKey().equals(Model.ROWID))
                    cv.put(e.getKey(), (String) e.getValue());
            SQLiteDatabase db = mDB.getWritableDatabase();
            if (m.has(Model.ROWID)) {
                db.update(m.getTableName(), cv, "rowid=?", new String[]{m.getString(Model.ROWID)});
            } else {
                // The new rowid is kept as text so its key matches keys built from rows read
                // through the cursor.
                m.mAttributes.put(Model.ROWID, String.valueOf(db.insertOrThrow(m.getTableName(), null, cv)));
                instances(m.getClass()).put(key(m), m);
            }
            // A copy, so edits made after save do not change what a later commit publishes.
            m.mSaved = new HashMap<>(m.mAttributes);
        } catch (SQLException e) {
            throw new Exception(e);
        } finally {
            releaseLock();
        }
        // Runs after the lock is released, so observers notified by commitSaved run without it.
        if (t != null)
            t.add(m);
        else
            m.commitSaved();
    }

    /**
     * Starts a transaction of this thread; models saved until its commit are committed with it.
     */
    public Transaction beginTransaction() {
        // The lock stays held until endTransaction; each begin takes it once more and each end
        // releases it once.
        acquireLock();
        SQLiteDatabase db = mDB.getWritableDatabase();
        db.beginTransaction();
        Transaction t = new Transaction(this, db, mTransaction.get());
        mTransaction.set(t);
        return t;
    }

    void endTransaction(Transaction t, boolean rollback) {
        mTransaction.set(t.mOuter);
        if (rollback) {
            for (Model m : t.mModels) {
                // No committed rowid means the row was inserted inside this transaction. The model
                // leaves the store, and rollback strips its rowid, so a later save inserts it
                // again.
                if (!m.mCommitted.containsKey(Model.ROWID))
                    instances(m.getClass()).remove(key(m));
                m.rollback();
            }
        }
        releaseLock();
    }

    public void commit() {
        // Needs an open transaction on the calling thread, and commits the innermost one.
        mTransaction.get().commit();
    }

    /**
     * Rolls back the thread's transaction unless it was committed.
     */
    public void finalizeTransaction() {
        Transaction t = mTransaction.get();
        // Commit makes the outer transaction current, so after a commit this call rolls back that
        // outer one if there is one, and otherwise does nothing.
        if (t != null)
            t.rollback();
    }

    public void acquireLock() {
        DB.Lock.getInstance().lock();
    }

    public void releaseLock() {
        DB.Lock.getInstance().unlock();
    }
}
