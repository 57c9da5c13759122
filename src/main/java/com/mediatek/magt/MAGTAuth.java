/*
 * Turns an app license, a uid and a package name into license bytes. Both entry points return null
 * at once when validateLicense reports a bad or mismatched license. Otherwise they MD5-hash the encoded uid followed by the
 * package name and pass the hash to native code or to LicenseGenerator. A null or empty license
 * becomes 20 zero bytes. LoadLicense keeps its result in the shared provider cache, while
 * ObtainValidLicense works on a private cache.
 */
package com.mediatek.magt;

import androidx.annotation.Keep;

import com.mediatek.magtlicense.AppIdHasher;

import java.security.MessageDigest;

public class MAGTAuth {
    @Keep
    public MAGTAuth() {}

    /**
     * Writes into the shared MAGTInitProvider.initCache, so the returned array also becomes that
     * cache's appLicense for every later reader. The hash needs cache.packageName, which
     * initMAGTData fills in. If the name is still null, the NullPointerException is caught and the
     * clone of the caller's license stays in the cache and is returned.
     */
    @Keep
    public static byte[] LoadLicense(int uid, byte[] appLicense) {
        byte[] localData = null;
        if (MAGTInitProvider.initCache == null) {
            MAGTInitProvider.initCache = new MAGTInitCache();
        }

        MAGTInitCache cache = MAGTInitProvider.initCache;

        try {
            if (appLicense != null && appLicense.length != 0) {
                if (MAGTService.validateLicense(appLicense) != 0) { return localData; }

                cache.appLicense = appLicense.clone();

                MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                if (messageDigest != null) {
                    messageDigest.update(AppIdHasher.encode(uid));
                    messageDigest.update(cache.packageName.getBytes());

                    byte[] leftAlignHash = messageDigest.digest();

                    // Without a loaded native library, the raw 16-byte MD5 hash itself is stored
                    // as the license.
                    cache.appLicense = NativeLibHolder.instance != null
                            ? NativeLibHolder.instance.loadMAGTNativeLicData(cache, leftAlignHash)
                            : leftAlignHash;
                }
            } else {
                cache.appLicense = new byte[20];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cache != null) {
            localData = cache.appLicense;
        }

        return localData;
    }

    @Keep
    public static byte[] ObtainValidLicense(int uid, String packageName, byte[] appLicense) {
        if (MAGTInitProvider.initCache == null) {
            MAGTInitProvider.initCache = new MAGTInitCache();
        }

        LicenseResult result = new LicenseResult();
        byte[] localData = null;
        // A fresh cache keeps this path from touching the shared initCache's license. The package
        // name is lowercased before hashing, so differently cased names give the same digest.
        MAGTInitCache cache = new MAGTInitCache();

        try {
            cache.packageName = packageName.toLowerCase();

            if (appLicense != null && appLicense.length != 0) {
                if (MAGTService.validateLicense(appLicense) != 0) { return localData; }

                cache.appLicense = appLicense.clone();

                MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                if (messageDigest != null) {
                    messageDigest.update(AppIdHasher.encode(uid));
                    messageDigest.update(cache.packageName.getBytes());

                    byte[] leftAlignHash = messageDigest.digest();

                    cache.appLicense = LicenseGenerator.generate(cache, leftAlignHash, result);
                }
            } else {
                cache.appLicense = new byte[20];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a result flagged valid leaves this method. When generate is skipped (empty input)
        // or throws, the outcome rests on the state LicenseResult starts in.
        if (result.valid) {
            localData = cache.appLicense;
        }

        return localData;
    }
}
