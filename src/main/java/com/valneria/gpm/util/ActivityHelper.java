package com.valneria.gpm.util;

import android.app.Application;
import android.content.Intent;

import com.valneria.gpm.common.ApplicationHelper;

/** Names the app's launcher Activity. */
public class ActivityHelper {
    /** The class name of the launch intent's Activity, or "NA" when unknown. */
    public static String getMainActivityName() {
        Application app = ApplicationHelper.getApplication(null);
        if (app == null) {
            return "NA";
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return "NA";
        }
        return launch.getComponent().getClassName();
    }
}
