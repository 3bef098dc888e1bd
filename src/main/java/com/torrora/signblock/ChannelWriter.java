package com.torrora.signblock;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// Writes the channel into the APK Signing Block (Walle format: id 0x71777777, value {"channel":"..."}).
public final class ChannelWriter {
    static final int CHANNEL_ID = 0x71777777;

    private ChannelWriter() {
    }

    public static void put(File apk, String channel) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            SigningBlock b = SigningBlock.read(f);
            b.pairs.put(CHANNEL_ID, ("{\"channel\":" + JSONObject.quote(channel) + "}").getBytes(StandardCharsets.UTF_8));
            byte[] block = b.toBytes();
            // central directory and EOCD move behind the new block; the EOCD points at the new CD offset
            byte[] tail = SigningBlock.load(f, b.cdOffset, (int) (f.length() - b.cdOffset)).array();
            long newCdOffset = b.blockOffset + block.length;
            ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) (b.eocdOffset - b.cdOffset) + 16, (int) newCdOffset);
            f.seek(b.blockOffset);
            f.write(block);
            f.write(tail);
            f.setLength(newCdOffset + tail.length);
        }
    }
}
