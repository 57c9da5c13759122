/*
 * Checks several small helpers in one test. UserTransactionInfo's JSON carries the account
 * argument under "key". A receiver registered through registerReceiverCompat gets a broadcast once
 * the main looper idles. PermissionUtils.requestPermission returns false and asks with the given
 * request code until the permission is granted. GGIsPlatformInstalled for platform 1 turns true
 * once the package named by PackageConstants.GAS_LITE is installed.
 */
package com.zalsabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalsabex.sdk.exts.ContextExtsKt;
import com.zalsabex.sdk.helper.PermissionUtils;
import com.ixtefen.pay.android.data.UserTransactionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** JSON serialisation, receiver registration, permission requests (job 12) and the installed-app check. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    @Test
    public void helpersWork() throws Exception {
        JSONObject json = new JSONObject(new UserTransactionInfo("acc", "SG", "SGD").toJson());
        assertEquals("acc", json.getString("key"));
        assertEquals("SGD", json.getString("currency"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] received = {null};
        ContextExtsKt.registerReceiverCompat(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getAction();
            }
        }, new IntentFilter("zalsabex.test.ACTION"), true);
        activity.sendBroadcast(new Intent("zalsabex.test.ACTION"));
        // Broadcasts are delivered on the main looper, so it must idle before the receiver has
        // run.
        ShadowLooper.idleMainLooper();
        assertEquals("zalsabex.test.ACTION", received[0]);

        // Not yet granted: the call returns false and leaves a request with code 7 on the shadow
        // activity.
        assertFalse(PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, 7));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, 7));

        assertFalse(GGPlatform.GGIsPlatformInstalled(activity, 1));
        // Only the package named by PackageConstants.GAS_LITE is installed, so the check below
        // passing shows that this package alone is enough.
        android.content.pm.PackageInfo gasLite = new android.content.pm.PackageInfo();
        gasLite.packageName = PackageConstants.GAS_LITE;
        shadowOf(activity.getPackageManager()).installPackage(gasLite);
        assertTrue("either GAS app counts", GGPlatform.GGIsPlatformInstalled(activity, 1));
    }
}
