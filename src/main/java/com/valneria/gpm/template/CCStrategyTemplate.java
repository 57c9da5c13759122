package com.valneria.gpm.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.CacheConstants;
import com.valneria.gpm.util.Logger;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cloud-control switches and values. The server's data is cached as one JSON object in the
 * preferences CacheConstants.cacheSpName: a newly fetched copy under preCacheKey replaces the one
 * in use under localCacheKey when it is loaded. A key that the data lacks takes its default.
 */
public abstract class CCStrategyTemplate {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private boolean loaded = false;

    /** A feature's switch when the cloud-control data does not name it. */
    protected abstract boolean isEnabledByDefault(String key);

    public boolean isFeatureEnabled(String key) {
        return getBool(key, isEnabledByDefault(key));
    }

    protected void set(String key, String value) {
        values.put(key, value);
    }

    public boolean getBool(String key, boolean def) {
        String value = values.get(key);
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(values.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public String getString(String key, String defIfMissing, String defIfEmpty) {
        String value = values.get(key);
        if (value == null) {
            return defIfMissing;
        }
        return value.length() == 0 ? defIfEmpty : value;
    }

    /** Reads the cached cloud-control data once; a null context leaves the defaults. */
    public synchronized void load(Context context) {
        if (loaded || context == null) {
            return;
        }
        loaded = true;
        SharedPreferences sp = context.getSharedPreferences(CacheConstants.cacheSpName, Context.MODE_PRIVATE);
        String pre = sp.getString(CacheConstants.preCacheKey, null);
        if (pre != null) {
            sp.edit().putString(CacheConstants.localCacheKey, pre).remove(CacheConstants.preCacheKey).commit();
        }
        String local = sp.getString(CacheConstants.localCacheKey, null);
        if (local == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(local);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
        } catch (Exception e) {
            Logger.error("cloud control cache unreadable: " + e.getMessage());
        }
    }
}
