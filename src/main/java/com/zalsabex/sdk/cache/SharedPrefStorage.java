/*
 * Keeps the cache's string pairs in one SharedPreferences file, named by the caller or by
 * DEFAULT_PREF_NAME. It supplies the four storage primitives that StorageCache builds its
 * login-state helpers on.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A StorageCache in one SharedPreferences file.
 */
public class SharedPrefStorage extends StorageCache {
    public static final String DEFAULT_PREF_NAME = "com.ixtefen.msdk.persist";

    private final SharedPreferences preferences;

    public SharedPrefStorage(Context context) {
        this(context, DEFAULT_PREF_NAME);
    }

    public SharedPrefStorage(Context context, String prefName) {
        // MODE_PRIVATE keeps the file to this app, and instances opened with the same name share
        // one file.
        preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    @Override
    public void save(Map<String, String> keyValues) {
        // All entries go through one editor so they are committed together. apply updates memory
        // at once and writes to disk in the background, so a load right after already sees them.
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    @Override
    public Map<String, String> load() {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // getAll may hold non-string values written elsewhere, and String.valueOf turns them
            // into text, so an int 5 loads as "5".
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return values;
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }
}
