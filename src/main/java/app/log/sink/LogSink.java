/*
 * Sends log lines to logcat at the given priority through the static write, or appends them to
 * log.txt under Logger2's configured folder through the instance.
 */
package app.log.sink;

import android.util.Log;

import app.log.core.Logger2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Logger2's outputs: logcat, and the file log.txt in the log environment's folder. */
public class LogSink {
    private static LogSink instance;

    public static void write(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }

    public static synchronized LogSink getInstance() {
        if (instance == null) {
            instance = new LogSink();
        }
        return instance;
    }

    public void write(String line) throws IOException {
        String dir = Logger2.getConfig().getLogDir();
        // No configured folder means the line is dropped.
        if (dir == null) {
            return;
        }
        new File(dir).mkdirs();
        // Opened in append mode and closed after each line.
        try (FileWriter writer = new FileWriter(new File(dir, "log.txt"), true)) {
            writer.write(line);
        }
    }
}
