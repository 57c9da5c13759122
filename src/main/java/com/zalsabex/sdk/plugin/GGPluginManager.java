package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.plugin.impl.gas.GasPhotoSharePlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokVideoSharePlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's plugins by id ("tiktok.share", "gas.share.photo"): runs them and hands them the
 * activity results of their request codes.
 */
public final class GGPluginManager {
    private static final GGPluginManager INSTANCE = new GGPluginManager();

    private final Map<String, GGPlugin<?, ?>> plugins = new LinkedHashMap<>();

    private GGPluginManager() {
        register(new TiktokVideoSharePlugin());
        register(new GasPhotoSharePlugin());
    }

    public static GGPluginManager getInstance() {
        return INSTANCE;
    }

    private void register(GGPlugin<?, ?> plugin) {
        plugins.put(plugin.getId(), plugin);
    }

    public GGPlugin<?, ?> getPlugin(String id) {
        return plugins.get(id);
    }

    /** Runs the plugin with this request; its result goes to the callback. */
    @SuppressWarnings("unchecked")
    public <T> void execute(Activity activity, String id, T request, GGPlatform.Callback<PluginResult> callback) {
        GGPlugin<T, ?> plugin = (GGPlugin<T, ?>) plugins.get(id);
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin " + id);
        }
        plugin.callback = callback;
        plugin.executeAction(activity, request);
    }

    /** True when a plugin took the result of its request code. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (GGPlugin<?, ?> plugin : plugins.values()) {
            if (plugin.getRequestCode() == requestCode && plugin.onActivityResult(activity, resultCode, data)) {
                return true;
            }
        }
        return false;
    }
}
