package com.fenvitix.core.cutout.impl;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.WindowInsets;

import java.util.List;

/** Xiaomi before Android 9: the "ro.miui.notch" property, the notch_width/notch_height dimens and "force_black". */
public class MiDisplayCutout extends UnsupportedDisplayCutout {

    private int dimen(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        return topCentre(context, dimen(context, "notch_width"), dimen(context, "notch_height"));
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        return belowTop(context, dimen(context, "notch_height"));
    }

    @Override
    public String getType() {
        return "Xiaomi";
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        try {
            Object notch = Class.forName("android.os.SystemProperties").getMethod("getInt", String.class, int.class)
                    .invoke(null, "ro.miui.notch", 0);
            return Integer.valueOf(1).equals(notch);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isHideCutout(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "force_black", 0) == 1;
    }
}
