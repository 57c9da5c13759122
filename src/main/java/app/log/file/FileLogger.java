/*
 * Sends trace lines to a file writer and to logcat, each behind its own volatile switch, and picks
 * the directory where log files live. The constructor builds the file writer from the given config
 * holder and subscribes to the shared log-config preferences, so later edits to the file trace
 * level reach the writer's level field without a restart. The directory lookup is static and works
 * on its own, preferring mounted external storage and otherwise the app's internal files
 * directory.
 */
package app.log.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

import app.util.AppContext;
import app.log.trace.LogConfigHolder;
import app.log.trace.LogcatTracer;
import app.log.trace.TraceSink;
import app.log.trace.TraceWriter;
import app.util.FileUtil;

public class FileLogger implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Volatile so a change made on one thread is seen by logging threads without locking.
     */
    public volatile boolean fileEnabled = true;
    public volatile boolean consoleEnabled = true;
    public TraceWriter fileWriter;

    public FileLogger(LogConfigHolder configHolder) {
        fileWriter = new TraceWriter(configHolder);
        // Registration goes through the LogConfig singleton, which opens the "app_log_config"
        // preferences on first use.
        LogConfig.getInstance().registerListener(this);
    }

    // Log directory on mounted external storage, falling back to "logs" in the app's files dir.
    public static File getLogDir() {
        File logDir = null;
        File candidate = null;
        if (FileUtil.isMounted()) {
            String path = null;
            if (!TextUtils.isEmpty("GameJoyRecorder")) {
                Context context = AppContext.context;
                String absolutePath = null;
                // Mounting is checked again here because storage can be unmounted between the
                // outer check and this call.
                File externalDir = FileUtil.isMounted() ? FileUtil.storage.getExternalDir(context, false) : null;
                if (externalDir != null) {
                    absolutePath = externalDir.getAbsolutePath();
                }
                if (!TextUtils.isEmpty(absolutePath)) {
                    // Example: external dir "/x/files" gives "/x/files/GameJoyRecorder/logs"; the
                    // directory is not created here.
                    path = new File(new File(absolutePath, "GameJoyRecorder"), "logs").getAbsolutePath();
                }
            } else {
                Context context2 = AppContext.context;
                String absolutePath2 = null;
                File cacheDir = FileUtil.isMounted() ? FileUtil.storage.getDir(context2, "cache", true) : null;
                if (cacheDir != null) {
                    absolutePath2 = cacheDir.getAbsolutePath();
                }
                if (absolutePath2 != null) {
                    File file = new File(absolutePath2 + File.separator + "logs");
                    if (!file.exists() || !file.isDirectory()) {
                        Object obj = FileUtil.lock;
                        synchronized (obj) {
                            if (!file.isDirectory()) {
                                FileUtil.recreateAsDir(file, false);
                                file.mkdirs();
                            } else if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                    }
                    path = file.getAbsolutePath();
                }
            }
            if (!TextUtils.isEmpty(path)) {
                try {
                    candidate = new File(path);
                } catch (Exception ignored) {
                }
            }
            // Stays null if no path was found, which sends control to the internal fallback below.
            logDir = candidate;
        }
        if (logDir == null) {
            try {
                // Reached when storage is not mounted or no external path was found; a failure
                // here leaves the result null.
                logDir = new File(AppContext.context.getFilesDir(), "logs");
            } catch (Exception ignored) {
            }
        }
        return logDir;
    }

    public void log(int level, String str, String str2, Throwable th) {
        if (this.fileEnabled) {
            TraceSink traceSink = this.fileWriter;
            if (traceSink != null) {
                // Both sinks are called with the current thread and their own clock reading, so
                // their timestamps may differ slightly.
                traceSink.write(level, Thread.currentThread(), System.currentTimeMillis(), str, str2, th);
            }
        }
        if (this.consoleEnabled) {
            LogcatTracer.instance.write(level, Thread.currentThread(), System.currentTimeMillis(), str, str2, th);
        }
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // A null key is also treated as a trace-level change, so the level is reloaded from
        // storage.
        if ("debug.file.tracelevel".equals(str) || str == null) {
            // Falls back to 63 when the key is not stored; the value is copied onto the writer as
            // is, with no range check.
            int level = LogConfig.getInstance().prefs.getInt("debug.file.tracelevel", 63);
            // The change is logged before the new level is applied, so this line is filtered by
            // the old level.
            log(16, "WnsTracer", "File Trace Level Changed = " + level, null);
            this.fileWriter.level = level;
        }
    }
}
