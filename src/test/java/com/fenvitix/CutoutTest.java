/*
 * Checks how the display-cutout code reports screen size, safe area and cutout rectangles in three
 * ways. The first goes through INTLSDK and INTLTools with an observer, the second calls the
 * AndroidPDisplayCutout strategy directly with built WindowInsets, and the third goes through
 * DisplayCutoutManager with the SDK level and maker faked. DisplayCutoutManager keeps a static
 * mIsInitial flag, so tests clear it by reflection before initialising. Static Build fields that a
 * test changes are restored in a finally block.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.cutout.INTLCutoutResult;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.core.cutout.DisplayCutoutManager;
import com.fenvitix.core.cutout.impl.AndroidPDisplayCutout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CutoutTest extends INTLTestBase {

    @Test
    public void loadDisplayCutoutDataSendsScreenAndSafeArea() {
        // as in a fresh process, the cutout manager starts once, with this test's activity
        ReflectionHelpers.setStaticField(DisplayCutoutManager.class, "mIsInitial", false);
        INTLSDK.initialize(activity);
        List<INTLCutoutResult> received = new ArrayList<>();
        // The observer only collects results. It is removed right after the call, and
        // received.get(0) is read at once, so the result must be delivered during
        // loadDisplayCutoutData.
        INTLTools.setCutoutObserver(received::add);
        INTLTools.loadDisplayCutoutData();
        INTLTools.setCutoutObserver(null);
        INTLCutoutResult result = received.get(0);
        assertEquals(603, result.method_id_);
        // The expected size comes from the strategy itself, so the test hard-codes no screen
        // dimensions.
        int[] size = new AndroidPDisplayCutout().getDisplayRealSize(activity);
        assertEquals(size[0], result.screenWidth_);
        assertEquals(size[1], result.screenHeight_);
        assertTrue(result.screenWidth_ > 0);
        // no cutout on this screen: all of it is safe
        assertFalse(result.hasCutout_);
        assertEquals(new Rect(0, 0, size[0], size[1]), result.safeArea_);
        assertNull(result.cutoutRects_);
    }

    @Test
    public void androidPCutoutGeometryFromInsets() {
        // A notch 280 wide and 90 tall on the top edge, from x 400 to 680 and y 0 to 90, matching
        // the top inset of 90.
        Rect notch = new Rect(400, 0, 680, 90);
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 90, 0, 0), null, notch, null, null)).build();
        AndroidPDisplayCutout strategy = new AndroidPDisplayCutout();
        int[] size = strategy.getDisplayRealSize(activity);
        assertTrue(strategy.hasCutoutSupport(activity, insets));
        // The safe area is the full screen minus the 90-pixel top inset: its top moves from 0 to
        // 90 and the other edges stay at the screen bounds.
        assertEquals(new Rect(0, 90, size[0], size[1]), strategy.getSafeDisplay(activity, insets));
        assertEquals(notch, strategy.getCutoutSize(activity, insets).get(0));
        // With null insets the strategy reports no cutout and the whole screen as safe.
        assertFalse(strategy.hasCutoutSupport(activity, null));
        assertEquals(new Rect(0, 0, size[0], size[1]), strategy.getSafeDisplay(activity, null));
    }

    @Test
    public void oreoDeviceOfUnknownMakerGetsNoCutout() {
        int sdk = Build.VERSION.SDK_INT;
        String maker = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(DisplayCutoutManager.class, "mIsInitial", false);
        // SDK 27 is below Android P, which added the DisplayCutout API. With the maker Acme the
        // manager is expected to finish initialising and report type Unsupported.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Acme");
        try {
            DisplayCutoutManager manager = new DisplayCutoutManager();
            manager.initialize(activity);
            assertTrue(manager.isInitial());
            assertEquals("Unsupported", manager.getType());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }
}
