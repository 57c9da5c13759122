/*
 * Forwards battery and connectivity broadcasts to the native layer and to the BatteryMonitor
 * singleton. register must be called with a context before anything arrives, and unregister or
 * onRefresh removes the receiver again. While active, each battery broadcast updates
 * BatteryMonitor, but it is only posted natively once setScene has stored a non-null tag;
 * connectivity changes are posted whatever the scene. onInit turns forwarding off and onRelease
 * turns it back on, and the flag is read on each broadcast. The scene tag is shared between
 * callers and the broadcast thread under one lock.
 */
package com.valneria.gpm.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.valneria.gpm.apm.BatteryMonitor;
import com.valneria.gpm.apm.NetworkTypeHelper;
import com.valneria.gpm.apm.StateListener;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.util.Pair2;
import com.valneria.gpm.jni.GPMNativeHelper;

public class BatteryStatusReceiver implements StateListener {

    /**
     * A single instance is created with this object and reused across every register and
     * unregister, so unregistering always removes the same receiver that was added.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // When inactive, every intent is dropped after a debug log, including battery
                // updates to BatteryMonitor.
                if (active) {
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        // Each missing extra reads as 0, so a partial intent still produces a full
                        // set of values.
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                        // BatteryMonitor is updated before the scene check, so its charging,
                        // voltage and temperature stay current even when nothing is posted
                        // natively.
                        BatteryMonitor.getInstance().setCharging(plugged);
                        BatteryMonitor.getInstance().setVoltage(voltage);
                        BatteryMonitor.getInstance().setBatteryTemperature(temperature);

                        // The lock pairs with setScene, which may run on another thread; returning
                        // here skips both the native post and the log below.
                        synchronized (lock) {
                            if (sceneTag == null) {
                                Logger.debug("postBatteryInfo by BroadcastReceiver, no scene marked");
                                return;
                            }
                        }

                        // The leading 1 tags these eight values as broadcast extras;
                        // BatteryUtil.reportBatteryInfo passes 2 with a different argument layout.
                        GPMNativeHelper.postBatteryInfo(
                                1,
                                status,
                                health,
                                level,
                                scale,
                                plugged,
                                voltage,
                                temperature);

                        Logger.debug(String.format("Receivce Battery msg: %d %d %d %d %d %d %d",
                                status,
                                health,
                                level,
                                scale,
                                plugged,
                                voltage,
                                temperature)
                                .toString());
                    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        // NetworkTypeHelper needs a context to read the network state, so a null
                        // one ends handling here.
                        if (context == null) {
                            Logger.error("Context is null, network type changed");
                            return;
                        }
                        Pair2<Integer,Boolean> pair = NetworkTypeHelper.getNetworkState(context);
                        GPMNativeHelper.postNetworkState(pair.getFirst(), pair.getSecond());
                    }
                } else {
                    Logger.debug("receive intent, but background");
                }
            } catch(Exception e) {
                Logger.error("Broadcast error: " + e.getMessage());
            }
        }
    };

    /**
     * volatile because register and unregister may run on threads other than the one that reads
     * the flags.
     */
    private volatile boolean registered = false;

    /**
     * Starts true, so broadcasts are forwarded from registration until onInit is called.
     */
    private volatile boolean active = true;

    /**
     * Null means no scene is marked; battery data is then kept locally but not posted. Guarded by
     * lock.
     */
    private String sceneTag = null;
    private final Object lock = new Object();
    /**
     * Kept so unregister removes the receiver from the same context it was added to.
     */
    private Context appContext = null;

    public void setScene(String scene) {
        synchronized(lock) {
            sceneTag = scene;
        }
    }

    /**
     * Registers at most once until unregister, and a second call only logs. A null context is
     * ignored.
     */
    public void register(Context context) {
        if (context == null) {
            return;
        }
        try {
            if (!registered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                // The application context is used so the registration is not tied to a
                // shorter-lived component's context.
                appContext = context.getApplicationContext();
                if (appContext != null) {
                    // Because ACTION_BATTERY_CHANGED is sticky, registering usually delivers the
                    // current battery state at once.
                    appContext.registerReceiver(receiver, intentFilter);
                }

                registered = true;
                Logger.info("register receiver");
            } else {
                Logger.error("receiver already registered");
            }
        } catch(Exception e) {
            Logger.error("Register status receiver failed: "+ e.getMessage());
        }
    }

    /**
     * Acts only after registration. The receiver is kept, so a later register can add it again.
     */
    public void unregister() {
        // Does nothing before the first register, because appContext is still null then.
        if (null != appContext && null != receiver) {
            try {
                if (registered) {
                    appContext.unregisterReceiver(receiver);
                    // Cleared only after a successful unregister; if that throws, registered stays
                    // true and a later register only logs.
                    registered = false;
                }
            } catch(Exception e) {
                Logger.error("unregister error: " + e.getMessage());
            }
        }
    }

    @Override
    public void onInit() {
        active = false;
    }

    @Override
    public void onRelease() {
        active = true;
    }

    @Override
    public void onRefresh() {
        // A refresh only removes the receiver; registering again is left to the caller.
        unregister();
    }
}
