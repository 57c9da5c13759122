/*
 * Finds a ZIP archive's end-of-central-directory record by scanning backwards from the end of the
 * file, and returns the ZIP comment that follows it as a channel id. findEndOfCentralDirectory is
 * also used by ApkChannelTool to reach the central directory offset.
 */
package com.fenvitix.tools.apkchannel.v1;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** Reads the channel id of a v1-signed APK: the ZIP file comment. */
public class ApkExternalInfoTool {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;

    /** The offset of the ZIP end-of-central-directory record, or -1. */
    public static long findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        // Starts at the last place a 22-byte record fits and goes back at most 0xFFFF bytes, the
        // largest comment a 16-bit length can describe. For example, a 1000-byte file with no
        // comment is tried first at 978.
        for (long pos = length - EOCD_SIZE; pos >= 0 && pos >= length - EOCD_SIZE - 0xFFFF; pos--) {
            file.seek(pos);
            // ZIP fields are little-endian and readInt reads big-endian, so the bytes are reversed
            // before comparing.
            if (Integer.reverseBytes(file.readInt()) == EOCD_SIGNATURE) {
                // Offset 20 inside the record holds the comment length.
                file.seek(pos + 20);
                int commentLength = Short.reverseBytes(file.readShort()) & 0xFFFF;
                // A signature is accepted only if its comment ends exactly at end of file; this
                // rejects the same four bytes appearing by chance inside comment data.
                if (pos + EOCD_SIZE + commentLength == length) return pos;
            }
        }
        return -1;
    }

    /** The ZIP comment, or null when there is none. */
    public static String readChannelId(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = findEndOfCentralDirectory(file);
            if (eocd < 0) throw new IOException("not a zip file: " + apk);
            // The length is derived from the position; it equals the stored field because of the
            // check in findEndOfCentralDirectory.
            int commentLength = (int) (file.length() - eocd - EOCD_SIZE);
            if (commentLength == 0) return null;
            byte[] comment = new byte[commentLength];
            file.seek(eocd + EOCD_SIZE);
            file.readFully(comment);
            // A comment that is only whitespace becomes null.
            String channel = new String(comment, StandardCharsets.UTF_8).trim();
            return channel.isEmpty() ? null : channel;
        }
    }
}
