package com.fenvitix.tools.apkchannel.v2;

import com.fenvitix.tools.apkchannel.v1.ApkExternalInfoTool;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Reads the channel id of a v2-signed APK: the value of the channel entry in the APK Signing Block. */
public class ApkChannelTool {
    /** The id of the channel entry in the APK Signing Block. */
    public static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final String MAGIC = "APK Sig Block 42";

    /** The channel id, or null when the APK has no signing block or no channel entry. */
    public static String readChannel(String apkPath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apkPath, "r")) {
            long eocd = ApkExternalInfoTool.findEndOfCentralDirectory(file);
            if (eocd < 0) throw new IOException("not a zip file: " + apkPath);
            file.seek(eocd + 16);
            long centralDir = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
            if (centralDir < 24) return null;
            ByteBuffer footer = read(file, centralDir - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) return null;
            long blockStart = centralDir - blockSize - 8;
            if (blockStart < 0 || blockSize > Integer.MAX_VALUE) return null;
            // the pairs lie between the leading size field and the footer
            ByteBuffer pairs = read(file, blockStart + 8, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long pairLength = pairs.getLong();
                int id = pairs.getInt();
                int valueLength = (int) (pairLength - 4);
                if (valueLength < 0 || valueLength > pairs.remaining()) return null;
                if (id == CHANNEL_BLOCK_ID) {
                    byte[] value = new byte[valueLength];
                    pairs.get(value);
                    return new String(value, StandardCharsets.UTF_8);
                }
                pairs.position(pairs.position() + valueLength);
            }
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
