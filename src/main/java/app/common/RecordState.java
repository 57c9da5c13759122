package app.common;

/** The host-visible recording state: 100 idle, 102 recording, 103 stopped. */
public class RecordState {
    public static volatile int state = 100;

    public static boolean canStart() {
        return state != 102;
    }

    public static void reset() {
        state = 100;
    }
}
