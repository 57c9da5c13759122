/*
 * Holds one shared handle to the "app_log_config" preferences behind a lazily built singleton,
 * letting listeners such as the file logger subscribe to changes. The preferences are opened when
 * the instance is first built, so AppContext must already be set up by then.
 */
package app.log.file;

import android.content.SharedPreferences;

import app.util.AppContext;

public class LogConfig {
    public static volatile LogConfig instance;
    public SharedPreferences prefs = AppContext.getSharedPreferences(AppContext.getApp(), "app_log_config");

    public static LogConfig getInstance() {
        // Double-checked locking; it is correct only because the field is volatile, which keeps a
        // half-built instance from being seen.
        if (instance == null) {
            synchronized (LogConfig.class) {
                if (instance == null) {
                    instance = new LogConfig();
                }
            }
        }
        return instance;
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }
}
