/* Stand-in for Adjust's AdjustFactory (com.adjust.sdk): the endpoints; the stand-in sends nothing to them. */
package com.adjust.sdk;

public class AdjustFactory {
    static String baseUrl;
    static String gdprUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setGdprUrl(String url) {
        gdprUrl = url;
    }
}
