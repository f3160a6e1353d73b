/*
 * Stores string values under "cache:"-prefixed keys in the kv_stor table of a SQLite database
 * chosen per user key. Get reads the first matching value and Set inserts or replaces a row. Both
 * share static connections that getDB reopens whenever the database name changes. Errors are
 * swallowed, so Get returns null and Set does nothing.
 */
package com.torbeto.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StringCache {
    /**
     * Shared across all calls; db_name_ records which database file these handles belong to.
     */
    private static SQLiteDatabase db_write = null;
    private static SQLiteDatabase db_read = null;

    private static String db_name_ = null;

    public static final String DATABASE_NAME = "localStorage";

    public static String Get(Context context,String cacheName) {
        String rs = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDB(context, false);
            cursor = db.query("kv_stor",
                    new String[]{"value"},
                    "key = ?",
                    new String[]{"cache:" + cacheName},
                    null, null, null);

            int count = cursor.getCount();
            if (count == 0) {
                rs = null;
            } else {
                // Only the first matching row is read, even when the logged count is greater than
                // one.
                cursor.moveToNext();
                rs = cursor.getString(0);
                Log.d("db","find cache, key = " + "cache:" + cacheName + ", count = " + count + ", value = " + rs);

            }
        } catch (Throwable t) {
            rs = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rs;
    }

    public static void Set(Context context,String cacheName, String value) {
        try {
            SQLiteDatabase db = getDB(context, true);
            long currentMilliseconds = System.currentTimeMillis();
            ContentValues content = new ContentValues();
            content.put("key", "cache:" + cacheName);
            content.put("value", value);
            content.put("update_time", currentMilliseconds);
            // Expiry is stored as 60 days from now; reading does not enforce it.
            content.put("expire_time", currentMilliseconds + 60L * 24 * 60 * 60 * 1000);

            // Replaces a conflicting row instead of failing; the returned rowid is -1 on error.
            long rowid = db.insertWithOnConflict("kv_stor", null, content, SQLiteDatabase.CONFLICT_REPLACE);

            Log.d("db","key-value updated, rowid = " + Long.toString(rowid) + ", key = " + "cache:" + cacheName);

        } catch (Throwable t) {
        }
    }

    /**
     * The file name is DATABASE_NAME, a dash, the value from CommonHelper.getUkey and ".db", e.g.
     * "localStorage-u1.db" for key "u1". A different name closes both old handles and opens new
     * ones.
     */
    private static SQLiteDatabase getDB(Context context, boolean for_write) {
        String db_name = null;
        String ukey = CommonHelper.getUkey(context);
        db_name = DATABASE_NAME + "-" + ukey + ".db";

        if (db_write == null || !db_name.equals(db_name_)) {
            db_name_ = db_name;
            if (db_write != null) {
                db_write.close();
            }
            if (db_read != null) {
                db_read.close();
            }
            LocalStorageDBHelper helper = new LocalStorageDBHelper(context, db_name);
            db_write = helper.getWritableDatabase();
            db_read = helper.getReadableDatabase();
            // The recursive call always takes the else branch, because db_write is now set and the
            // name matches.
            return getDB(context, for_write);
        } else {
            return  for_write ? db_write : db_read;
        }
    }
}
