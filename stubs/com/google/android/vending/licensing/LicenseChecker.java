// Stand-in for the Play licence server client (com.google.android.vending.licensing, a licence server),
// which no registry serves: the licence server always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    public interface Callback {
        void allow(int reason);

        void dontAllow(int reason);
    }

    public LicenseChecker(Context context) {
    }

    public void checkAccess(Callback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
