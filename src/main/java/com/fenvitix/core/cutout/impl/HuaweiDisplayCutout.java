package com.fenvitix.core.cutout.impl;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.WindowInsets;

import java.util.List;

/** Huawei before Android 9: HwNotchSizeUtil, and the "display_notch_status" setting for a hidden notch. */
public class HuaweiDisplayCutout extends UnsupportedDisplayCutout {
    private static final String UTIL = "com.huawei.android.util.HwNotchSizeUtil";

    private int[] notchSize() {
        try {
            return (int[]) Class.forName(UTIL).getMethod("getNotchSize").invoke(null);
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        int[] size = notchSize();
        return topCentre(context, size[0], size[1]);
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        return belowTop(context, notchSize()[1]);
    }

    @Override
    public String getType() {
        return "Huawei";
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        try {
            return (Boolean) Class.forName(UTIL).getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isHideCutout(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) == 1;
    }
}
