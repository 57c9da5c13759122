/*
 * Holds string constants for Firebase plugin code: two names that share the value "Firebase", a
 * plugin name and an analytics version string.
 */
package com.fenvitix;

/**
 * @description : Firebase
 */
public class FirebaseCommon {
    public static final String INTL_FIREBASE_CHANNEL = "Firebase";

    public static final String INTL_FIREBASE_DEBUG = "Firebase";

    public static final String INTL_FIREBASE_PLUGIN = "INTLFirebase";

    public static final String INTL_FIREBASE_ANALYTICS_VERSION = "21.5.0";
}
