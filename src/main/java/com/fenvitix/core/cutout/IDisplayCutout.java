package com.fenvitix.core.cutout;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

/** One way of measuring the display cutout (notch), by Android version or by device maker. */
public interface IDisplayCutout {
    List<Rect> getCutoutSize(Context context, WindowInsets windowInsets);

    int getDisplayDensityDpi(Context context);

    /** The real screen size: width at index 0, height at index 1. */
    int[] getDisplayRealSize(Context context);

    Rect getSafeDisplay(Context context, WindowInsets windowInsets);

    int getStatusBarHeight(Context context);

    String getType();

    boolean hasCutoutSupport(Context context, WindowInsets windowInsets);

    boolean isHideCutout(Context context);
}
