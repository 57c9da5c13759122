package com.fenvitix.core.cutout.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

/** vivo before Android 9: FtFeature's notch flag (0x20), with the maker's notch of 100 x 27 dp. */
public class VIVODisplayCutout extends UnsupportedDisplayCutout {

    private int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        return hasCutoutSupport(context, windowInsets) ? topCentre(context, dp(context, 100), dp(context, 27)) : super.getCutoutSize(context, windowInsets);
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        return belowTop(context, hasCutoutSupport(context, windowInsets) ? dp(context, 27) : 0);
    }

    @Override
    public String getType() {
        return "VIVO";
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        try {
            return (Boolean) Class.forName("android.util.FtFeature").getMethod("isFeatureSupport", int.class).invoke(null, 0x20);
        } catch (Exception e) {
            return false;
        }
    }
}
