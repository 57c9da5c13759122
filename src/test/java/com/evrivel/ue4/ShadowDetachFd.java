package com.evrivel.ue4;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * The host's part of ParcelFileDescriptor.detachFd (host set-up in robolectric.properties): Android's own reads a
 * libcore field the JDK lacks, and Robolectric's descriptor shadow has none. The caller takes the open descriptor's
 * number, and the file stays open for it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
