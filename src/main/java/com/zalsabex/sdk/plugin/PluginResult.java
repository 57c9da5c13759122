package com.zalsabex.sdk.plugin;

/**
 * The outcome of one plugin run: the plugin's id, a GGErrorCode code as status, and a message.
 */
public class PluginResult {
    public final String pluginId;
    public final int status;
    public final String message;

    public PluginResult(String pluginId, int status, String message) {
        this.pluginId = pluginId;
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return pluginId + ": " + status + " " + message;
    }
}
