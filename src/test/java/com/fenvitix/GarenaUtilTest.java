/*
 * Covers GarenaUtil's static helpers: one-time MSDK initialisation from INTLConfig, the two-way
 * map between channel names and login platform ids, and loading a picked image and compressing it.
 * isInited is static, so the first test clears it by reflection to initialise as if in a fresh
 * process. The image test writes a real PNG to the app's files directory and waits on a latch.
 * Compressed bytes arrive through onNotify and failures through onResult.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenvitix.api.INTLResult;
import com.fenvitix.common.GarenaUtil;
import com.fenvitix.core.INTLInnerCallback;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.MSDKConfigs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GarenaUtilTest extends INTLTestBase {

    @Test
    public void initializeConfiguresMsdkFromIntlConfig() {
        // Clearing the static flag lets initialize run again within this process.
        ReflectionHelpers.setStaticField(GarenaUtil.class, "isInited", false);
        MSDKConfigs before = MSDK.getConfigs();
        GarenaUtil.initialize("s1");
        // A new MSDKConfigs object shows that initialize replaced the configuration.
        assertNotSame(before, MSDK.getConfigs());
        // INTLConfig.ini names the production environment
        assertEquals(MSDK.Environment.PRODUCTION, MSDK.getConfigs().getEnvironment());
        // once only
        before = MSDK.getConfigs();
        GarenaUtil.initialize("s2");
        // A second call, with the flag now set, leaves the same object in place.
        assertSame(before, MSDK.getConfigs());
        assertEquals("5.15.2", GarenaUtil.getSDKVersion("test"));
    }

    @Test
    public void platformIdsAndNamesMapBothWays() {
        for (String name : new String[]{"Garena", "Google", "Facebook", "Guest", "Line"}) {
            // Each name must round-trip, from name to id and back to the same name.
            assertEquals(name, GarenaUtil.getSubChannelById(GarenaUtil.getLoginPlatformByChannel(name)));
        }
        // The lookup is case-sensitive: lowercase "facebook" maps to 0. An unknown id such as 99
        // maps to the empty string.
        assertEquals(0, GarenaUtil.getLoginPlatformByChannel("facebook"));
        assertEquals("", GarenaUtil.getSubChannelById(99));
        assertTrue(GarenaUtil.isLinkFormCorrect("https://a.b"));
    }

    @Test
    public void pickedImageIsLoadedAndCompressed() throws Exception {
        File png = new File(activity.getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 3 bitmap saved as PNG gives the loader a real, decodable file.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri resolves straight to its path.
        assertEquals(png.getPath(), GarenaUtil.handleImageOnKitKat(Uri.fromFile(png)));
        AtomicReference<Object> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Either callback stores its value and releases the latch. The test then casts the value
        // to the type it expects for that case.
        INTLInnerCallback<byte[]> callback = new INTLInnerCallback<byte[]>() {
            @Override
            public void onResult(INTLResult result) {
                got.set(result);
                done.countDown();
            }

            @Override
            public void onNotify(byte[] data) {
                got.set(data);
                done.countDown();
            }
        };
        // 12 is passed as the method id; it comes back in the failure result below.
        GarenaUtil.queryAndCompressBitmap(png.getPath(), 12, "s1", callback);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        byte[] bytes = (byte[]) got.get();
        // Bytes that decode to a bitmap show that the output is a valid image.
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));

        // The latch is already at zero, so the test does not wait here. The failure result for the
        // empty path must be stored before the call returns.
        GarenaUtil.queryAndCompressBitmap("", 12, "s2", callback);
        INTLResult empty = (INTLResult) got.get();
        assertEquals(12, empty.method_id_);
        assertEquals(11, empty.ret_code_);
    }
}
