/*
 * Serves the WebViewAIDL interface, so a bound client can read INTL config values and write to the
 * INTL log. Both calls swallow every exception, so none is passed back to the caller.
 */
package com.fenvitix.common.binder;

import android.os.RemoteException;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.webview.WebViewAIDL;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WebViewAIDLBinder extends WebViewAIDL.Stub {

    /**
     * Source-only annotation marking writeLog's level argument as one of these four constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface LOG_LEVEL {
        int DEBUG = 1;
        int INFO = 2;
        int WARN = 3;
        int ERROR = 4;
    }

    @Override
    public String getConfig(String key) {
        try {
            // A missing key and any exception both yield an empty string.
            return INTLConfig.getConfig(key, "");
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public void writeLog(@LOG_LEVEL int level, String info) throws RemoteException {
        try {
            // Null, empty or whitespace-only messages are dropped, and a level outside 1 to 4 logs
            // nothing.
            if (info == null || info.trim().length() == 0) return;
            switch (level) {
                case LOG_LEVEL.DEBUG:
                    INTLLog.d(info);
                    break;
                case LOG_LEVEL.INFO:
                    INTLLog.i(info);
                    break;
                case LOG_LEVEL.WARN:
                    INTLLog.w(info);
                    break;
                case LOG_LEVEL.ERROR:
                    INTLLog.e(info);
                    break;
            }
        } catch (Exception e) {
        }
    }
}
