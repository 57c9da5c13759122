package com.fenvitix.core.cutout.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

/** OPPO before Android 9: the heteromorphism system feature, with the maker's fixed notch of 324 x 80 pixels. */
public class OPPODisplayCutout extends UnsupportedDisplayCutout {
    private static final int NOTCH_WIDTH = 324;
    private static final int NOTCH_HEIGHT = 80;

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        return hasCutoutSupport(context, windowInsets) ? topCentre(context, NOTCH_WIDTH, NOTCH_HEIGHT) : super.getCutoutSize(context, windowInsets);
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        return belowTop(context, hasCutoutSupport(context, windowInsets) ? NOTCH_HEIGHT : 0);
    }

    @Override
    public String getType() {
        return "OPPO";
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
}
