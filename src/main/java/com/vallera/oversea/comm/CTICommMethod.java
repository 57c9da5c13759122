package com.vallera.oversea.comm;

import android.content.Context;

/** Helpers of the pay hub. */
public class CTICommMethod {
    /** The app's string resource of that name, or the name itself when there is none. */
    public static String getStringId(Context context, String name) {
        if (context == null) {
            return name;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
