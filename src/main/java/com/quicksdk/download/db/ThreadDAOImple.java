/*
 * Maps ThreadInfo objects to and from rows of the thread_info table through the shared DBHelper.
 * Inserts and updates share progressValues for the columns that change while a download runs, and
 * insert alone writes the fixed ones such as url and package name. Reads go through one query
 * helper that returns rows ordered by _id and rebuilds each ThreadInfo column by column. Deletes
 * match either the package name or the row id.
 */
package com.quicksdk.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quicksdk.download.entitis.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class ThreadDAOImple implements ThreadDAO {
    private final DBHelper mHelper;

    public ThreadDAOImple(Context context) {
        mHelper = DBHelper.getInstance(context);
    }

    @Override
    public void insertThread(ThreadInfo info) {
        // Insert starts from the same four progress columns an update writes, then adds the
        // columns that never change after creation.
        ContentValues values = progressValues(info);
        values.put("url", info.getUrl());
        values.put("start_pos", info.getStart());
        values.put("package_name", info.getPackageName());
        values.put("icon", info.getIcon());
        values.put("show_name", info.getShowName());
        values.put("save_path", info.getSavePath());
        // insert returns the new row id, or -1 on failure; that value becomes the object's id so
        // later updateThread calls find the row.
        info.setId((int) mHelper.getWritableDatabase().insert(DBHelper.TABLE, null, values));
    }

    @Override
    public int updateThread(ThreadInfo info) {
        // The count is 0 when no row has this id; DownloadService.save treats that as the download
        // being gone.
        return mHelper.getWritableDatabase().update(DBHelper.TABLE, progressValues(info), "_id = ?",
                new String[]{String.valueOf(info.getId())});
    }

    /**
     * start_pos, url and the display fields are left out, so updates never overwrite them.
     */
    private ContentValues progressValues(ThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("end_pos", info.getEnd());
        values.put("finished", info.getFinished());
        values.put("is_downloaded", info.getIsDownloaded());
        values.put("last_change_time", info.getLastChangeTime());
        return values;
    }

    @Override
    public List<ThreadInfo> queryThreads(String packageName) {
        return query("package_name = ?", new String[]{packageName});
    }

    @Override
    public List<ThreadInfo> getRuningDownTask() {
        // A null selection reads every row, finished ones included; DownloadService filters on
        // is_downloaded itself.
        return query(null, null);
    }

    private List<ThreadInfo> query(String selection, String[] args) {
        List<ThreadInfo> list = new ArrayList<>();
        // Ordering by _id returns rows in insertion order, so with several rows for one package
        // the last one read is the newest.
        Cursor c = mHelper.getReadableDatabase().query(DBHelper.TABLE, null, selection, args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                // getColumnIndexOrThrow fails at once if the schema lacks a column instead of
                // reading index -1.
                ThreadInfo info = new ThreadInfo(c.getInt(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("url")),
                        c.getInt(c.getColumnIndexOrThrow("start_pos")),
                        c.getInt(c.getColumnIndexOrThrow("end_pos")),
                        c.getInt(c.getColumnIndexOrThrow("finished")),
                        c.getString(c.getColumnIndexOrThrow("package_name")),
                        c.getString(c.getColumnIndexOrThrow("icon")),
                        c.getString(c.getColumnIndexOrThrow("show_name")));
                // These three columns are not constructor arguments, so they are set afterwards.
                info.setSavePath(c.getString(c.getColumnIndexOrThrow("save_path")));
                info.setIsDownloaded(c.getInt(c.getColumnIndexOrThrow("is_downloaded")));
                info.setLastChangeTime(c.getLong(c.getColumnIndexOrThrow("last_change_time")));
                list.add(info);
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            c.close();
        }
        return list;
    }

    @Override
    public void deleteThread(String packageName) {
        // Same delete as deleteThreadBypkName: removes every row for the package.
        deleteThreadBypkName(packageName);
    }

    @Override
    public void deleteThreadBypkName(String packageName) {
        mHelper.getWritableDatabase().delete(DBHelper.TABLE, "package_name = ?", new String[]{packageName});
    }

    @Override
    public void deleteThreadById(String id) {
        mHelper.getWritableDatabase().delete(DBHelper.TABLE, "_id = ?", new String[]{id});
    }
}
