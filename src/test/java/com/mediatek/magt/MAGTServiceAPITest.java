/*
 * Checks MAGTServiceAPI's static calls against a LocalMAGTService registered as the "magt" binder
 * service. Before each test the provider is set up, the service registered, any session released
 * and WorkloadAdviceTask.instance cleared, since all of these live in statics shared between
 * tests. The tests cover a session's calls and their effect on MAGTService.state, argument and
 * missing-service errors, and rebinding after binder death. They also cover vsync timing from
 * Choreographer frames, workload advice that a read consumes, and trace sections.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrace;

import java.time.Duration;

/** The service API through MAGTServiceAPI, MAGTService and the "magt" service answered by LocalMAGTService. */
@RunWith(RobolectricTestRunner.class)
public class MAGTServiceAPITest {
    @Before
    public void registerService() {
        Robolectric.setupContentProvider(MAGTInitProvider.class, "com.ixtefen.game.nfsm.magtinitprovider");
        ShadowServiceManager.addBinderService("magt", IMagtService.class,
                Robolectric.buildService(LocalMAGTService.class).create().get().binder);
        MAGTServiceAPI.release(0);
        // The task is static; clearing it keeps a task from an earlier test from being read.
        WorkloadAdviceTask.instance = null;
    }

    @Test
    public void initOpensSessionAndCallsAnswer() {
        assertEquals(0, MAGTServiceAPI.init(0, 0, 60, 0, null));
        assertTrue(MAGTServiceAPI.isServiceConnected());
        MAGTService svc = MAGTInitProvider.magtService;
        assertTrue(svc.state.initialized);
        // With a null license, init still fills appLicense with 20 bytes.
        assertEquals(20, MAGTInitProvider.initCache.appLicense.length);

        assertEquals(0, MAGTServiceAPI.querySystemIndices(100, 0, new SystemIndex[4], 4));
        assertEquals(0, MAGTServiceAPI.querySystemIndices64(100, 0, new SystemIndex64[4], 4));
        assertEquals(0, MAGTServiceAPI.querySystemIndex(100, 0, new SystemIndex()));
        SystemIndex[] perfIndices = new SystemIndex[5];
        assertEquals(0, MAGTServiceAPI.getPerfReport(new PerfReport(), perfIndices, 5));
        // The array is filled up to the count, so the last of the 5 entries is set.
        assertNotNull(perfIndices[4]);
        assertEquals(0, MAGTServiceAPI.queryBoostCPU(new BoostRequest()));
        assertEquals(0, MAGTServiceAPI.boostGPU(1, 2, 3));
        assertEquals(0, MAGTServiceAPI.predictWorkload(1, 2, 3));
        assertEquals(0, MAGTServiceAPI.sendConfigData(5, "cfg"));
        // Config strings are stored under their id.
        assertEquals("cfg", svc.state.gameConfigMap.get(5));
        assertEquals(0, MAGTServiceAPI.setOption(10, 1));
        assertTrue(OptionState.option10Enabled);

        ThreadLoad load = new ThreadLoad();
        load.threadId = 77;
        assertEquals(0, MAGTServiceAPI.registerCriticalThreads(new ThreadLoad[] {load}, 1));
        assertTrue(svc.state.threadLoadMap.containsKey(77));
        assertEquals(0, MAGTServiceAPI.setTargetFPS(30, 0));
        // The target frame rate goes to the vsync tracker's pending frame.
        assertEquals(30, DisplayVsyncTracker.instance.pending.target);
        assertTrue(svc.state.hasGameConfig);

        MAGTServiceAPI.release(0);
        assertFalse(MAGTServiceAPI.isServiceConnected());
        // Release clears hasGameConfig as well as the connection.
        assertFalse(svc.state.hasGameConfig);
    }

    @Test
    public void argumentAndServiceErrors() {
        assertEquals(0, MAGTServiceAPI.init(0, 0, 60, 0, null));
        // A count of 0 is refused with -2.
        assertEquals(-2, MAGTServiceAPI.querySystemIndices(100, 0, new SystemIndex[1], 0));
        // 31 ids are refused with -2.
        assertEquals(-2, MAGTServiceAPI.unregisterCriticalThreads(new int[31], 31));
        // A count larger than the array, here 3 against 2, gives -2; the next two lines check the
        // same for configs and threads.
        assertEquals(-2, MAGTServiceAPI.unregisterCriticalThreads(new int[2], 3));
        assertEquals(-2, MAGTServiceAPI.initGameConfig(new GameConfig[1], 2));
        assertEquals(-2, MAGTServiceAPI.registerCriticalThreads(new ThreadLoad[1], 2));

        MAGTServiceAPI.release(0);
        ShadowServiceManager.setServiceAvailability("magt", false);
        // With "magt" unavailable, init and the calls that need the service give -6, while
        // queryServiceVersion still returns 0.
        assertEquals(-6, MAGTServiceAPI.init(0, 0, 60, 0, null));
        assertEquals(-6, MAGTServiceAPI.setOption(10, 1));
        assertEquals(-6, MAGTServiceAPI.startService(1));
        assertEquals(0, MAGTServiceAPI.queryServiceVersion(1));
        assertFalse(MAGTServiceAPI.isServiceConnected());
    }

