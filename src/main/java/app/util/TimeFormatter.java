/*
 * Formats a second count as a clock string.
 */
package app.util;

import java.util.Locale;

public class TimeFormatter {
    /** Seconds as "mm:ss" (fields 2) or "hh:mm:ss" (fields 3). */
    public static String format(int seconds, int fields) {
        if (fields >= 3) {
            // 3725 seconds give "01:02:05".
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // 3725 seconds give "62:05": minutes are not wrapped.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
