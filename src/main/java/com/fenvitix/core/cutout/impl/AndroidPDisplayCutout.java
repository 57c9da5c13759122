package com.fenvitix.core.cutout.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/** Android 9 and later: the cutout and safe insets come from the window insets. */
public class AndroidPDisplayCutout extends UnsupportedDisplayCutout {

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        DisplayCutout cutout = windowInsets == null ? null : windowInsets.getDisplayCutout();
        return cutout == null ? new ArrayList<>() : new ArrayList<>(cutout.getBoundingRects());
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        int[] size = getDisplayRealSize(context);
        DisplayCutout cutout = windowInsets == null ? null : windowInsets.getDisplayCutout();
        if (cutout == null) return new Rect(0, 0, size[0], size[1]);
        return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), size[0] - cutout.getSafeInsetRight(),
                size[1] - cutout.getSafeInsetBottom());
    }

    @Override
    public String getType() {
        return "AndroidP";
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        return windowInsets != null && windowInsets.getDisplayCutout() != null;
    }

    /** The window keeps its content out of the cutout area. */
    @Override
    public boolean isHideCutout(Context context) {
        return context instanceof Activity && ((Activity) context).getWindow().getAttributes().layoutInDisplayCutoutMode
                == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    }
}