    /** A service binder that answers every initCache with -3. */
    private static Binder failingService() {
        // Replies to every transaction with no exception, then -3 and 0; initCache reads this as
        // result -3.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeInt(-3);
                reply.writeInt(0);
                return true;
            }
        };
    }

    @Test
    public void connectionRebindsAfterDeathAndFailedInitStaysClosed() {
        assertEquals(0, MAGTServiceAPI.init(0, 0, 60, 0, null));
        // Sets service flag 1 so the check after the rebind can show it was restored.
        assertEquals(0, MAGTServiceAPI.startService(1));
        MAGTService svc = MAGTInitProvider.magtService;
        // binderDied drops the service and marks the state as reconnecting.
        svc.binderDied();
        assertNull(svc.service);
        assertTrue(svc.state.reconnecting);
        // The next call rebinds and restores the session: initialized, level 60 from the init call
        // and flags 1.
        assertEquals(0, MAGTServiceAPI.queryServiceVersion(1));
        assertNotNull(svc.service);
        assertTrue(svc.state.initialized);
        assertEquals(60, svc.state.level);
        assertEquals(1, svc.state.serviceFlags);

        MAGTService other = new MAGTService();
        // Method id 1 with a binder argument connects this MAGTService to that binder through a
        // MagtServiceProxy.
        assertEquals(0, other.CallObjectMethod(1, new int[0], new Object[] {failingService()}));
        assertTrue(other.service instanceof MagtServiceProxy);
        // Id 101 runs init with args 0, 0, 60, 0 and a null license; the binder's -3 is returned
        // and the state stays uninitialised.
        assertEquals(-3, other.CallObjectMethod(101, new int[] {0, 0, 60, 0}, new Object[] {null}));
        assertFalse(other.state.initialized);
        // Method 2 on the uninitialised service gives -6.
        assertEquals(-6, other.CallIntMethod(2, new int[0], new long[0]));
        assertEquals(-2, other.CallIntMethod(111, new int[1], new long[0]));
        // An unknown method id gives -2.
        assertEquals(-2, other.CallObjectMethod(999, new int[0], new Object[0]));
    }

    @Test
    public void vsyncPacingFollowsDisplayFrames() {
        assertEquals(0, MAGTServiceAPI.init(0, 0, 60, 0, null));
        // Before vsync tracking is started with flag 0x20 the call gives -7.
        assertEquals(-7, MAGTServiceAPI.getTimeToNextVSyncNano(1));
        // The display of the host sends a vsync every 16 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        assertEquals(0, MAGTServiceAPI.startService(0x20));
        // Idling 50 ms with a 16 ms frame delay lets several vsync frames arrive.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Right after the idle the call returns -1, while 5 ms later it gives a delay between 0
        // and one frame time.
        assertEquals(-1, MAGTServiceAPI.getTimeToNextVSyncNano(1));
        VsyncFrame frame = DisplayVsyncTracker.instance.pending;
        assertTrue(frame.active);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        long next = MAGTServiceAPI.getTimeToNextVSyncNano(1);
        assertTrue("next vsync in " + next, next > 0 && next <= frame.frameTime);
        assertEquals(0, MAGTServiceAPI.stopService(0x20));
        // Stopping flag 0x20 brings the -7 back.
        assertEquals(-7, MAGTServiceAPI.getTimeToNextVSyncNano(1));
    }

    @Test
    public void workloadAdviceIsConsumedOnRead() {
        assertEquals(0, MAGTServiceAPI.init(0, 0, 60, 0, null));
        // Before the advice service (flag 0x40) is started, registering gives -7 and reading gives
        // -1.
        assertEquals(-7, MAGTServiceAPI.registerWorkloadAdvice(null));
        assertEquals(-1, new MAGTServiceAPI().getWorkloadAdvice(new PerfReport()));
        assertEquals(0, MAGTServiceAPI.startService(0x40));
        assertEquals(0, MAGTServiceAPI.registerWorkloadAdvice(null));
        assertEquals(0, MAGTServiceAPI.stopService(0x40));
        // One run by hand after the stop produces the advice the reads below take.
        WorkloadAdviceTask.instance.run();
        PerfReport report = new PerfReport();
        // a run of the timer's that was under way at the stop waits for the lock, after both reads
        synchronized (WorkloadAdviceTask.instance.lock) {
            // The first read returns 0 and fills the report, setting cpuAdvice to -1; the second
            // returns -1 because the first read consumed the advice.
            assertEquals(0, new MAGTServiceAPI().getWorkloadAdvice(report));
            assertEquals(-1, report.cpuAdvice);
            assertEquals(-1, new MAGTServiceAPI().getWorkloadAdvice(report));
        }
    }

    @Test
    public void traceSectionsAndCounters() {
        // Registers name id 1 so beginSection(1) opens a section named "render".
        MAGTServiceAPI.registerName(1, "render");
        MAGTServiceAPI.beginSection(1);
        MAGTServiceAPI.beginNamedSection("upload");
        // The named section is nested inside "render", so it is on top of the current stack.
        assertEquals("upload", ShadowTrace.getCurrentSections().peek());
        MAGTServiceAPI.endSection();
        MAGTServiceAPI.endSection();
        assertTrue(ShadowTrace.getPreviousSections().contains("render"));
        MAGTServiceAPI.setCounter(1, 5);
        // The counter records the value 5.
        assertEquals(5, ShadowTrace.getCounters().get(0).getValue());
        MAGTServiceAPI.unregisterName(1);
        try {
            // After unregisterName, the same id throws IllegalArgumentException with the message
            // checked below.
            MAGTServiceAPI.beginSection(1);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("No valid registered section nameId.", expected.getMessage());
        }
    }
}
