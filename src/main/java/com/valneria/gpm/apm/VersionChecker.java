/*
 * Detects whether the app version changed since it was last recorded. It compares a version string
 * built from the name and code against the one kept in the private preferences file "apm_cfg".
 * needsVersionUpdate stores the current string and returns true on first run or after a change.
 * Later calls with the same version return false.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.Logger;

public class VersionChecker {
    private String currentVersion;
    private Context context;

    public VersionChecker(Context context, AppConfig config) {
        this.context = context;
        // Plain concatenation: a name of "2.1" and a code of 15 give "2.115".
        currentVersion = config.versionName + String.valueOf(config.versionCode);
    }

    private String getStoredVersion() {
        // "N/A" is the marker for "no version stored".
        String versionInfo = "N/A";
        SharedPreferences prefs = this.context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            versionInfo = prefs.getString("APP_VERSION", "N/A");
        }
        return versionInfo;
    }

    private void saveVersion() {
        SharedPreferences prefs = this.context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor == null) {
                return;
            }

            prefsEditor.putString("APP_VERSION", currentVersion);
            // commit writes synchronously, so the new value is saved before needsVersionUpdate
            // returns.
            prefsEditor.commit();
            Logger.debug("WriteVersionInfo");
        } else {
            Logger.error("WriteVersionInfo error");
        }
    }

    public boolean needsVersionUpdate() {
        boolean needUpdate = false;
        // A null context reports no update and leaves the preferences untouched.
        if (this.context == null) {
            return needUpdate;
        }

        String oldVersionInfo = getStoredVersion();
        // A missing value and a changed value are handled the same way: save, then report true.
        if (oldVersionInfo.equals("N/A")) {
            saveVersion();
            needUpdate = true;
        } else if (!currentVersion.equals(oldVersionInfo)) {
            saveVersion();
            needUpdate = true;
        }

        return needUpdate;
    }

}
