/* Stand-in for Adjust's OnDeeplinkResponseListener (com.adjust.sdk): asked whether Adjust opens a deferred deep link. */
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
