package com.belmeno.tgpatask;

import android.content.Context;

/** Entry of the TGPA local tasks: holds the application context the tasks need (set by init). */
public final class TransceiverManager {
    private static final TransceiverManager INSTANCE = new TransceiverManager();
    private Context appContext;

    private TransceiverManager() {}

    public static TransceiverManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }
}
