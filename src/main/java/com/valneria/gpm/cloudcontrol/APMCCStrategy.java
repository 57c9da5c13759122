package com.valneria.gpm.cloudcontrol;

import android.content.Context;

import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.util.Logger;

/**
 * APM's cloud control. Off unless the cached data turns them on: collection on x86, the
 * Qualcomm graphics memory read, thread backtraces and step events. Sampling intervals are
 * counted in ticks of one second, 0 turning a sample off.
 */
public class APMCCStrategy extends CCStrategyTemplate {

    public APMCCStrategy(boolean debug, Context context) {
        load(context);
        Logger.debug("APM cloud control loaded, debug " + debug);
    }

    @Override
    protected boolean isEnabledByDefault(String key) {
        switch (key) {
            case "X86_OPEN_COLLECT":
            case "QUALCOMM_GFX":
            case "TRACE_THREAD":
            case "POST_STEP_EVENT":
                return false;
            default:
                return true;
        }
    }

    public boolean checkModuleEnabled() {
        return getBool("APM", true);
    }

    public void enableApmStepEvent() {
        set("POST_STEP_EVENT", "true");
    }

    public void resetEnabledQualcommGfx(boolean enabled) {
        set("QUALCOMM_GFX", String.valueOf(enabled));
    }

    public int getPssIntervals() {
        return getInt("pss_intervals", 5);
    }

    public int getBatteryIntervals() {
        return getInt("battery_intervals", 10);
    }

    public int getNetTrafficIntervals() {
        return getInt("net_traffic_intervals", 10);
    }

    public int getOomMemFactorIntervals() {
        return getInt("oom_intervals", 10);
    }

    public int getFreshRateIntervals() {
        return getInt("fresh_rate_intervals", 10);
    }
}
