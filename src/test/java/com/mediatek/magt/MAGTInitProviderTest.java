/*
 * Checks SDK start-up through MAGTInitProvider and the AppObserver that tracks activity
 * lifecycles. Setting up the provider under the app's authority fills the static initCache, stores
 * the package manager and starts the DisplayVsyncTracker at the display's rate; shutdown clears
 * the license connection. The observer tests call the lifecycle callbacks directly, run
 * AppObserverTask by hand and move Robolectric's clock to pass the grace period. They also check
 * that repeated pauses start no new Timer thread.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.pm.ProviderInfo;

import com.mediatek.magtlicense.MAGTAppLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** SDK start-up through the manifest's MAGTInitProvider, and the app observer it registers. */
@RunWith(RobolectricTestRunner.class)
public class MAGTInitProviderTest {
    @Test
    public void providerFillsIdentityAndAttachesTracker() {
        // The authority is the package name plus ".magtinitprovider"; the asserts below read the
        // statics the provider filled.
        MAGTInitProvider provider =
                Robolectric.setupContentProvider(MAGTInitProvider.class, "com.ixtefen.game.nfsm.magtinitprovider");
        assertEquals("com.ixtefen.game.nfsm", MAGTInitProvider.initCache.packageName);
        assertEquals(0x0FFFFFFF, MAGTInitProvider.initCache.featureReq);
        assertNotNull(MAGTInitProvider.initCache.clientDeathListener);
        assertSame(RuntimeEnvironment.getApplication().getPackageManager(), MAGTInitProvider.packageManager);
        // 60 Hz on the default display, within half a hertz.
        assertEquals(60f, DisplayVsyncTracker.instance.refreshRate, 0.5f);
        // 16666667 ns is one 60 Hz frame, 1e9 / 60 rounded.
        assertEquals(16666667, DisplayVsyncTracker.instance.pending.frameTime);
        provider.shutdown();
        assertEquals(null, MAGTAppLicense.connection.service);
    }

    @Test
    public void providerAuthorityChecks() {
        ProviderInfo info = new ProviderInfo();
        // An authority other than the app's own makes attachInfo throw IllegalStateException.
        info.authority = "com.mediatek.magt.MAGTInitProvider";
        try {
            new MAGTInitProvider().attachInfo(RuntimeEnvironment.getApplication(), info);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // A null ProviderInfo throws NullPointerException.
            new MAGTInitProvider().attachInfo(RuntimeEnvironment.getApplication(), null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void observerTracksForegroundAndBackground() {
        // This observer is not registered with the application, so only the callbacks called here
        // reach it.
        AppObserver observer = new AppObserver();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        observer.onActivityCreated(activity, null);
        observer.onActivityStarted(activity);
        observer.onActivityResumed(activity);
        // State 3 once the activity is resumed.
        assertEquals(3, observer.state);
        // Trackers are looked up by task id, then by the activity's hashCode.
        ActivityTaskTracker tracker = observer.taskMaps.get(activity.getTaskId()).get(activity.hashCode());
        observer.onActivityPaused(activity);
        observer.onActivityStopped(activity);
        assertEquals(1, tracker.counters[0]);
        assertEquals(1, tracker.counters[1]);
        // Runs the task directly instead of waiting for a timer.
        new AppObserverTask(observer).run();
        assertEquals("still within the 2 s grace period", 3, observer.state);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        new AppObserverTask(observer).run();
        // After 2 s on Robolectric's clock the next run moves the state to 4.
        assertEquals(4, observer.state);
        observer.onActivityResumed(activity);
        // A resume brings the state back to 3 without a task run.
        assertEquals(3, observer.state);
        observer.onActivityDestroyed(activity);
        // Destroy removes the activity's tracker, leaving the task's map empty.
        assertTrue(observer.taskMaps.get(activity.getTaskId()).isEmpty());
        try {
            // Once the activity is destroyed, recording event 0 for it throws
            // NullPointerException.
            observer.recordActivityEvent(activity, 0);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void pausesShareOneTimerThread() {
        AppObserver observer = new AppObserver();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Threads alive before the pauses, so only threads started by them are counted.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int i = 0; i < 3; i++) {
            observer.onActivityResumed(activity);
            observer.onActivityPaused(activity);
        }
        // java.util.Timer names its threads "Timer-N"; no new such thread may appear after three
        // pause cycles.
        assertEquals(0, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).count());
    }
}
