// Stand-in for the Qiniu short-video SDK's PLShortVideoTranscoder (video codec SDK, not available here): copies the source to the destination unchanged.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PLShortVideoTranscoder {

    public static final int ERROR_IO = -1;

    private final String srcPath;
    private final String destPath;

    public PLShortVideoTranscoder(Context context, String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    // Width, height, bitrate and reverse are ignored: the copy is not re-encoded.
    public boolean transcode(int width, int height, int bitrate, boolean reverse, final PLVideoSaveListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long total = new File(srcPath).length();
                long done = 0;
                try (InputStream in = new FileInputStream(srcPath);
                     OutputStream out = new FileOutputStream(destPath)) {
                    listener.onProgressUpdate(0f);
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        listener.onProgressUpdate(total > 0 ? (float) done / total : 1f);
                    }
                } catch (Exception e) {
                    Log.e("PLShortVideoTranscoder", "copy failed", e);
                    listener.onSaveVideoFailed(ERROR_IO);
                    return;
                }
                listener.onProgressUpdate(1f);
                listener.onSaveVideoSuccess(destPath);
            }
        }).start();
        return true;
    }
}
