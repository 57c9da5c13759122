/*
 * Static logging front end: each call formats one line, sends it to the logcat-style sink when
 * logging is on, and may also append it to a file sink. init swaps in a new environment, reads its
 * flags and turns on file output only in a release environment; until then the default
 * environment's tag is used and nothing is written to file.
 */
package app.log.core;

import android.util.Log;

import app.device.DeviceUtils2;
import app.env.Env;
import app.log.sink.LogSink;

public abstract class Logger2 {
    private static boolean logEnabled = true;
    private static boolean logToFile = false;
    private static LogEnvironment config = new LogEnvironment();
    private static LogSink writer = null;

    private static String formatMessage(String tag, String message) {
        // Example: ("Pay", "start") on thread "main" gives "Pay | main | start\r\n"; the CRLF
        // ending is kept in both console and file output.
        return new StringBuilder(tag).append(" | ").append(Thread.currentThread().getName()).append(" | ").append(message).append("\r\n").toString();
    }

    public static void verbose(String tag, String message) {
        String formatMessage = formatMessage(tag, message);
        if (logEnabled) {
            LogSink.write(Log.VERBOSE, config.getTag(), formatMessage);
        }
        writeIfEnabled(formatMessage);
    }

    public static void warn(String tag, String message) {
        String formatMessage = formatMessage(tag, message);
        if (logEnabled) {
            LogSink.write(Log.WARN, config.getTag(), formatMessage);
        }
        writeIfEnabled(formatMessage);
    }

    public static LogEnvironment getConfig() {
        return config;
    }

    public static void debug(String tag, String message) {
        String formatMessage = formatMessage(tag, message);
        if (logEnabled) {
            LogSink.write(Log.DEBUG, config.getTag(), formatMessage);
        }
        writeIfEnabled(formatMessage);
    }

    public static void init(LogEnvironment logEnvironment) {
        if (logEnvironment == null) {
            return;
        }
        try {
            // The new environment is stored before its own init runs, so a failure later in this
            // block still leaves it as the current config.
            config = logEnvironment;
            logEnvironment.init();
            Env.init();
            DeviceUtils2.setContext(config.getContext());
            logEnabled = config.shouldWriteLog();
            // Outside a release environment logToFile and writer keep their earlier values, false
            // and null on first call.
            if (DeviceUtils2.isReleaseEnv(Env.current)) {
                logToFile = config.isFileWriteEnabled();
                writer = LogSink.getInstance();
            }
        } catch (Throwable e) {
            e.toString();
        }
    }

    public static void error(String tag, String message) {
        String formatMessage = formatMessage(tag, message);
        if (logEnabled) {
            LogSink.write(Log.ERROR, config.getTag(), formatMessage);
        }
        writeIfEnabled(formatMessage);
    }

    public static void info(String tag, String message) {
        String formatMessage = formatMessage(tag, message);
        if (logEnabled) {
            LogSink.write(Log.INFO, config.getTag(), formatMessage);
        }
        writeIfEnabled(formatMessage);
    }

    /**
     * Failures in the file sink are swallowed so logging can never crash the caller.
     */
    private static void writeToFile(String line) {
        try {
            LogSink logSink = writer;
            if (logSink != null) {
                logSink.write(line);
            }
        } catch (Throwable e) {
            e.toString();
        }
    }

    private static void writeIfEnabled(String line) {
        if (logToFile) {
            writeToFile(line);
        }
    }
}
