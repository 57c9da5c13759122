/*
 * Stand-in for the license reader of the developer toolkit app (a license server bound with the
 * action "LicenseReader"). It always refuses: no license code and no license.
 */
package com.mediatek.magtlicense;

import android.os.IBinder;

public final class LicenseSource {
    public final IBinder binder;

    public LicenseSource(IBinder binder) {
        this.binder = binder;
    }

    public int getLicenseCode() {
        return 0;
    }

    public byte[] getLicense(int code, String packageName) {
        return null;
    }
}
