package com.mediatek.magtlicense;

/** Encodes an app id as the bytes hashed into a license key. */
public final class AppIdHasher {
    public static byte[] encode(int appId) {
        return AesCbcHelper.intToBytes(appId);
    }
}
