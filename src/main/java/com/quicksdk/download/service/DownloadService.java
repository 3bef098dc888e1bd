/*
 * Runs each package's download on its own DownloadTask thread and keeps progress in thread_info so
 * a later start can pick up where it stopped. Intents arrive on the main thread. ACTION_START
 * begins a task, ACTION_STOP and ACTION_STOP_ALL set the paused flag that the worker checks after
 * each read, and ACTION_RESTART_ALL restarts every unfinished row that has a save path. A worker
 * finds a reusable row, writes into the file at the stored offset, saves progress and broadcasts
 * ACTION_UPDATE about every half second, and broadcasts ACTION_DOWNLOADEND when done. When the
 * last task ends, the service stops itself.
 */
package com.quicksdk.download.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.quicksdk.download.db.ThreadDAO;
import com.quicksdk.download.db.ThreadDAOImple;
import com.quicksdk.download.entitis.FileInfo;
import com.quicksdk.download.entitis.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// Downloads game APKs, one worker thread and one database row per package, resuming with HTTP Range.
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private final Map<String, DownloadTask> mTasks = new HashMap<>(); // touched on the main thread only
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ThreadDAO mDao;
    /**
     * Holds the newest startId; stopSelf(int) stops the service only for the latest id delivered,
     * so the finishing worker passes this one.
     */
    private int mLastStartId;

    public static File getDownloadDir(Context context) {
        // Files go to app-private storage under files/download, the directory download() creates
        // and writes into.
        return new File(context.getFilesDir(), "download");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDao = new ThreadDAOImple(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        // A null intent counts as having no action, so it falls through to the empty-map check.
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_START".equals(action)) {
            start((FileInfo) intent.getSerializableExtra("fileInfo"));
        } else if ("ACTION_STOP".equals(action)) {
            DownloadTask task = mTasks.get(((FileInfo) intent.getSerializableExtra("fileInfo")).getPackageName());
            if (task != null) task.paused = true;
        } else if ("ACTION_STOP_ALL".equals(action)) {
            for (DownloadTask task : mTasks.values()) task.paused = true;
        } else if ("ACTION_RESTART_ALL".equals(action)) {
            for (ThreadInfo t : mDao.getRuningDownTask()) {
                // Only rows still in progress with a known file path are restarted; the file name
                // is taken from the saved path so download() finds the same file.
                if (t.getIsDownloaded() == 0 && t.getSavePath() != null) {
                    start(new FileInfo(0, t.getUrl(), new File(t.getSavePath()).getName(), t.getPackageName(),
                            t.getEnd() + 1, t.getFinished(), t.getIcon(), t.getShowName()));
                }
            }
        }
        // When the command started nothing, such as a stop or an unknown action with no task
        // running, the service ends at once.
        if (mTasks.isEmpty()) stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void start(FileInfo info) {
        DownloadTask old = mTasks.get(info.getPackageName());
        // A paused task is replaced rather than kept; the new task gets the old one as previous
        // and waits for it before touching the file and the row.
        if (old != null && !old.paused) return; // already downloading
        DownloadTask task = new DownloadTask(info, old);
        mTasks.put(info.getPackageName(), task);
        task.start();
    }

    private class DownloadTask extends Thread {
        final FileInfo info;
        final Thread previous; // a paused task for the same package that may still be writing
        /**
         * volatile because the main thread sets it while the worker reads it in its loop.
         */
        volatile boolean paused;

        DownloadTask(FileInfo info, Thread previous) {
            this.info = info;
            this.previous = previous;
        }

        @Override
        public void run() {
            try {
                // join makes the paused task's last save land before this one reads the row, so
                // the two threads never write the same file at once.
                if (previous != null) previous.join();
                download();
            } catch (Exception e) {
                Log.e(TAG, "download " + info.getUrl() + " failed: " + e);
            } finally {
                // The map is touched only on the main thread, so cleanup is posted there; removing
                // by key and value leaves alone a newer task that already took this package's
                // slot.
                mHandler.post(() -> {
                    mTasks.remove(info.getPackageName(), this);
                    if (mTasks.isEmpty()) stopSelf(mLastStartId);
                });
            }
        }

        private void download() throws IOException {
            File dir = getDownloadDir(DownloadService.this);
            dir.mkdirs();
            File file = new File(dir, info.getFileName());
            ThreadInfo thread = null;
            for (ThreadInfo t : mDao.queryThreads(info.getPackageName())) {
                // A row is reused only if it is unfinished, has the same url, and its file is
                // still on disk; the last match wins.
                if (t.getIsDownloaded() == 0 && info.getUrl().equals(t.getUrl()) && file.exists()) thread = t;
            }
            // Without a reusable row, every row for the package is deleted so a fresh one can be
            // inserted and the download starts at byte 0.
            if (thread == null) mDao.deleteThread(info.getPackageName());
            int offset = thread == null ? 0 : thread.getFinished();

            HttpURLConnection conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Example: with 4096 bytes saved the request asks for bytes=4096- and expects 206
            // Partial Content.
            if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
            try {
                int code = conn.getResponseCode();
                // A 200 reply carries the whole file in spite of the Range header, so the offset
                // drops to 0 and the file is written from the start.
                if (code == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                int total = conn.getContentLength();
                // The Content-Length of a 206 covers only the remaining bytes; 4096 saved plus
                // 5904 remaining gives 10000, so end becomes 9999.
                if (total >= 0) total += offset; // else unknown: end stays -1 until the stream ends
                if (thread == null) {
                    // A new row starts at 0 and records end as -1 when the length is unknown.
                    thread = new ThreadInfo(0, info.getUrl(), 0, Math.max(total, 0) - 1, 0, info.getPackageName(),
                            info.getIcon(), info.getShowName());
                    thread.setSavePath(file.getAbsolutePath());
                    thread.setLastChangeTime(System.currentTimeMillis() / 1000);
                    mDao.insertThread(thread);
                } else if (total >= 0) {
                    thread.setEnd(total - 1);
                }
                thread.setFinished(offset);

                byte[] buf = new byte[8192];
                int finished = offset, len, lastFinished = offset;
                long lastTime = System.currentTimeMillis();
                try (InputStream in = conn.getInputStream(); RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    // A fresh download truncates any leftover file so no stale bytes stay past the
                    // new end.
                    if (offset == 0) raf.setLength(0);
                    raf.seek(offset);
                    while ((len = in.read(buf)) != -1) {
                        raf.write(buf, 0, len);
                        finished += len;
                        long now = System.currentTimeMillis();
                        // Progress is saved and broadcast at most about every 500 ms, and at once
                        // on pause so the offset is stored before the thread exits.
                        if (paused || now - lastTime >= 500) {
                            thread.setFinished(finished);
                            if (!save(thread) || paused) return; // row deleted (cancelled) or paused
                            // Speed is bytes since the last report per elapsed millisecond times
                            // 1000; 256000 bytes over 500 ms gives 512000 B/s.
                            sendUpdate(thread, (finished - lastFinished) * 1000L / (now - lastTime));
                            lastTime = now;
                            lastFinished = finished;
                        }
                    }
                }
                thread.setFinished(finished);
                // With no Content-Length, the number of bytes read becomes the file size.
                if (total < 0) thread.setEnd(finished - 1);
                // Fewer bytes than the known size means the stream ended early; progress is saved
                // for a later resume and the failure goes to the catch in run.
                if (finished <= thread.getEnd()) {
                    save(thread);
                    throw new IOException("connection closed at " + finished + " of " + (thread.getEnd() + 1));
                }
                thread.setIsDownloaded(1);
                // If the row was deleted in the meantime, the task ends quietly without the
                // completion broadcasts.
                if (!save(thread)) return;
                sendUpdate(thread, 0);
                Intent end = new Intent("ACTION_DOWNLOADEND");
                // setPackage limits the broadcast to receivers inside this app.
                end.setPackage(getPackageName());
                end.putExtra("packageName", info.getPackageName());
                end.putExtra("downUrl", info.getUrl());
                sendBroadcast(end);
            } finally {
                conn.disconnect();
            }
        }
    }

    private boolean save(ThreadInfo thread) {
        // Every save stamps the change time in seconds before the update.
        thread.setLastChangeTime(System.currentTimeMillis() / 1000);
        // 0 rows changed means the row is gone, and callers stop writing.
        return mDao.updateThread(thread) > 0;
    }

    private void sendUpdate(ThreadInfo thread, long bytesPerSecond) {
        long total = thread.getEnd() + 1;
        Intent intent = new Intent("ACTION_UPDATE");
        intent.setPackage(getPackageName());
        // Percent done as a float; with an unknown size (end -1, total 0) it reports 0 instead of
        // dividing by zero.
        intent.putExtra("finished", total > 0 ? thread.getFinished() * 100f / total : 0f);
        intent.putExtra("packageName", thread.getPackageName());
        intent.putExtra("totalSize", total);
        intent.putExtra("downloadedSize", (long) thread.getFinished());
        String speed;
        // Example: 1572864 B/s is over 1 MiB and shows as "1.5 MB/s", 2048 shows "2.0 KB/s", and
        // 1024 or less stays in bytes.
        if (bytesPerSecond > 1024 * 1024) {
            speed = String.format("%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0));
        } else if (bytesPerSecond > 1024) {
            speed = String.format("%.1f KB/s", bytesPerSecond / 1024.0);
        } else {
            speed = bytesPerSecond + " B/s";
        }
        intent.putExtra("downloadSpeed", speed);
        sendBroadcast(intent);
    }
}
