// Stand-in for the report upload client and its server: reports stay in the local store
// (ReportSink); the upload thread only logs how many wait and never opens a connection.
package com.valneria.gpm.reporter;

import android.content.Context;
import android.util.Base64;

import com.valneria.gpm.apm.CacheConstants;
import com.valneria.gpm.portal.PortalChannel;
import com.valneria.gpm.util.Logger;

public class RequestImp {
    private static RequestImp instance;

    private RequestImp(Context context) {
        final String target = new String(Base64.decode(CacheConstants.reportUrlEncoded, Base64.DEFAULT));
        Thread upload = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Logger.debug(ReportSink.getInstance().snapshot().length() + " reports kept locally, not sent to "
                            + target + (PortalChannel.getInstance().isOverseasDomain() ? " (overseas)" : ""));
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "APM-UploadThread");
        upload.setDaemon(true);
        upload.start();
    }

    public static synchronized RequestImp getInstance(Context context) {
        if (instance == null) {
            instance = new RequestImp(context);
        }
        return instance;
    }
}
