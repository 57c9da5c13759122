package com.belmeno.tgpatask.transceivertool.util;

/** Byte helpers of the network probes. */
public final class NetUtil {
    private NetUtil() {}

    /** Hex text ("48656c6c6f") as the bytes it spells; a trailing odd digit is dropped. */
    public static byte[] generateBytesFromString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
