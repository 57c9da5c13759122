/*
 * Parses config text into int, float or boolean, falling back to a default. The default is used
 * for null, empty or unparsable input.
 */
package com.rallaria.pandora.srp.util;

/**
 * Parses config strings, falling back to the default on null, empty or unparsable text.
 */
public class StringUtils {
    public static int transStringToSafe(String value, int defValue) {
        try {
            // Trimming accepts " 42 " as 42. Whitespace-only text trims to "", fails to parse and
            // gives the default.
            return value == null || value.isEmpty() ? defValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static float transStringToSafe(String value, float defValue) {
        try {
            return value == null || value.isEmpty() ? defValue : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static boolean transStringToSafe(String value, boolean defValue) {
        if (value == null || value.isEmpty()) {
            return defValue;
        }
        String v = value.trim();
        // "TRUE" and "1" give true, "false" and "0" give false, and any other text such as "yes"
        // gives defValue.
        return v.equalsIgnoreCase("true") || v.equals("1") || (!v.equalsIgnoreCase("false") && !v.equals("0") && defValue);
    }
}
