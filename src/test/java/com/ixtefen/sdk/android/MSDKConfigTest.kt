/*
 * Starts the SDK as a process start would, then checks three things. Configs set through the
 * builder must read back. The version and a nonzero device id must stay stable across calls. The
 * platform-app queries must follow what the shadow package manager has installed.
 */
package com.ixtefen.sdk.android

import android.content.pm.PackageInfo
import com.ixtefen.sdk.android.app.AppManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: the game configures the SDK and reads its version, device id and installed platform apps. */
@RunWith(RobolectricTestRunner::class)
class MSDKConfigTest {
    @Before
    fun start() {
        MSDKTestStart.start()
    }

    @Test
    fun configsVersionDeviceIdAndInstalledApps() {
        MSDK.setConfigs(MSDKConfigs.Builder().setAppKey("k").setEnvironment(MSDK.Environment.TEST).setDebugEnable(true).build())
        assertEquals(MSDK.Environment.TEST, MSDK.configs.environment)
        assertTrue(MSDK.configs.enableDebug)
        assertEquals("4.0.31", MSDK.versionName)
        val deviceId = MSDK.getDeviceID()
        assertTrue(deviceId != 0L)
        assertEquals(deviceId, MSDK.getDeviceID())

        // Platform id 6 maps to a package that is not yet installed; after installing it, the same
        // id reports true along with that package's version name and code.
        assertFalse(MSDK.isPlatformAppInstalled(6))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
            PackageInfo().apply { packageName = "jp.naver.line.android"; versionName = "13.1"; longVersionCode = 1310 })
        assertTrue(MSDK.isPlatformAppInstalled(6))
        assertEquals("13.1", AppManager.getInstalledVersion(6))
        assertEquals(1310L, AppManager.getInstalledVersionCode(6))
        // an id without apps answers empty
        assertEquals("", AppManager.getInstalledPackageName(42))
        // The version code falls back to 0 the same way.
        assertEquals(0L, AppManager.getInstalledVersionCode(42))
    }
}
