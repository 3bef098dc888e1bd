/*
 * Locates and parses the APK Signing Block of a ZIP file and can serialise it back. read() finds
 * the end-of-central-directory record and takes the central directory offset from it. It then
 * checks the 24-byte footer just before that offset and parses the id-value pairs into an
 * insertion-ordered map. toBytes() rebuilds the block from that map. The three offsets are set
 * only by read(), and ChannelWriter uses them to place the rebuilt block and the central
 * directory.
 */
package com.torrora.signblock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

// The APK Signing Block of an APK: id-value pairs stored just before the ZIP central directory.
final class SigningBlock {
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    long eocdOffset;
    long cdOffset;
    long blockOffset;
    final Map<Integer, byte[]> pairs = new LinkedHashMap<>();

    static SigningBlock read(RandomAccessFile f) throws IOException {
        SigningBlock b = new SigningBlock();
        long len = f.length();
        // The EOCD record is 22 bytes plus a comment of at most 0xffff bytes, so it lies within
        // this many bytes of the end.
        int n = (int) Math.min(len, 22 + 0xffff);
        ByteBuffer tail = load(f, len - n, n);
        // The scan walks backwards for the EOCD signature whose comment length makes the record
        // end exactly at end of file. This skips signature bytes that happen to sit inside a
        // comment.
        int i = n - 22;
        while (i >= 0 && (tail.getInt(i) != 0x06054b50 || i + 22 + (tail.getShort(i + 20) & 0xffff) != n)) i--;
        if (i < 0) throw new IOException("not a zip file");
        b.eocdOffset = len - n + i;
        b.cdOffset = tail.getInt(i + 16) & 0xffffffffL;
        if (b.cdOffset < 32) throw new IOException("no APK signing block");
        ByteBuffer footer = load(f, b.cdOffset - 24, 24);
        long size = footer.getLong(0);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI || size < 24 || size > b.cdOffset - 8) {
            throw new IOException("no APK signing block");
        }
        // size counts everything after the leading 8-byte size field, so the block starts size + 8
        // bytes before the central directory.
        b.blockOffset = b.cdOffset - size - 8;
        // size + 8 minus the 24-byte footer leaves size - 16 bytes: the leading size field and all
        // pairs.
        ByteBuffer block = load(f, b.blockOffset, (int) size - 16);
        if (block.getLong() != size) throw new IOException("bad APK signing block");
        while (block.remaining() >= 12) {
            // Each pair holds an 8-byte length that counts the 4-byte id plus the value, then the
            // id, then the value.
            int pairLen = (int) block.getLong();
            int id = block.getInt();
            byte[] value = new byte[pairLen - 4];
            block.get(value);
            b.pairs.put(id, value);
        }
        return b;
    }

    // The whole block as it is written before the central directory.
    byte[] toBytes() {
        int pairsLen = 0;
        for (byte[] v : pairs.values()) pairsLen += 12 + v.length;
        long size = pairsLen + 24;
        ByteBuffer out = ByteBuffer.allocate(pairsLen + 32).order(ByteOrder.LITTLE_ENDIAN);
        out.putLong(size);
        for (Map.Entry<Integer, byte[]> e : pairs.entrySet()) {
            out.putLong(e.getValue().length + 4).putInt(e.getKey()).put(e.getValue());
        }
        out.putLong(size).putLong(MAGIC_LO).putLong(MAGIC_HI);
        return out.array();
    }

    static ByteBuffer load(RandomAccessFile f, long offset, int count) throws IOException {
        byte[] bytes = new byte[count];
        f.seek(offset);
        f.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
