package com.fenvitix.core.cutout.impl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.fenvitix.core.cutout.IDisplayCutout;

import java.util.ArrayList;
import java.util.List;

/** A device with no known cutout: the whole screen is safe. The other strategies measure the screen the same way. */
public class UnsupportedDisplayCutout implements IDisplayCutout {

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        return new ArrayList<>();
    }

    @Override
    public int getDisplayDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    public int[] getDisplayRealSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = wm.getMaximumWindowMetrics().getBounds();
            return new int[]{bounds.width(), bounds.height()};
        }
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        int[] size = getDisplayRealSize(context);
        return new Rect(0, 0, size[0], size[1]);
    }

    @Override
    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public String getType() {
        return "Unsupported";
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        return false;
    }

    @Override
    public boolean isHideCutout(Context context) {
        return false;
    }

    /** A cutout of the given size centred on the top edge of the screen. */
    List<Rect> topCentre(Context context, int width, int height) {
        List<Rect> rects = new ArrayList<>();
        if (width <= 0 || height <= 0) return rects;
        int screenWidth = getDisplayRealSize(context)[0];
        rects.add(new Rect((screenWidth - width) / 2, 0, (screenWidth + width) / 2, height));
        return rects;
    }

    /** The screen below a top cutout of the given height. */
    Rect belowTop(Context context, int height) {
        int[] size = getDisplayRealSize(context);
        return new Rect(0, Math.max(height, 0), size[0], size[1]);
    }
}
