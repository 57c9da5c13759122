/*
 * Android service whose start requests are not sticky, so the system does not recreate it after
 * killing its process, and whose every bind returns the single binder created with the service.
 */
package com.mediatek.magt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class LocalMAGTService extends Service {
    public final MagtServiceStub binder = new MagtServiceStub();

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }
}
