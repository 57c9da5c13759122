package com.valneria.gpm.util;

import android.util.Log;

import com.valneria.gpm.report2.ReportListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's one log: android.util.Log under the tag "GPM". Debug and verbose lines show only once
 * enabled. Result codes are logged as "code|message". With file logging on, every line is also
 * handed to the added handlers.
 */
public class Logger {
    private static final String TAG = "GPM";

    private static volatile boolean debugEnabled = false;
    private static volatile boolean verboseEnabled = false;
    private static volatile boolean fileLogging = false;
    private static volatile int level = Log.INFO;
    private static final List<ReportListener> handlers = new CopyOnWriteArrayList<>();

    public static void addHandler(ReportListener handler) {
        handlers.add(handler);
    }

    public static void enableDebug() {
        debugEnabled = true;
        level = Math.min(level, Log.DEBUG);
    }

    public static void enableVerboseLogging() {
        verboseEnabled = true;
        enableDebug();
        level = Log.VERBOSE;
    }

    public static void enableFileLogging() {
        fileLogging = true;
    }

    /** Back to the start state: info level, debug and verbose off. */
    public static void reset() {
        debugEnabled = false;
        verboseEnabled = false;
        level = Log.INFO;
    }

    /** Sets the lowest android.util.Log priority that is written; 0 keeps the current level. */
    public static void setLevel(int logLevel) {
        if (logLevel >= Log.VERBOSE && logLevel <= Log.ASSERT) {
            level = logLevel;
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isLogEnabled() {
        return debugEnabled;
    }

    public static boolean isEnabled() {
        return debugEnabled;
    }

    private static void write(int priority, String msg) {
        if (priority < level) {
            return;
        }
        Log.println(priority, TAG, String.valueOf(msg));
        if (fileLogging) {
            for (ReportListener handler : handlers) {
                handler.send(msg);
            }
        }
    }

    public static void verbose(String msg) {
        write(Log.VERBOSE, msg);
    }

    public static void debug(String msg) {
        write(Log.DEBUG, msg);
    }

    public static void info(String msg) {
        write(Log.INFO, msg);
    }

    public static void warn(String msg) {
        write(Log.WARN, msg);
    }

    public static void error(String msg) {
        write(Log.ERROR, msg);
    }

    public static void error(Throwable tr, String msg) {
        write(Log.ERROR, msg + ": " + tr);
    }

    public static void logVerbose(String msg) {
        verbose(msg);
    }

    public static void logDebug(String msg) {
        debug(msg);
    }

    public static void logInfo(String msg) {
        info(msg);
    }

    public static void logWarn(String msg) {
        warn(msg);
    }

    public static void logError(String msg) {
        error(msg);
    }

    /** A call's result code; negative codes are errors. */
    public static void logResult(int code, String msg) {
        write(code < 0 ? Log.ERROR : Log.INFO, code + "|" + msg);
    }

    public static void log(int code, String msg) {
        logResult(code, msg);
    }

    public static void report(int code, String msg) {
        logResult(code, msg);
    }

    public static void logCode(int code, String msg) {
        logResult(code, msg);
    }

    public static void recordStatus(int code, String msg) {
        logResult(code, msg);
    }
}
