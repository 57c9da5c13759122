package com.fenvitix.api.auth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native INTL core behind INTLAuth (host set-up in robolectric.properties, used by the start and the
 * tests): the cached login result, empty until set, and the plugin auth timeout, the duration asked for.
 */
@Implements(INTLAuth.class)
public class ShadowINTLAuth {
    public static INTLAuthResult authResult = new INTLAuthResult();

    @Implementation
    protected static INTLAuthResult getAuthResult() {
        return authResult;
    }

    @Implementation
    protected static int getPluginAuthOverTime(String channel, int duration) {
        return duration;
    }

    @Resetter
    public static void reset() {
        authResult = new INTLAuthResult();
    }
}
