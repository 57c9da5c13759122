/*
 * Checks the OBB download path. A broadcast to the alarm receiver must start the downloader
 * service. Running that service's start command must then end with the service stopping itself and
 * the stored download status set to unlicensed.
 */
package com.ixtefen.game.nfsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** OBB job: the alarm restarts the expansion download, which the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    @Test
    public void alarmRestartsDownloadThatTheLicenceRefuses() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started service can be read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());

        // The intent the receiver sent is passed in, so the service starts with exactly that
        // intent.
        ServiceController<OBBDownloaderService> service = Robolectric.buildService(OBBDownloaderService.class, started).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(DownloaderService.STATUS_UNLICENSED, DownloaderService.getStatus(app));
    }
}
