/*
 * Content provider that the platform creates at app startup to prepare the SDK before any other
 * SDK call. Its static block loads the native library once and passes it the SDK version code.
 * onCreate fills the shared initCache with the package name, a death-listener binder, feature
 * flags and the first signing certificate. It also binds the license reader service and attaches a
 * vsync tracker, then reports success only when native initialization returns 0. shutdown releases
 * any started service and the license connection.
 */
package com.mediatek.magt;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import androidx.annotation.Keep;

import com.mediatek.magt.impl.NativeLibImpl;
import com.mediatek.magtlicense.MAGTAppLicense;

public final class MAGTInitProvider extends ContentProvider {
    /**
     * Shared with MAGTAuth, MAGTExtensionAPI and MAGTServiceAPI. Reading this field from another
     * class is what triggers the native library load in the static block.
     */
    public static MAGTInitCache initCache = new MAGTInitCache();
    public static PackageManager packageManager = null;
    public static MAGTService magtService = null;
    public static int serviceId = 0;

    static {
        // The lock and null check make the library load and NativeLibImpl creation happen once,
        // even if another class reaches NativeLibHolder first.
        synchronized (NativeLibHolder.lock) {
            if (NativeLibHolder.instance == null) {
                System.loadLibrary("magtsdk");
                NativeLibHolder.instance = new NativeLibImpl();
            }
        }
        int sdkVersion = MAGTVersion.SDKVersion.ToCode();
        if (NativeLibHolder.instance != null) {
            NativeLibHolder.instance.initSDKVersion(sdkVersion);
        }
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final void attachInfo(Context context, ProviderInfo info) {
        if (info == null) {
            throw new NullPointerException("MAGTInitProvider ProviderInfo cannot be null.");
        }
        // Rejects a manifest whose authority is literally the class name, which happens when the
        // authority is not built from the app's applicationId. A duplicate authority across apps
        // would stop installation.
        if ("com.mediatek.magt.MAGTInitProvider".equals(info.authority)) {
            throw new IllegalStateException(
                    "Incorrect provider authority in manifest. Most likely due to a "
                            + "missing applicationId variable in application's build.gradle.");
        }
        super.attachInfo(context, info);
    }

    @Override
    public final boolean onCreate() {
        return initMAGTData(this.getContext());
    }

    /**
     * Any exception returns false and leaves earlier steps in place. Calling this again, for
     * example through MAGTServiceAPI.initMAGTData, registers another lifecycle observer and binds
     * the license service again.
     */
    @Keep
    public static boolean initMAGTData(Context context) {
        try {
            assert context != null;

            // Throws ClassCastException, caught below, if the application context is not an
            // Application.
            Application app = (Application) context.getApplicationContext();
            if (app != null) {
                String.format("Register Lifecycle Observer on %s", app.getPackageName());
                app.registerActivityLifecycleCallbacks(new AppObserver());
            }

            packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            MAGTInitProvider.initCache.packageName = packageName.toLowerCase();
            MAGTInitProvider.initCache.clientDeathListener = new Binder();
            MAGTInitProvider.initCache.featureReq = 0x0FFFFFFF;

            Intent intent = new Intent();
            intent.setPackage("com.mediatek.magtdevtoolkit");
            intent.setClassName(
                    "com.mediatek.magtdevtoolkit", "com.mediatek.magtext.AppLicenseHubService");
            intent.setAction("LicenseReader");

            // Flag 1 is Context.BIND_AUTO_CREATE, so the license service is started if needed. A
            // false return does not stop initialization.
            if (context.bindService(intent, MAGTAppLicense.connection, 1)) {
                String.format("[%s] License service is found and in connection...", packageName);
            }

            @SuppressWarnings("deprecation")
            PackageInfo pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Only the first certificate is kept. With no signatures, signature stays null, which
            // MAGTExtensionAPI later replaces with 20 zero bytes.
            Signature signature[] = pInfo.signatures;
            if (signature != null && signature.length > 0) {
                MAGTInitProvider.initCache.signature = signature[0].toByteArray();
            }

            DisplayVsyncTracker tracker = new DisplayVsyncTracker();
            tracker.attach(context);

            // Runs last so the native side sees the fully filled cache.
            return NativeLibHolder.initialize(MAGTInitProvider.initCache) == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public final void shutdown() {
        try {
            // Clearing the fields after release keeps a second shutdown from releasing the same id
            // twice.
            if (magtService != null) {
                magtService.release(serviceId);
                magtService = null;
                serviceId = 0;
            }

            // Unbinds only once the connection holds a service, avoiding an unbind for a bind that
            // never connected.
            if (MAGTAppLicense.connection.service != null) {
                this.getContext().unbindService(MAGTAppLicense.connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
