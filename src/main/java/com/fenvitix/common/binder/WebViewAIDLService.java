/*
 * The service the INTL web view binds to: hands it the WebViewAIDL binder.
 */
package com.fenvitix.common.binder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WebViewAIDLService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new WebViewAIDLBinder();
    }
}
