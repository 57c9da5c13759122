/*
 * Holds preference-file names, keys and defaults for the cloud-control cache and reporting, as
 * public static non-final fields.
 */
package com.valneria.gpm.apm;

public class CacheConstants {
    /**
     * 预缓存Key
     */
    public static String preCacheKey = "__apm_cc_pre";
    /**
     * 本地缓存Key
     */
    public static String localCacheKey = "__apm_cc_local";

    public static String cacheSpName = "apm_qcc_cache_sp";

    public static String cacheVersionKey = "apm_qcc_cache_version";

    /**
     * Takes cacheSpName's value when the class is initialised.
     */
    public static String PREFS_NAME = cacheSpName;

    public static String LEVEL_KEY = "apm_qcc_level";

    public static String reportSpName = "valneria_report";

    /**
     * Ten seconds.
     */
    public static int defaultTimeoutMs = 10000;

    public static String reportUrlEncoded = "aHR0cHM6Ly9hbmRyb2lkLnBlcmZzaWdodC5xcS5jb20vYXBtQXBpL2FuZHJvaWQvcGVyZg==";

    public static String reportUrlKey = "VALNERIA.REPORT_URL";
}
