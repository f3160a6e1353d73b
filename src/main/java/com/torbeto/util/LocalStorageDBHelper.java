package com.torbeto.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The key-value store behind StringCache: one table kv_stor, one row per key.
 */
public class LocalStorageDBHelper extends SQLiteOpenHelper {
    /**
     * onCreate runs only when the file does not exist yet; a higher version calls onUpgrade, which
     * leaves the table as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public LocalStorageDBHelper(Context context, String dbName) {
        // dbName is the database file name; null gives the default cursor factory.
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is UNIQUE so an insert with CONFLICT_REPLACE replaces the row of the same key.
        db.execSQL("CREATE TABLE kv_stor (key TEXT UNIQUE NOT NULL, value TEXT, update_time INTEGER, expire_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
