// Replacement for the customer-service plugin's CommonUtils (service SDK, not available here): Base64 of files and bitmaps.
package com.qk.plugin.customservice.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {

    public static String file2Base64(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // JPEG of the bitmap; the more images sent together, the lower the quality.
    public static String bitmap2Base64(Bitmap bitmap, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(40, 90 - 10 * count), out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
