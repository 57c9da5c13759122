package com.belmeno.mgpa.vendor.utils;

import android.content.Context;

import com.evrivel.ue4.GameApplication;

/** The game's application context, which the vendor adapters reach services with. */
public final class AppUtil {
    private AppUtil() {}

    public static Context getAppContext() {
        Context context = GameApplication.getContext();
        return context != null ? context.getApplicationContext() : null;
    }
}
