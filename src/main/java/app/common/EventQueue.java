package app.common;

import java.util.ArrayList;

/** Messages held back for the Unity receiver until it can take them. */
public class EventQueue {
    public static final ArrayList queue = new ArrayList();
}
