// Stand-in for the PixUI engine's native bridge: messages posted to it are kept in a list.
package com.pixui;

import java.util.ArrayList;
import java.util.List;

public class PxNative {
    public static int a;
    public static final List<String> messages = new ArrayList<>();

    public static void pxPostMessage(int eventId, int code, String info) {
        messages.add(eventId + "," + code + "," + info);
    }
}
