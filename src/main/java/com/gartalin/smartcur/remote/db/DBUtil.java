package com.gartalin.smartcur.remote.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of learned RF remotes: table RemoteGroupTable, one row per remote with its
 * name (groupName) and scanned address (macName). Callers write their own SQL. close() closes the
 * database; the next call opens it again.
 */
public class DBUtil {

    private static final String DB_NAME = "remote.db";
    private static final int DB_VERSION = 1;

    private static DBUtil instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private DBUtil(Context context) {
        this.context = context;
        this.helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS RemoteGroupTable("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, groupName TEXT, macName TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DBUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new DBUtil(appContext);
        }
        return instance;
    }

    public Cursor getCursor(String sql) {
        return helper.getWritableDatabase().rawQuery(sql, null);
    }

    public void execSQLDate(String sql) {
        helper.getWritableDatabase().execSQL(sql);
    }

    public void close() {
        helper.close();
    }
}
