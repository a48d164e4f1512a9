/*
 * Database helper built on the DBV23 schema, plus a process-wide Lock created lazily by a
 * synchronized getInstance, so concurrent first calls share one instance.
 */
package com.torvirex.taximan;

import android.content.Context;

public class DB extends DBV23 {
    public DB(Context context, int userId) {
        super(context, userId);
    }

    public static class Lock extends ext.Lock {
        static private Lock sInstance = null;

        private Lock() {
            super();
        }

        public static synchronized Lock getInstance() {
            if (sInstance == null) {
                sInstance = new Lock();
            }
            return sInstance;
        }
    }
}
