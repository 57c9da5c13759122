package app.config;

import android.content.SharedPreferences;

import app.util.AppContext;

/** The recorder panels' preferences: the red-dot flag. */
public class PrefsStore {
    public static final PrefsStore instance = new PrefsStore();

    /** The panels' preferences, or null before initScreenRecord gave a context. */
    public SharedPreferences prefs;

    private PrefsStore() {
        if (AppContext.context != null) {
            prefs = AppContext.getPreferences(AppContext.context);
        }
    }

    public void saveRedDot(boolean on) {
        if (prefs != null) {
            prefs.edit().putBoolean("is_open_red_dot", on).apply();
        }
    }
}
