/*
 * Per-user SQLiteOpenHelper base: subclasses build and upgrade their schema by running asset
 * scripts through executeSQLScript, and can check for a table with tableExists.
 */
package com.torvirex.taximan;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The database of one user, file "taximan_{userId}.db". Its schema comes from the SQL scripts in
 * the assets, each a list of statements ended by ';'.
 */
public abstract class DBV2 extends SQLiteOpenHelper {
    private final Context mAssetsContext;

    public DBV2(Context context, int userId, int version) {
        // For example userId 42 opens taximan_42.db, so each user's data stays in its own file.
        super(context, "taximan_" + userId + ".db", null, version);
        mAssetsContext = context;
    }

    public void executeSQLScript(SQLiteDatabase db, String name) {
        String script;

        try (InputStream in = mAssetsContext.getAssets().open(name)) {
            script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            // Read failures become the unchecked SQLException, so they surface like any other
            // schema error.
            throw new SQLException("Cannot read " + name, e);
        }

        // Splitting on every ';' means a statement may not hold a ';' of its own, as in a string
        // literal or trigger body.
        for (String statement : script.split(";")) {
            if (statement.trim().length() > 0)
                db.execSQL(statement);
        }
    }

    public boolean tableExists(String table, SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.moveToFirst();
        }
    }
}
