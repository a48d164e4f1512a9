package com.torvirex.taximan.lib.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * One row of a table. Attributes are kept by column name as text (or null); "rowid" is the row's
 * SQLite rowid once it is stored. The committed state is the row as of the last commit. A commit
 * that changes it notifies getCommittedObservable() with Model[]{committed, before}, two copies
 * of this model's class.
 */
public class Model<T> implements Cloneable {

    public static class NoSuchAttributeException extends RuntimeException {
        public NoSuchAttributeException(String name) {
            super(name);
        }
    }

    static class CommittedObservable extends Observable {
        void publish(Object arg) {
            setChanged();
            notifyObservers(arg);
        }
    }

    public static final String ROWID = "rowid";

    private final String mTableName;
    private final List<String> mFieldNames;
    HashMap<String, Object> mAttributes = new HashMap<>();
    HashMap<String, Object> mCommitted = new HashMap<>();
    // written by save(), not committed yet
    HashMap<String, Object> mSaved;
    CommittedObservable mCommittedObservable = new CommittedObservable();
    Database mDatabase;

    protected Model(String tableName, String... fieldNames) {
        mTableName = tableName;
        mFieldNames = Arrays.asList(fieldNames);
    }

    public String getTableName() {
        return mTableName;
    }

    public List<String> getFieldNames() {
        return mFieldNames;
    }

    private Object get(String name) {
        if (!name.equals(ROWID) && !mFieldNames.contains(name))
            throw new NoSuchAttributeException(name);
        return mAttributes.get(name);
    }

    public boolean has(String name) {
        return mAttributes.get(name) != null;
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Long.valueOf((String) v);
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : Integer.valueOf((String) v);
    }

    public void set(String name, Object value) {
        get(name);
        mAttributes.put(name, value == null ? null : String.valueOf(value));
    }

    public boolean isDirty() {
        return !mAttributes.equals(mCommitted);
    }

    /**
     * Writes the row (insert, or update by rowid). Within the thread's transaction the change is
     * committed with it; otherwise at once.
     */
    public void save() {
        mDatabase.save(this);
    }

    public HashMap<String, Object> getCommittedState() {
        return mCommitted;
    }

    public Observable getCommittedObservable() {
        return mCommittedObservable;
    }

    void commitSaved() {
        if (mSaved == null)
            return;
        HashMap<String, Object> before = mCommitted;
        mCommitted = mSaved;
        mSaved = null;
        if (!before.equals(mCommitted))
            mCommittedObservable.publish(new Model[]{copyOf(mCommitted), copyOf(before)});
    }

    void rollback() {
        mSaved = null;
        mAttributes = new HashMap<>(mCommitted);
    }

    private Model<T> copyOf(HashMap<String, Object> attributes) {
        try {
            @SuppressWarnings("unchecked")
            Model<T> m = (Model<T>) clone();
            m.mAttributes = new HashMap<>(attributes);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Model<?>) o).mAttributes.equals(mAttributes);
    }

    @Override
    public int hashCode() {
        return mAttributes.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mAttributes;
    }
}
