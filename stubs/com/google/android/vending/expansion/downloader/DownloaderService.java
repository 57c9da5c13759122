// Stand-in for the APK expansion file downloader library (com.google.android.vending.expansion.downloader),
// which no registry serves. The download service asks the Play licence server (LicenseChecker) where the
// expansion files are before it downloads; that server always refuses, so the service records
// STATUS_UNLICENSED, downloads nothing and stops.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service {
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int STATUS_UNLICENSED = 494;
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String PREFS = "expansion.downloader";

    /**
     * Starts the download service, which first asks for the licence (nothing was ever delivered
     * here). Throws NameNotFoundException when the app's own package is unknown.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationIntent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationIntent));
        return LVL_CHECK_REQUIRED;
    }

    /** The last download status the service recorded, 0 before any. */
    public static int getStatus(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("status", 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new LicenseChecker(this).checkAccess(new LicenseChecker.Callback() {
            @Override
            public void allow(int reason) {
                stopSelf(startId);
            }

            @Override
            public void dontAllow(int reason) {
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("status", STATUS_UNLICENSED).apply();
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
