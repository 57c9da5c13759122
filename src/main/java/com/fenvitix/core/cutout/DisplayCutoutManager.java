/*
 * Selects one display-cutout strategy for the device and forwards every IDisplayCutout query to
 * it, catching exceptions and falling back to null, 0 or false. initialize must be called first
 * with the main activity; it builds the strategy and keeps the activity. loadDisplayCutoutData
 * then gathers the cutout and hidden flags, real screen size, status bar height, safe area and
 * cutout rectangles into an INTLCutoutResult. It sends that result through IT.onPluginRetCallback,
 * either at once or when the decor view receives window insets.
 */
package com.fenvitix.core.cutout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;

import com.fenvitix.api.cutout.INTLCutoutResult;
import com.fenvitix.core.cutout.impl.AndroidPDisplayCutout;
import com.fenvitix.core.cutout.impl.HuaweiDisplayCutout;
import com.fenvitix.core.cutout.impl.MiDisplayCutout;
import com.fenvitix.core.cutout.impl.OPPODisplayCutout;
import com.fenvitix.core.cutout.impl.SamsungDisplayCutout;
import com.fenvitix.core.cutout.impl.UnsupportedDisplayCutout;
import com.fenvitix.core.cutout.impl.VIVODisplayCutout;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.Singleton;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.List;

public class DisplayCutoutManager implements IDisplayCutout {

    /**
     * The chosen strategy; while it is null, every delegate below logs and returns its fallback.
     */
    private IDisplayCutout notchScreen;
    /**
     * Static, so it is shared by all instances, while notchScreen and mActivity belong to one
     * instance. After one instance initializes, initialize on any other returns early.
     */
    private volatile static boolean mIsInitial = false;
    private Activity mActivity = null;

    public DisplayCutoutManager() {
    }

    private IDisplayCutout createNotchScreen() {
        // API 28 and above use AndroidPDisplayCutout. API 26 and 27 pick a manufacturer-specific
        // class, and older versions use UnsupportedDisplayCutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            notchScreen = new AndroidPDisplayCutout();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Stays "unknown" if reading Build.MANUFACTURER throws; an unknown maker gets no cutout.
            String manufacturer = "unknown";
            try {
                manufacturer = Build.MANUFACTURER;
                if (!TextUtils.isEmpty(manufacturer)) {
                    manufacturer = manufacturer.toLowerCase();
                }
            } catch (Throwable th) {
                INTLLog.e("get manufacturer error, " + th.getMessage());
                th.printStackTrace();
            }

            // Matching uses contains on the lowercased name, so any manufacturer string that
            // includes one of these substrings matches, tested in this order.
            if (manufacturer.contains("huawei")) {
                notchScreen = new HuaweiDisplayCutout();
            } else if (manufacturer.contains("samsung")) {
                notchScreen = new SamsungDisplayCutout();
            } else if (manufacturer.contains("xiaomi")) {
                notchScreen = new MiDisplayCutout();
            } else if (manufacturer.contains("oppo")) {
                notchScreen = new OPPODisplayCutout();
            } else if (manufacturer.contains("vivo")) {
                notchScreen = new VIVODisplayCutout();
            } else {
                notchScreen = new UnsupportedDisplayCutout();
            }
        } else {
            notchScreen = new UnsupportedDisplayCutout();
        }

