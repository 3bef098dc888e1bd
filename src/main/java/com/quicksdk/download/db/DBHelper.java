/*
 * Opens the single-table SQLite database download.db, version 1, which stores download progress
 * rows, through one process-wide helper instance.
 */
package com.quicksdk.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Package-private so the DAO in this package names the same table that onCreate creates.
     */
    static final String TABLE = "thread_info";
    private static DBHelper sHelper;

    private DBHelper(Context context) {
        super(context, "download.db", null, 1);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (sHelper == null) {
            // Only the application context is kept, so the singleton holds no reference to the
            // caller's Activity.
            sHelper = new DBHelper(context.getApplicationContext());
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, url text,"
                + " start_pos integer, end_pos integer, finished integer, package_name text, icon text,"
                + " show_name text, save_path text, is_downloaded integer, last_change_time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
