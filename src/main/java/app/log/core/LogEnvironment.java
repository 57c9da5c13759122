/*
 * Gathers the settings the logger needs about the running app: context, tag, switches, package
 * name, process name, write permission and log directory. init fills the derived fields in a fixed
 * order, and nothing happens until setContext has been called. Each lookup catches its own
 * failures and keeps its default, so init finishes even on an odd device.
 */
package app.log.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import app.device.DeviceUtils2;
import app.env.Env;

public class LogEnvironment {
    /**
     * Set only through setContext, which stores the application context so this object never keeps
     * an activity alive.
     */
    private Context context = null;
    private String logTag = "centauri";
    private boolean logEnabled = true;
    /**
     * Empty until resolveLogDir runs; callers get "" before init.
     */
    private String logDir = "";
    private boolean hasWritePermission = false;
    private String packageName = "";
    private String processName = "";
    private boolean fileWriteEnabled = true;
    private boolean forceLog = false;
    private boolean reportEnabled = true;
    private boolean uploadEnabled = true;
    private boolean traceEnabled = true;

    private void resolveLogDir() {
        String str;
        StringBuilder sb;
        StringBuilder sb2;
        try {
            if (!this.hasWritePermission) {
                // Only tried without the storage permission; the app-specific external dir needs
                // no permission and may be null when storage is absent.
                File externalFilesDir = this.context.getExternalFilesDir("centauri" + File.separator + "log" + File.separator);
                if (externalFilesDir == null) {
                    str = "";
                } else {
                    str = externalFilesDir.getPath();
                }
                this.logDir = str;
            }
            // Also reached with the permission, because logDir is then still empty; a directory
            // that exists but cannot be written is replaced the same way.
            if (TextUtils.isEmpty(this.logDir) || !new File(this.logDir).canWrite()) {
                sb = new StringBuilder();
                sb.append(Environment.getExternalStorageDirectory());
                str = File.separator;
                sb2 = new StringBuilder();
                sb2.append(str);
                sb2.append(str);
                sb2.append("centauri");
                sb2.append(str);
                sb2.append("Log");
                sb2.append(str);
                str = sb2.toString();
                sb.append(str);
                // Example: external root "/storage/emulated/0" gives
                // "/storage/emulated/0//centauri/Log/", keeping the doubled separator.
                this.logDir = sb.toString();
            }
        } catch (Throwable e) {
            // Any failure above ends in the same shared-storage path, so logDir is never left
            // undefined after this method.
            e.getMessage();
            sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory());
            str = File.separator;
            sb2 = new StringBuilder();
            sb2.append(str);
            sb2.append(str);
            sb2.append("centauri");
            sb2.append(str);
            sb2.append("Log");
            sb2.append(str);
            str = sb2.toString();
            sb.append(str);
            this.logDir = sb.toString();
            e.printStackTrace();
        }
    }

    private void checkStoragePermission() {
        // This needs packageName, so it must run after resolvePackageName.
        this.hasWritePermission = this.context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", this.packageName) == PackageManager.PERMISSION_GRANTED;
    }

    private void resolvePackageName() {
        if (this.context == null) {
            return;
        }
        PackageManager packageManager = this.context.getPackageManager();
        try {
            // Leaves packageName as "" if the lookup fails, which in turn makes the permission
            // check fail.
            this.packageName = packageManager.getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).packageName;
        } catch (Throwable e) {
            e.toString();
        }
    }

    private void resolveProcessName() {
        try {
            int myPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) this.context.getSystemService("activity");
            if (activityManager != null) {
                // Scans the running processes for the entry whose pid equals this process's pid
                // and stops at the first match.
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                    if (runningAppProcessInfo.pid == myPid) {
                        // Keeps only the suffix after the first colon: "com.app:push" gives
                        // "push", while a plain "com.app" gives "".
                        String[] parts = runningAppProcessInfo.processName.split(":");
                        if (parts.length > 1) {
                            this.processName = parts[1];
                            return;
                        } else {
                            this.processName = "";
                            return;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.toString();
        }
    }

    public Context getContext() {
        return this.context;
    }

    public String getLogDir() {
        return this.logDir;
    }

    public String getTag() {
        return this.logTag;
    }

    public String getPackageName2() {
        return this.packageName;
    }

    public String getProcessName() {
        return this.processName;
    }

    /**
     * Order matters: the permission check reads packageName, and resolveLogDir reads
     * hasWritePermission.
     */
    public void init() {
        if (this.context == null) {
            return;
        }
        resolvePackageName();
        checkStoragePermission();
        resolveProcessName();
        resolveLogDir();
    }

    public boolean isTraceEnabled() {
        return this.traceEnabled;
    }

    public boolean isReportEnabled() {
        return this.reportEnabled;
    }

    public boolean isUploadEnabled() {
        return this.uploadEnabled;
    }

    public boolean isLogEnabled() {
        return this.logEnabled;
    }

    public boolean isFileWriteEnabled() {
        return this.fileWriteEnabled;
    }

    public void setTraceEnabled(boolean enabled) {
        this.traceEnabled = enabled;
    }

    public void setContext(Context context) {
        // A null argument throws here, and the caller's environment keeps its old context.
        this.context = context.getApplicationContext();
    }

    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
    }

    public void setTag(String tag) {
        this.logTag = tag;
    }

    public boolean shouldWriteLog() {
        // True when any one of logging, forced logging or a debug environment applies, so a debug
        // build logs even with logEnabled off.
        return this.logEnabled || this.forceLog || DeviceUtils2.isDebugEnv(Env.current);
    }
}