        notchScreen.getType();
        return notchScreen;
    }

    private void updateCutoutData(Activity activity, WindowInsets windowInsets) {
        INTLCutoutResult result = new INTLCutoutResult(603, 0);

        // Every query below goes to the instance returned by Singleton.getSingleton, not
        // necessarily to this one.
        DisplayCutoutManager manager = Singleton.getSingleton(DisplayCutoutManager.class);
        boolean hasCutout = manager.hasCutoutSupport(activity, windowInsets);
        boolean hasHideCutout = manager.isHideCutout(activity);
        int[] deviceSize = manager.getDisplayRealSize(activity);

        result.hasCutout_ = hasCutout;
        result.isCutoutHidden_ = hasHideCutout;
        // The size array holds the width at index 0 and the height at index 1.
        result.screenHeight_ = deviceSize[1];
        result.screenWidth_ = deviceSize[0];
        result.statusBarHeight_ = manager.getStatusBarHeight(activity);

        if (hasCutout) {
            // The rectangle and list are copied into new objects, so the result does not share the
            // ones the strategy returned.
            result.safeArea_ = new Rect(manager.getSafeDisplay(activity, windowInsets));
            result.cutoutRects_ = new ArrayList<Rect>(manager.getCutoutSize(activity, windowInsets));
        } else {
            // Without a cutout the whole screen counts as safe; for example, a 1080x2340 screen
            // gives Rect(0, 0, 1080, 2340) and no cutout list.
            result.safeArea_ = new Rect(0, 0, deviceSize[0], deviceSize[1]);
            result.cutoutRects_ = null;
        }

        // Each update gets a fresh sequence id, and the insets listener path can send several
        // results as insets are dispatched again.
        IT.onPluginRetCallback(1501, result, IT.createSequenceId());
    }

    @Override
    public List<Rect> getCutoutSize(Context context, WindowInsets windowInsets) {
        // Each delegate below forwards to the strategy, logs a null strategy or a thrown
        // exception, and returns its fallback, which is null here.
        try {
            if (notchScreen != null) {
                return notchScreen.getCutoutSize(context, windowInsets);
            } else {
                INTLLog.e("getCutoutSize error, notchScreen is null");
            }
        } catch (Exception error) {
            INTLLog.e("getCutoutSize error, " + error.getMessage());
            error.printStackTrace();
        }
        return null;
    }

    @Override
    public int getDisplayDensityDpi(Context context) {
        try {
            if (notchScreen != null) {
                return notchScreen.getDisplayDensityDpi(context);
            } else {
                INTLLog.e("getDisplayDensityDpi error, notchScreen is null");
            }
        } catch (Exception error) {
            INTLLog.e("getDisplayDensityDpi error, " + error.getMessage());
            error.printStackTrace();
        }
        return 0;
    }

    @Override
    public int[] getDisplayRealSize(Context context) {
        try {
            if (notchScreen != null) {
                return notchScreen.getDisplayRealSize(context);
            } else {
                INTLLog.e("getDisplayRealSize error, notchScreen is null");
            }
        } catch (Exception error) {
            INTLLog.e("getDisplayRealSize error, " + error.getMessage());
            error.printStackTrace();
        }
        return null;
    }

    @Override
    public Rect getSafeDisplay(Context context, WindowInsets windowInsets) {
        try {
            if (notchScreen != null) {
                return notchScreen.getSafeDisplay(context, windowInsets);
            } else {
                INTLLog.e("getSafeDisplay error, notchScreen is null");
            }
        } catch (Exception error) {
            INTLLog.e("getSafeDisplay error, " + error.getMessage());
            error.printStackTrace();
        }
        return null;
    }

    @Override
    public int getStatusBarHeight(Context context) {
        try {
            if (notchScreen != null) {
                return notchScreen.getStatusBarHeight(context);
            } else {
                INTLLog.e("getStatusBarHeight error, notchScreen is null");
            }
        } catch (Exception error) {
            INTLLog.e("getStatusBarHeight error, " + error.getMessage());
            error.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getType() {
        // Unlike the other delegates, this one does not catch exceptions from the strategy's
        // getType.
        if (notchScreen != null) {
            return notchScreen.getType();
        }
        return null;
    }

    @Override
    public boolean hasCutoutSupport(Context context, WindowInsets windowInsets) {
        try {
            if (notchScreen != null) {
                return notchScreen.hasCutoutSupport(context, windowInsets);
            } else {
                INTLLog.e("hasCutoutSupport error, notchScreen is null");
            }
        } catch (Exception error) {
            INTLLog.e("hasCutoutSupport error, " + error.getMessage());
            error.printStackTrace();
        }
        return false;
    }

    public void initialize(Activity mainAct) {
        // Returns early once any instance has initialized, because the flag is static.
        if (mIsInitial) return;
        try {
            // If createNotchScreen throws, the flag stays false and mActivity stays unset, so a
            // later call tries again.
            notchScreen = createNotchScreen();
            mActivity = mainAct;
            mIsInitial = true;
        } catch (Exception error) {
            INTLLog.e("DisplayCutoutManager initialize error " + error.getMessage());
            error.printStackTrace();
        }
    }

    @Override
    public boolean isHideCutout(Context context) {
        try {
            if (notchScreen != null) {
                return notchScreen.isHideCutout(context);
            } else {
                INTLLog.e("isHideCutout error, notchScreen is null");
            }
        } catch (Exception error) {
            INTLLog.e("isHideCutout error, " + error.getMessage());
            error.printStackTrace();
        }
        return false;
    }

    public boolean isInitial() {
        return mIsInitial;
    }

    public void loadDisplayCutoutData() {
        // Without initialize, mActivity would be null when it is used below.
        if (!isInitial()) {
            INTLLog.e("Cutout has not been initialized properly");
            return;
        }
        try {
            WindowInsets windowInsets = null;
            boolean isViewDetached = false;
            // Below API 26 insets are never read; windowInsets stays null and the update runs at
            // once without insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowInsets = mActivity.getWindow().getDecorView().getRootWindowInsets();
                // On API 26 and above, null insets mean the decor view is not yet attached to a
                // window.
                isViewDetached = (windowInsets == null);
            }
            INTLLog.i("Build version: " + Build.VERSION.SDK_INT + ", View Attached ? =" + isViewDetached);
            INTLLog.i("Dependent Activity = " + mActivity.toString());
            if (!isViewDetached) {
                if (windowInsets != null) {
                    INTLLog.i("Dependent windowInsets = " + windowInsets.toString());
                } else {
                    INTLLog.i("No windowInsets is REQUIRED");
                }
                updateCutoutData(mActivity, windowInsets);
            } else {
                // insets are not available until the view is attached, wait for them
                mActivity.getWindow().getDecorView()
                        .setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                                INTLLog.i("Dependent windowInsets = " + insets.toString());
                                // Every insets dispatch recomputes and resends the data. Setting
                                // this listener replaces any listener already set on the decor
                                // view.
                                updateCutoutData(mActivity, insets);
                                return insets;
                            }
                        });
            }
        } catch (Exception error) {
            INTLLog.e("loadDisplayCutoutData error," + error.getMessage());
            error.printStackTrace();
        }
    }
}
