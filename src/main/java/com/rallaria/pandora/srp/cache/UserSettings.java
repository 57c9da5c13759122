/*
 * Keeps process-wide runtime settings in one static SparseArray keyed by the KEY_ integer
 * constants. Each put overload boxes its value, so the stored type is whichever of Integer, Long,
 * Boolean, Float or String the compiler's overload choice produced. The typed getters return a
 * value only when the stored object has exactly the matching boxed type, and fall back to the
 * caller's default otherwise. Nothing here locks the array, so writes from several threads need
 * outside coordination.
 */
package com.rallaria.pandora.srp.cache;

import android.util.SparseArray;

/**
 * UserSettings Config
 */
public class UserSettings {

    /**
     * A string constant, so it cannot serve as a key in the int-keyed cache below.
     */
    public static final String MOMENT_VIDEO_SHARE_CLOSE_KEY = "moment_video_share_close_key";

    public static final int KEY_QUALITY_FLAG = 100001;
    public static final int KEY_VIDEO_PATH = 100002;
    public static final int KEY_AUDIO_SOURCE_TYPE = 100003;
    public static final int KEY_BGM_MIX_ENABLE = 100004;
    public static final int KEY_LOCK_POSITION = 100005;
    public static final int KEY_POSITION_X = 100006;
    public static final int KEY_POSITION_Y = 100007;
    public static final int KEY_OPEN_AUDIO = 100008;
    public static final int KEY_OPEN_VIDEO_DELETE = 100009;
    public static final int KEY_OPEN_RED_DOT = 100010;
    public static final int KEY_NEW_UPLOAD_VIDEO_ID = 100011;
    public static final int KEY_OPEN_MOMENT_NEW_LABEL = 100012;
    public static final int KEY_OPEN_MANUAL_NEW_LABEL = 100013;
    public static final int KEY_OPEN_UPLOAD_DONE_LABEL = 100014;
    public static final int KEY_COMMON_CONFIG_INFO = 100015;
    public static final int KEY_COVER_WIDTH = 100016;
    public static final int KEY_COVER_HEIGHT = 100017;
    public static final int KEY_WATER_MARK_SRC = 100018;
    public static final int KEY_WATER_MARK_X = 100019;
    public static final int KEY_WATER_MARK_Y = 100020;
    public static final int KEY_HIGH_PERFORMANCE = 100021;
    public static final int KEY_ORIENTATION_SUPPORT = 100022;
    public static final int KEY_ACTIVITY_LAYER_SUPPORT = 100023;
    public static final int KEY_CODEC_PROFILE_HIGH_SUPPORT = 100024;
    public static final int KEY_CODEC_FRAME_RATE = 100025;
    public static final int KEY_REUSE_PROJECTION_PERM = 100026;
    public static final int KEY_SYSTEM_AUDIO = 100027;
    public static final int KEY_AUTO_PROFILE_LEVEL = 100028;
    public static final int KEY_SET_KEYPROFILE = 100029;
    public static final int KEY_USE_SCREEN_MAX_SIZE = 100030;

    /**
     * Keys fall into the ranges 1000xx, 1011xx to 1012xx and 1022xx; a new key must not reuse an
     * existing number, because put replaces whatever entry that number already holds.
     */
    public static final int KEY_CST_BITRATE = 101200;
    public static final int KEY_CST_QUALITY = 101100;

    public static final int KEY_SHARE_RENDER_CONTEXT = 102201;
    public static final int KEY_CAPTEXTURE_TEXTURE_ID = 102202;

    /**
     * Entries stay for the life of the process; this class offers no way to remove one.
     */
    private static SparseArray<Object> mUserSettingCache = new SparseArray<>();

    /**
     * Overload choice fixes the stored type: put(KEY_CODEC_FRAME_RATE, 30) stores an Integer,
     * while put(KEY_CODEC_FRAME_RATE, 30L) stores a Long.
     */
    public static void put(int key, int value) {
        mUserSettingCache.put(key, value);
    }

    public static void put(int key, long value) {
        mUserSettingCache.put(key, value);
    }

    public static void put(int key, boolean value) {
        mUserSettingCache.put(key, value);
    }

    public static void put(int key, float value) {
        mUserSettingCache.put(key, value);
    }

    public static void put(int key, String value) {
        mUserSettingCache.put(key, value);
    }

    /**
     * Stores the object as given, including null, and getObject hands back that same reference.
     */
    public static void put(int key, Object value) {
        mUserSettingCache.put(key, value);
    }


    /**
     * Returns null when the key was never put, or when null was put.
     */
    public static Object getObject(int key) {
        return mUserSettingCache.get(key);
    }

    public static boolean getBoolean(int key, boolean defValue) {
        // A key that is missing or holds another type gives defValue: after
        // put(KEY_HIGH_PERFORMANCE, 1) this returns defValue, because an Integer is stored. Each
        // typed getter reads the array up to three times.
        return mUserSettingCache.get(key) == null || !(mUserSettingCache.get(key) instanceof Boolean) ? defValue : (boolean) mUserSettingCache.get(key);
    }

    public static float getFloat(int key, float defValue) {
        return mUserSettingCache.get(key) == null || !(mUserSettingCache.get(key) instanceof Float) ? defValue : (float) mUserSettingCache.get(key);
    }

    public static int getInt(int key, int defValue) {
        return mUserSettingCache.get(key) == null || !(mUserSettingCache.get(key) instanceof Integer) ? defValue : (int) mUserSettingCache.get(key);
    }

    public static long getLong(int key, long defValue) {
        // No widening between numeric types: a key stored through the int overload makes getLong
        // return defValue.
        return mUserSettingCache.get(key) == null || !(mUserSettingCache.get(key) instanceof Long) ? defValue : (long) mUserSettingCache.get(key);
    }

    public static String getString(int key) {
        // Uses "" as its fallback, since no default parameter is offered.
        return mUserSettingCache.get(key) == null || !(mUserSettingCache.get(key) instanceof String) ? "" : (String) mUserSettingCache.get(key);
    }


}
