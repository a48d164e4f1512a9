/*
 * Sets up the SQLite schema at version 35: a new database is built by running nine SQL scripts in
 * order, and an upgrade reaching 35 applies the orders timestamp script.
 */
package com.torvirex.taximan;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBV23 extends DBV2 {
    static final int DB_VERSION = 35;
    Context mContext;

    public DBV23(Context context, int userId) {
        super(context, userId, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executeSQLScript(db, "db_user_ddl.sql");
        executeSQLScript(db, "db_setting.sql");
        executeSQLScript(db, "db_message_ddl.sql");
        executeSQLScript(db, "db_city_ddl.sql");
        executeSQLScript(db, "db_district_ddl.sql");
        executeSQLScript(db, "db_address_ddl.sql");
        executeSQLScript(db, "db_orders_ddl.sql");
        executeSQLScript(db, "db_setting_dml.sql");
        executeSQLScript(db, "db_session.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade whose target is 35 does anything: 34 to 35 runs db_orders_ts_local.sql,
        // while any other target version leaves the schema untouched.
        if (newVersion == DB_VERSION) {
            // When no orders table exists, all of the app's user data is cleared through
            // ActivityManager, and the script below still runs on this db afterwards.
            if (!tableExists("orders", db)) {
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.clearApplicationUserData(); // note: it has a return value!
            }
            executeSQLScript(db, "db_orders_ts_local.sql");
        }
    }
}
