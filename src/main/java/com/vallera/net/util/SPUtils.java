/*
 * Reads and writes strings in one private SharedPreferences file through an application context
 * stored by init. init must run first; until then every method logs and returns an empty string or
 * does nothing. init also wipes the file, so stored values do not outlive the next init call.
 */
package com.vallera.net.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallera.log.Logger;

public class SPUtils {

    public static void init(Context context) {
        if (context == null) {
            Logger.d("SPUtils", "http-core, init context null!");
            return;
        }
        // The application context is stored so the static field does not hold the caller's
        // context.
        appContext = context.getApplicationContext();

        // clear all local cache
        clear();
    }

    public static Context appContext;

    public static String getString(String key) {
        if (appContext == null) {
            Logger.d("SPUtils", "http-core, getString context null!");
            return "";
        }
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static String getString(String key, String defValue) {
        if (appContext == null) {
            Logger.d("SPUtils", "http-core, getString context null!");
            // Without a context this returns an empty string, not defValue.
            return "";
        }
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        if (appContext == null) {
            Logger.d("SPUtils", "http-core, putString context null!");
            return;
        }
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory values at once and writes to disk in the background.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static String PREF_NAME = "CentauriHTTPSP";

    /**
     * Each key gets the class-load time in milliseconds as a suffix, so the key names change each
     * time the class is loaded.
     */
    public static String acpModelKey = "ACP_MODEL" + System.currentTimeMillis();
    public static String alModelKey = "AL_MODEL" + System.currentTimeMillis();
    public static String flModelKey = "FL_MODEL" + System.currentTimeMillis();
    public static String slModelKey = "SL_MODEL" + System.currentTimeMillis();
    public static String tlModelKey = "TL_MODEL" + System.currentTimeMillis();

    public static void clear() {
        if (appContext == null) {
            Logger.d("SPUtils", "http-core, clear context null!");
            return;
        }
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }
}
