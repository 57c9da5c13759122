/*
 * Stand-in for the license decoder of the native SDK library (libmagtsdk, the host's). It always
 * refuses: the result stays invalid and no license is given.
 */
package com.mediatek.magt;

public final class LicenseGenerator {
    public static byte[] generate(MAGTInitCache cache, byte[] key, LicenseResult result) {
        result.valid = false;
        return null;
    }
}
