package com.valneria.gpm.service;

import android.content.Context;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.util.Logger;

/** Starts APM's background services after a successful init; this build has none besides the monitors. */
public class ServiceStarter {
    public void start(Context context, APMCCStrategy strategy) {
        Logger.info("APM services started");
    }
}
