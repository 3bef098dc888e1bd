// Stand-in for Tencent VasDolly's ChannelReaderUtil (channel packaging library): reads the channel string stored under id 0x881155ff in the app's APK Signing Block; null when absent.
package com.tencent.vasdolly.helper;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class ChannelReaderUtil {
    private static final int CHANNEL_ID = 0x881155ff;

    public static String getChannel(Context context) {
        try (RandomAccessFile f = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            long len = f.length();
            int n = (int) Math.min(len, 22 + 0xffff);
            ByteBuffer tail = read(f, len - n, n);
            int i = n - 22;
            while (i >= 0 && (tail.getInt(i) != 0x06054b50 || i + 22 + (tail.getShort(i + 20) & 0xffff) != n)) i--;
            if (i < 0) return null;
            long cd = tail.getInt(i + 16) & 0xffffffffL; // end of central directory -> central directory offset
            ByteBuffer footer = read(f, cd - 24, 24);
            if (!"APK Sig Block 42".equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) return null;
            long size = footer.getLong(0);
            ByteBuffer pairs = read(f, cd - size, (int) size - 24); // pairs only
            while (pairs.remaining() >= 12) {
                int valueLen = (int) pairs.getLong() - 4;
                int id = pairs.getInt();
                if (id == CHANNEL_ID) {
                    byte[] value = new byte[valueLen];
                    pairs.get(value);
                    return new String(value, StandardCharsets.UTF_8);
                }
                pairs.position(pairs.position() + valueLen);
            }
        } catch (Exception e) {
            // not an APK with a signing block
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile f, long offset, int count) throws java.io.IOException {
        byte[] bytes = new byte[count];
        f.seek(offset);
        f.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
