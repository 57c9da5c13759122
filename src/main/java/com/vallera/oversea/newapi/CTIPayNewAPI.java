package com.vallera.oversea.newapi;

import android.app.Application;
import android.content.Context;

import com.vallera.oversea.comm.CTITools;

/** The pay hub's entry: keeps the application context and tracks the current activity from init on. */
public class CTIPayNewAPI {
    private static final CTIPayNewAPI INSTANCE = new CTIPayNewAPI();
    private Context applicationContext;

    public static CTIPayNewAPI singleton() {
        return INSTANCE;
    }

    public void init(Context context) {
        applicationContext = context.getApplicationContext();
        ((Application) applicationContext).registerActivityLifecycleCallbacks(CTITools.TRACKER);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
