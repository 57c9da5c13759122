/*
 * Checks the license format and hash check, the init and MAGTAuth paths that refuse licenses, and
 * the license request MAGTAppLicense builds. wellFormed builds a 40-byte license whose last 16
 * bytes are the MD5 of its first 24, so it passes the format check, and changing one byte breaks
 * the hash. The request test gives the package a signature and checks the layout of the Base64
 * payload.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.util.Base64;

import com.mediatek.magtlicense.MAGTAppLicense;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/** License checks: format and hash, the decoder's refusal, and the encrypted license request. */
@RunWith(RobolectricTestRunner.class)
public class MAGTLicenseTest {
    /**
     * Same package as the provider authority used in setup.
     */
    static final String PKG = "com.ixtefen.game.nfsm";

    /** A license of the right form: the "AL@{" header, a body, then the MD5 of both. */
    static byte[] wellFormed() throws Exception {
        // 24 bytes of header and body, then 16 bytes of MD5 digest.
        byte[] lic = new byte[40];
        lic[0] = 65;
        lic[1] = 76;
        lic[2] = 64;
        lic[3] = 123;
        lic[10] = (byte) 0x80;
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Only bytes 0 to 23 are hashed, so the digest written at 24 is not part of its own input.
        md.update(lic, 0, 24);
        System.arraycopy(md.digest(), 0, lic, 24, 16);
        return lic;
    }

    @Before
    public void start() {
        Robolectric.setupContentProvider(MAGTInitProvider.class, "com.ixtefen.game.nfsm.magtinitprovider");
        ShadowServiceManager.addBinderService("magt", IMagtService.class,
                Robolectric.buildService(LocalMAGTService.class).create().get().binder);
        // Closes any session left by an earlier test so init starts from a closed state.
        MAGTServiceAPI.release(0);
    }

    @Test
    public void licensesAreRefusedWithoutAValidDecode() throws Exception {
        byte[] lic = wellFormed();
        assertEquals(0, MAGTService.validateLicense(lic));
        byte[] badHash = lic.clone();
        // Changing a body byte after hashing makes the stored digest wrong, and validateLicense
        // returns 1.
        badHash[5] = 1;
        assertEquals(1, MAGTService.validateLicense(badHash));
        // Both arrays give -1: 24 bytes has no room for a digest, and 19 is shorter still.
        assertEquals(-1, MAGTService.validateLicense(new byte[24]));
        assertEquals(-1, MAGTService.validateLicense(new byte[19]));

        // init turns both format failures into -8.
        assertEquals(-8, MAGTServiceAPI.init(0, 0, 60, 0, badHash));
        assertEquals(-8, MAGTServiceAPI.init(0, 0, 60, 0, new byte[24]));
        // The decoder does not confirm the license as a release license.
        assertEquals(-2, MAGTServiceAPI.init(0, 0, 60, 0, lic));
        assertFalse(MAGTServiceAPI.isServiceConnected());

        assertNull(MAGTAuth.LoadLicense(1000, badHash));
        assertNull(MAGTAuth.LoadLicense(1000, new byte[24]));
        // A null license loads as 20 bytes, the length the service test expects in
        // initCache.appLicense.
        assertArrayEquals(new byte[20], MAGTAuth.LoadLicense(1000, null));
        assertNull(MAGTAuth.ObtainValidLicense(1000, PKG, lic));
        assertNull(MAGTAuth.ObtainValidLicense(1000, PKG, null));
    }

    @Test
    public void licenseRequestCarriesEncryptedPackageData() throws Exception {
        // Sets a signature on the package info before the request is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PKG)
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        MAGTAppLicense license = new MAGTAppLicense();
        // "NFSM" resolves to the game's package.
        assertEquals(PKG, license.searchPackage("NFSM"));
        assertTrue(license.getJsonPackageNameList().contains(PKG));

        JSONObject request = new JSONObject(license.requestAppLicense(PKG, "r1"));
        assertEquals("r1", request.getString("request"));
        ByteBuffer data = ByteBuffer.wrap(Base64.decode(request.getString("data"), 0));
        // ByteBuffer reads big-endian by default: first the key block length, then the payload
        // length.
        int keyBlock = data.getInt();
        int payload = data.getInt();
        assertEquals(256, keyBlock);
        assertEquals(0, payload % 16);
        // The buffer is exactly the 8 header bytes plus both blocks, and the payload is a whole
        // number of 16-byte blocks.
        assertEquals(8 + keyBlock + payload, data.capacity());

        // A package that is not installed yields an empty string instead of a request.
        assertEquals("", license.requestAppLicense("no.such.package", "r2"));
    }
}
