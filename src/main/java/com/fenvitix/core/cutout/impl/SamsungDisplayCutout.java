package com.fenvitix.core.cutout.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

/** Samsung before Android 9: a non-empty "config_mainBuiltInDisplayCutout" marks a cutout as tall as the status bar. */
public class SamsungDisplayCutout extends UnsupportedDisplayCutout {

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        return hasCutoutSupport(context, windowInsets)
                ? topCentre(context, getDisplayRealSize(context)[0], getStatusBarHeight(context)) : super.getCutoutSize(context, windowInsets);
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        return belowTop(context, hasCutoutSupport(context, windowInsets) ? getStatusBarHeight(context) : 0);
    }

    @Override
    public String getType() {
        return "Samsung";
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        int id = context.getResources().getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        return id > 0 && !context.getResources().getString(id).isEmpty();
    }
}
