package com.fenvitix.foundation;

import java.util.Map;

public class EmptyUtils {
    public static boolean isEmpty(String s) { return s == null || s.length() == 0; }

    public static boolean isEmpty(Map<?, ?> map) { return map == null || map.isEmpty(); }

    public static boolean isNonEmpty(String s) { return !isEmpty(s); }
}
