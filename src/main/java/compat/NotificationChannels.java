/*
 * Creates a NotificationChannel, a class present only on API level 26 and later.
 */
package compat;

import android.app.NotificationChannel;

public class NotificationChannels {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
