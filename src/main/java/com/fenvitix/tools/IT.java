package com.fenvitix.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.foundation.INTLLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The plugins' tools, and the Java side of their hand-off to the INTL core: onPluginRetCallback delivers each result to
 * the observers registered for its observer id (the INTL core registers there).
 */
public class IT {
    /** Receives the plugin results sent on one observer id. */
    public interface Observer {
        void onPluginRetCallback(INTLResult result, String seqId);
    }

    private static final Map<Integer, List<Observer>> OBSERVERS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final Map<Integer, String> RET_MSG = new HashMap<>();

    static {
        RET_MSG.put(0, "Success");
        RET_MSG.put(1, "Unknown error");
        RET_MSG.put(2, "Cancelled");
        RET_MSG.put(3, "System error");
        RET_MSG.put(7, "Not supported");
        RET_MSG.put(10, "No login session");
        RET_MSG.put(11, "Invalid arguments");
        RET_MSG.put(15, "App not installed");
        RET_MSG.put(17, "Not initialized");
        RET_MSG.put(1000, "Exception");
        RET_MSG.put(9999, "Third party error");
    }

    public static void addObserver(int observerId, Observer observer) {
        OBSERVERS.computeIfAbsent(observerId, id -> new CopyOnWriteArrayList<>()).add(observer);
    }

    public static void removeObserver(int observerId, Observer observer) {
        List<Observer> observers = OBSERVERS.get(observerId);
        if (observers != null) observers.remove(observer);
    }

    public static void onPluginRetCallback(int observerId, INTLResult result, String seqId) {
        INTLLog.i("[ " + seqId + " ] onPluginRetCallback observerId : " + observerId + ", result : " + result);
        List<Observer> observers = OBSERVERS.get(observerId);
        if (observers == null || observers.isEmpty()) {
            INTLLog.w("[ " + seqId + " ] no observer for " + observerId);
            return;
        }
        for (Observer observer : observers) observer.onPluginRetCallback(result, seqId);
    }

    public static String createSequenceId() {
        return System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet();
    }

    public static String getJsonString(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean getJsonBoolean(String json, String key) {
        try {
            return new JSONObject(json).optBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** A channel's debug switch: "<name>_DEBUG" in INTLConfig. */
    public static boolean getDebugMode(String name, boolean defaultValue) {
        return INTLConfig.getConfig(name.toUpperCase() + "_DEBUG", defaultValue);
    }

    public static String getRetMsg(int retCode) {
        String msg = RET_MSG.get(retCode);
        return msg == null ? "Error " + retCode : msg;
    }

    private static String installId(String key) {
        Context context = INTLSDK.getActivity();
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences("INTL", Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /** The xwid: made once per install. */
    public static String getUUId() {
        return installId("xwid");
    }

    /** The device's guest id: made once per install. */
    public static String getGuestId(String seqId) {
        return installId("guest_id");
    }

    public static String getAdjustTrackerToken() {
        return INTLConfig.getConfig("ADJUST_DEFAULT_TRACKER_ANDROID", "");
    }

    public static boolean isAppInstalledNative(String packageName) {
        return INTLTools.isAppInstalled(INTLSDK.getActivity(), packageName);
    }

    public static File getStoragePath(Context context, String sub) {
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), sub);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /** Decodes the image file: onNotify with {path: bitmap}, or onResult with ret code 3 when it cannot be read. */
    public static void queryBitmap(INTLInnerCallback<HashMap<String, Bitmap>> callback, String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            callback.onResult(new INTLResult(3, -1, "can't decode image " + path));
            return;
        }
        HashMap<String, Bitmap> bitmaps = new HashMap<>();
        bitmaps.put(path, bitmap);
        callback.onNotify(bitmaps);
    }

    public static void reportPlugin(String name, String pluginVersion, String channel, String sdkVersion, String extra) {
        INTLLog.i("reportPlugin " + name + " " + pluginVersion + ", channel " + channel + ", sdk " + sdkVersion + ", extra " + extra);
    }

    public static void reportLog(String type, String content) {
        INTLLog.i("reportLog " + type + (content == null ? "" : ": " + content));
    }
}
