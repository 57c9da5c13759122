package com.valneria.gpm.util;

import java.util.HashMap;
import java.util.Map;

/** Makes the mutable maps the reports are built in. */
public class MapFactory {
    public static <K, V> Map<K, V> newMap() {
        return new HashMap<>();
    }

    public static <K, V> Map<K, V> newMap(int capacity) {
        return new HashMap<>(Math.max(capacity, 1));
    }

    public static <K, V> Map<K, V> create(int capacity) {
        return newMap(capacity);
    }
}
