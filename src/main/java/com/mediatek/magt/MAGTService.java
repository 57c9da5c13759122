/*
 * Client-side bridge that turns integer-coded calls from a native layer into binder calls on an
 * IMagtService. It checks array lengths and returns negative codes on bad input (-2), on a missing
 * or dead connection (-6), on an undersized output (-4) or on a rejected license (-8). The
 * connection is looked up lazily through ServiceManager or handed in through setBinder, and this
 * object registers itself as the binder's death recipient. initService, the config and thread-load
 * calls and startService record what they sent in a MAGTSessionState. After binderDied,
 * checkServiceInitialization replays that record in order: init, then configs, then thread loads,
 * then start flags. Pooled scratch arrays, the static debug flags and the static
 * MAGTInitProvider.initCache are shared by every call, so the calls are not meant to run
 * concurrently on one instance.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;
import android.view.Display;

import androidx.annotation.Keep;

import com.mediatek.magtlicense.AppIdHasher;
import com.mediatek.magt.impl.NativeLibImpl;
import com.mediatek.magtlicense.MAGTAppLicense;
import com.mediatek.magtlicense.LicenseSource;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Timer;

/**
 * Implements both the coded-call entry points of IMethodCall and binder death notification, so one
 * instance owns one service connection and its session record.
 */
public final class MAGTService implements IMethodCall, IBinder.DeathRecipient {

    static {
        // Touches MAGTInitProvider so that its static state is set up first.
        MAGTInitCache cache = MAGTInitProvider.initCache;
    }

    /**
     * Session record used to rebuild the service side after a reconnect; every RemoteException
     * handler calls reset on it, and release clears its fields one by one.
     */
    public final MAGTSessionState state = new MAGTSessionState();
    /**
     * Runs workloadTask every 100 ms while feature bit 0x40 is active; null whenever no task is
     * scheduled, which is how start and stop decide whether to act.
     */
    public Timer timer = null;
    /**
     * Read by getWorkloadAdvice under its lock; replaced with a new task each time the timer is
     * recreated.
     */
    public WorkloadAdviceTask workloadTask = null;
    /**
     * When present and running, answers index and perf-report queries from locally cached data
     * instead of making a binder call.
     */
    public PredictedIndexCache predictor = null;

    /**
     * Current service interface; null means not connected, and nearly every method checks it first
     * and returns -6 or does nothing.
     */
    public IMagtService service;
    /**
     * Last interface obtained by bindService or setBinder, kept even when service was not
     * replaced; setDebugMode copies it back into service.
     */
    public IMagtService lastService;

    /**
     * License code taken from an app LicenseSource during initService; release uses it in place of
     * a zero code, and -1 means none was taken.
     */
    public int pendingFlags = -1;
    public MAGTVersion version;

    /**
     * Bit 0 drives the static debug flag and bit 1 the static trace flag, as set by setDebugMode.
     */
    public int debugMode = 0;
    /**
     * Last positive value reported by the service for mode 102; while nonzero, verbose output was
     * switched on by the service and is switched off again when the service reports zero.
     */
    public int debugOption = 0;
    /**
     * Result of querying mode 1201 after a successful init; a positive value makes setOption use
     * postEvent with the pid instead of notifyEvent.
     */
    public int featureFlags = 0;

    /**
     * Reused GameConfig scratch array that both config entry points fill before calling
     * initGameConfig or updateGameConfig, which read it through cachedArray.
     */
    public final ArrayPool gameConfigs = new ArrayPool(30, GameConfig.class, GameConfig[].class);
    /**
     * Reused ThreadLoad scratch array filled by the register paths and by the reconnect replay
     * before registerCriticalThreads sends it.
     */
    public final ArrayPool threadLoads = new ArrayPool(30, ThreadLoad.class, ThreadLoad[].class);
    /**
     * One reusable id buffer per length 0 to 30, indexed by length; 31 slots match the upper bound
     * unregisterCriticalThreads enforces.
     */
    public final int[][] loadBuffers = new int[31][];
    /**
     * Buffer last sent by unregisterCriticalThreads; it is reused directly while the requested
     * length stays the same.
     */
    public int[] lastCriticalIds = null;
    /**
     * Report object reused by fetchPerfReport on every call before its fields are exported.
     */
    public final PerfReport perfReport = new PerfReport();
    /**
     * Receives results of querySystemIndices; callers copy entries out of cachedArray right after
     * the query.
     */
    public final ArrayPool systemIndices =
            new ArrayPool(100, SystemIndex.class, SystemIndex[].class);
    /**
     * Five entries are acquired in initService and handed to getPerfReport as the five index slots
     * it fills.
     */
    public final ArrayPool perfIndices =
            new ArrayPool(100, SystemIndex.class, SystemIndex[].class);
    /**
     * 64-bit counterpart of systemIndices, filled by querySystemIndices64.
     */
    public final ArrayPool systemIndices64 =
            new ArrayPool(100, SystemIndex64.class, SystemIndex64[].class);

    /**
     * Shared by all instances; set from bit 0 of the mode passed to setDebugMode.
     */
    public static boolean debug;
    /**
     * Switched on and off by the service's mode-102 answer in initService; gates the detailed
     * formatting branches.
     */
    public static boolean verbose;
    /**
     * Set from bit 1 of the mode passed to setDebugMode.
     */
    public static boolean trace;

    /**
     * Kept from shrinking so the class can be created by name with no arguments.
     */
    @Keep
    public MAGTService() {}

    /**
     * Dispatches calls that carry only int and long arguments. Every case checks the minimum array
     * lengths first and returns -2 when they are short; unknown codes also return -2. Any
     * exception, including a null array or a null initCache, is caught and also yields -2.
     */
    @Override
    public final int CallIntMethod(int code, int[] iArr, long[] jArr) {
        try {
            switch (code) {
                // Takes no arguments and reports whether the session is ready or has been rebuilt
                // after a reconnect.
                case 2: {
                    return checkServiceInitialization();
                }
                case 9: {
                    if (iArr.length < 1) {
                        return -2;
                    }
                    return setDebugMode(iArr[0]);
                }
                case 10: {
                    if (iArr.length < 1) {
                        return -2;
                    }
                    return queryVersion(iArr[0]);
                }
                // release has no result of its own, so success is reported as 0 even when the
                // service was already gone.
                case 102: {
                    if (iArr.length < 1) {
                        return -2;
                    }
                    release(iArr[0]);
                    return 0;
                }
                case 109: {
                    if (iArr.length < 1) {
                        return -2;
                    }
                    setRuntimeFlags(iArr[0]);
                    return 0;
                }
                case 111: {
                    if (iArr.length < 3) {
                        return -2;
                    }
                    return predictWorkload(iArr[0], iArr[1], iArr[2]);
                }
                case 112: {
                    if (iArr.length < 1) {
                        return -2;
                    }
                    return startService(iArr[0]);
                }
                case 113: {
                    if (iArr.length < 1) {
                        return -2;
                    }
                    return stopService(iArr[0]);
                }
                case 114: {
                    if (iArr.length < 2 || jArr.length < 1) {
                        return -2;
                    }
                    syncRenderingFrameId(iArr[0], iArr[1], jArr[0]);
                    return 0;
                }
                case 115: {
                    if (iArr.length < 2) {
                        return -2;
                    }
                    return setOption(iArr[0], iArr[1]);
                }
                // Forwards a mode query inline, using the same drop-and-reset handling as the
                // named methods when the remote call fails.
                case 116: {
                    if (iArr.length < 1) {
                        return -2;
                    }
                    int mode = iArr[0];
                    if (service != null) {
                        if (debug)
                            logTrace(String.valueOf(mode));
                        try {
                            return service.queryMode(mode);
                        } catch (RemoteException e) {
                            service = null;
                            state.reset();
                            e.printStackTrace();
                            return -6;
                        }
                    }
                    return -6;
                }
                case 117: {
                    if (iArr.length < 5) {
                        return -2;
                    }
                    return setBoostHint(iArr[0], iArr[1], iArr[2], iArr[3], iArr[4]);
                }
                case 120: {
                    if (iArr.length < 2) {
                        return -2;
                    }
                    return queryServiceValue(iArr[0], iArr[1]);
                }
                // The delay goes out through jArr[0] and only codes below -1 come back as the
                // result. For example, with no tracker jArr[0] and the result are both -6, while a
                // delay of 8000000 ns stores 8000000 and returns 0. A -1 "not ready" also returns
                // 0, so callers must inspect jArr[0].
                case 122: {
                    if (iArr.length < 1 || jArr.length < 1) {
                        return -2;
                    }
                    long j = getTimeToNextVSync2(iArr[0]);
                    jArr[0] = j;
                    if (j < -1) {
                        return (int) j;
                    }
                    return 0;
                }
                // The sample is tagged with the pid cached at init; if initCache was never created
                // the dereference throws and the outer catch returns -2.
                case 123: {
                    if (iArr.length < 4 || jArr.length < 1) {
                        return -2;
                    }
                    int frameId = iArr[0];
                    int arg1 = iArr[1];
                    int arg2 = iArr[2];
                    int arg3 = iArr[3];
                    long time = jArr[0];
                    if (service != null) {
                        if (debug)
                            logTrace(String.valueOf(frameId));
                        try {
                            service.recordSample(MAGTInitProvider.initCache.pid,
                                    frameId, arg1, arg2, arg3, time);
                            return 0;
                        } catch (RemoteException e) {
                            service = null;
                            state.reset();
                            e.printStackTrace();
                            return -6;
                        }
                    }
                    return -6;
                }
                default:
                    return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Void calls are accepted and ignored for every code.
     */
    @Override
    public final void CallVoidMethod(int code, int[] iArr) {}

    /**
     * Dispatches calls that also carry object arguments; each object entry is cast to the type the
     * case expects. A wrong type or a null array throws inside the try and yields -2.
     */
    @Override
    public final int CallObjectMethod(int code, int[] iArr, Object[] object) {
        try {
            switch (code) {
                // A null object[0] is allowed and only clears lastService, as setBinder shows.
                case 1: {
                    if (object.length < 1) {
                        return -2;
                    }
                    setBinder((IBinder)object[0]);
                    return 0;
                }
                // object[0] holds flat id/value pairs and iArr[0] is the pair count, so 2 pairs
                // need at least 4 ints: [id0, v0, id1, v1]. The pairs are copied into pooled
                // GameConfig objects before the remote call.
                case 3: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    int[] a = (int[])object[0];
                    int b = iArr[0];
                    if (a.length < b * 2) {
                        return -2;
                    }
                    gameConfigs.acquireArray(b);
                    int c = 0;
                    for (int i = 0; i < b; i++) {
                        GameConfig gameConfig = ((GameConfig[]) gameConfigs.cachedArray)[i];
                        gameConfig.configId = a[c];
                        gameConfig.configValue = a[c + 1];
                        c += 2;
                    }
                    return initGameConfig(b);
                }
                // Same flat pair layout as case 3, but the configs are sent through
                // updateGameConfig.
                case 4: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    int[] a = (int[])object[0];
                    int b = iArr[0];
                    if (a.length < b * 2) {
                        return -2;
                    }
                    gameConfigs.acquireArray(b);
                    int c = 0;
                    for (int i = 0; i < b; i++) {
                        GameConfig gameConfig = ((GameConfig[]) gameConfigs.cachedArray)[i];
                        gameConfig.configId = a[c];
                        gameConfig.configValue = a[c + 1];
                        c += 2;
                    }
                    return updateGameConfig(b);
                }
                // Flat layout with four ints per thread; the length check lives in
                // registerCriticalThreadsFromArray.
                case 5: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    return registerCriticalThreadsFromArray(iArr[0], (int[])object[0]);
                }
                // iArr holds id, argument and the output capacity in entries. Results are written
                // as triples, so 2 results fill [id0, v0, e0, id1, v1, e1]. A count above the
                // capacity returns -4, and zero or negative counts pass through unchanged.
                case 6: {
                    if (iArr.length < 3 || object.length < 1) {
                        return -2;
                    }
                    int a = iArr[0];
                    int b = iArr[1];
                    int[] a2 = (int[])object[0];
                    int b2 = iArr[2];
                    int b3 = querySystemIndices(a, b, b2);
                    if (b3 > 0) {
                        if (b2 < b3) {
                            return -4;
                        }
                        int i = 0;
                        for (int i2 = 0; i2 < b3; i2++) {
                            SystemIndex systemIndex = ((SystemIndex[]) systemIndices.cachedArray)[i2];
                            a2[i] = systemIndex.indexId;
                            a2[i + 1] = systemIndex.value;
                            a2[i + 2] = systemIndex.extra;
                            i += 3;
                        }
                        return b3;
                    }
                    else {
                        return b3;
                    }
                }
                // 64-bit variant of case 6, writing index id, wide value and wide extra triples
                // into a long array.
                case 7: {
                    if (iArr.length < 3 || object.length < 1) {
                        return -2;
                    }
                    int a = iArr[0];
                    int b = iArr[1];
                    long[] a2 = (long[])object[0];
                    int b2 = iArr[2];
                    int b3 = querySystemIndices64(a, b, b2);
                    if (b3 > 0) {
                        if (b2 < b3) {
                            return -4;
                        }
                        int i = 0;
                        for (int i2 = 0; i2 < b3; i2++) {
                            SystemIndex64 systemIndex64 = ((SystemIndex64[]) systemIndices64.cachedArray)[i2];
                            a2[i] = systemIndex64.indexId;
                            a2[i + 1] = systemIndex64.wideValue;
                            a2[i + 2] = systemIndex64.wideExtra;
                            i += 3;
                        }
                        return b3;
                    }
                    else {
                        return b3;
                    }
                }
                // object[0] receives the exported report fields, object[1] the flattened index
                // triples, and iArr[0] caps the number of triples.
                case 8: {
                    if (iArr.length < 1 || object.length < 2) {
                        return -2;
                    }
                    return fetchPerfReport((int[]) object[0], (int[]) object[1], iArr[0]);
                }
                // iArr carries feature code, license code, target fps and render thread id;
                // object[0] is the license blob, which may be null or empty.
                case 101: {
                    if (iArr.length < 4 || object.length < 1) {
                        return -2;
                    }
                    return initService(iArr[0], iArr[1], iArr[2], iArr[3], (byte[])object[0]);
                }
                // Caller-owned GameConfig objects are copied field by field into the pool, so the
                // service only ever sees pooled instances.
                case 103: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    GameConfig[] a3 = (GameConfig[])object[0];
                    int b4 = iArr[0];
                    if (a3.length < b4) {
                        return -2;
                    }
                    gameConfigs.acquireArray(b4);
                    for (int i = 0; i < b4; i++) {
                        GameConfig gameConfig2 = a3[i];
                        GameConfig gameConfig3 = ((GameConfig[]) gameConfigs.cachedArray)[i];
                        gameConfig3.configId = gameConfig2.configId;
                        gameConfig3.configValue = gameConfig2.configValue;
                    }
                    return initGameConfig(b4);
                }
                // Same copy as case 103, but the configs go to updateGameConfig.
                case 104: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    GameConfig[] a3 = (GameConfig[])object[0];
                    int b4 = iArr[0];
                    if (a3.length < b4) {
                        return -2;
                    }
                    gameConfigs.acquireArray(b4);
                    for (int i = 0; i < b4; i++) {
                        GameConfig gameConfig2 = a3[i];
                        GameConfig gameConfig3 = ((GameConfig[]) gameConfigs.cachedArray)[i];
                        gameConfig3.configId = gameConfig2.configId;
                        gameConfig3.configValue = gameConfig2.configValue;
                    }
                    return updateGameConfig(b4);
                }
                case 105: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    return registerCriticalThreadsFrom((ThreadLoad[])object[0], iArr[0]);
                }
                case 106: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    return unregisterCriticalThreads((int[]) object[0], iArr[0]);
                }
                // The caller's SystemIndex is filled in place by the service or from the predictor
                // cache.
                case 107: {
                    if (iArr.length < 2 || object.length < 1) {
                        return -2;
                    }
                    return querySystemIndex(iArr[0], iArr[1], (SystemIndex)object[0]);
                }
                // Copies results into a caller-owned SystemIndex array, allocating entries that
                // are null.
                case 108: {
                    if (iArr.length < 3 || object.length < 1) {
                        return -2;
                    }
                    return copySystemIndices(iArr[0], iArr[1], (SystemIndex[])object[0], iArr[2]);
                }
                case 110: {
                    if (iArr.length < 1 || object.length < 2) {
                        return -2;
                    }
                    return getPerfReportWithIndices((PerfReport)object[0],
                            (SystemIndex[])object[1], iArr[0]);
                }
                // The request object is passed through to the service together with the cached
                // pid.
                case 118: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    return queryBoostHint(iArr[0], (BoostRequest)object[0]);
                }
                case 119: {
                    if (iArr.length < 3 || object.length < 1) {
                        return -2;
                    }
                    return copySystemIndices64(iArr[0], iArr[1], (SystemIndex64[])object[0], iArr[2]);
                }
                // Sends a named config string under a handle, which is also remembered in the
                // session record.
                case 121: {
                    if (iArr.length < 1 || object.length < 1) {
                        return -2;
                    }
                    return sendConfigData(iArr[0], (String)object[0]);
                }
                // Needs only the output array; the advice comes from the periodic workload task
                // rather than from a binder call.
                case 124: {
                    if (object.length < 1) {
                        return -2;
                    }
                    return getWorkloadAdvice((int[]) object[0]);
                }
                default:
                    return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /* Returns -1 if license is invalid, returns 1 if compare is not equal, returns 0 if success */
    public static int validateLicense(byte[] license) {
        // The license layout read here is a fixed 4-byte header, a body, and a trailing 16-byte
        // MD5 of everything before it. For a 36-byte blob, bytes 0 to 19 are hashed and compared
        // with bytes 20 to 35. Any exception falls through to -1.
        try {
            // 20 is the smallest size that holds the 4 header bytes plus the 16 digest bytes.
            if (license == null || license.length < 20)
                return -1;
            // simple header verification
            if (license[0] != 65 || license[1] != 76 ||
                    license[2] != 64 || license[3] != 123) {
                return -1;
            }
            byte[] _hash = new byte[16];
            // Offset of the trailing digest, which is also the number of leading bytes covered by
            // it.
            int _len = license.length - 16;
            System.arraycopy(license, _len, _hash, 0, 16);
            // MessageDigest.getInstance throws rather than returning null when MD5 is unavailable,
            // and the catch below then turns that into -1.
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (md != null) {
                md.update(license, 0, _len);
                byte[] digest = md.digest();
                return !Arrays.equals(digest, _hash) ? 1 : 0;
            }
        } catch (Exception e) {
            e.toString();
        }
        return -1;
    }

    /**
     * Kernel thread id of the calling thread, not a Java Thread id.
     */
    public static int getThreadId() {
        return Process.myTid();
    }

    /**
     * Inspects the caller's stack; index 4 is clamped to the last frame when the stack is shorter.
     */
    public static void logTrace(String str) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            int index = Math.min(4, stackTrace.length - 1);
            stackTrace[index].getMethodName();
        }
    }

    /**
     * Looks up the service through the hidden ServiceManager API by reflection. A same-process
     * implementation is used directly; otherwise the binder is wrapped in a proxy. Death is linked
     * only when the resulting object differs from service. Exceptions are printed and swallowed,
     * so the return value can still be null or the old service.
     */
    public final IMagtService bindService() {
        try {
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "magt");
            if (binder != null) {
                // Reads the stub class so that it is initialised before use.
                int stubState = MagtServiceStub.state;
                // A non-null local interface means the service lives in this process, and no proxy
                // is needed.
                IInterface local = binder.queryLocalInterface("com.mediatek.magt.IMagtService");
                IMagtService b;
                if (local instanceof IMagtService) {
                    b = (IMagtService) local;
                } else {
                    b = new MagtServiceProxy(binder);
                }
                lastService = b;
                if (service != b) {
                    service = b;
                    binder.linkToDeath(this, 0);
                    if (debug)
                        service.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return service;
    }

    /**
     * Binds on demand and returns 0 both when no service can be reached and when the remote call
     * fails. Only a positive status is decoded into version, so a zero or negative status leaves
     * the previous version in place.
     */
    public final int queryVersion(int code) {
        if (debug)
            logTrace(String.valueOf(code));
        if (service == null)
            bindService();
        if (service == null)
            return 0;

        try {
            int stat = service.queryStatus(code);
            if (stat > 0) {
                version = MAGTVersion.FromCode(stat);
                if (debug && verbose) {
                    String.format("service Version (%d, %d, %d)",
                            version.major, version.minor, version.patch);
                }
            }
            return stat;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Outside a reconnect, this returns 0 only when the session is initialized and has an owning
     * service, otherwise -6. During a reconnect it replays the saved init, configs, thread loads
     * and start flags, each step only when the previous one returned 0, and returns the last
     * result. A RemoteException during the replay leaves the result at -6.
     */
    public final int checkServiceInitialization() {
        MAGTSessionState saved = this.state;
        boolean reconnecting = saved.reconnecting;
        int ret = -6;
        if (reconnecting) {
            // Nothing is replayed for a session that never finished initService, so a reconnect
            // before init returns -6.
            if (saved.initialized) {
                if (!reconnecting) {
                    ret = 0;
                } else {
                    MAGTService owner = saved.service;
                    if (owner != null) {
                        try {
                            // The replay reuses the render thread id and license blob kept from
                            // the original init together with the saved mode, option and level.
                            SystemInit init = saved.systemInit;
                            int result = owner.initService(saved.mode, saved.option,
                                    saved.level, init.render_tid, init.appLicense);
                            if (result == 0) {
                                // Saved configs are sent with setConfigs, the same call
                                // initGameConfig uses, and the replay continues only on 0.
                                if (saved.hasGameConfig) {
                                    result = saved.service.service.setConfigs(saved.gameConfigs,
                                            saved.gameConfigCount);
                                }
                                if (result == 0) {
                                    if (saved.hasLoaded) {
                                        ThreadLoad[] loads = saved.threadLoads;
                                        // A saved array is resent as is; without one, the loads
                                        // are rebuilt from threadLoadMap into the pool and sent
                                        // through registerCriticalThreads, which records them
                                        // again.
                                        if (loads != null) {
                                            saved.service.service.reportThreadLoads(loads,
                                                    saved.loadCount);
                                        } else {
                                            int size = saved.threadLoadMap.size();
                                            saved.service.threadLoads.acquireArray(size);
                                            int index = 0;
                                            for (ThreadLoad load :
                                                    (Collection<ThreadLoad>) saved.threadLoadMap.values()) {
                                                // The index is advanced per map value, so pool slots
                                                // 0 through size-1 receive the loads in the map's
                                                // iteration order.
                                                ThreadLoad dst = (ThreadLoad) saved.service.threadLoads.getCached(index++);
                                                dst.threadId = load.threadId;
                                                dst.loadWeight = load.loadWeight;
                                                dst.loadLevel = load.loadLevel;
                                            }
                                            result = saved.service.registerCriticalThreads(size);
                                        }
                                    }
                                    if (result == 0) {
                                        int flags = saved.serviceFlags;
                                        // Start flags are replayed only when positive; a session
                                        // started with flags 0 has bit group 0xf in serviceFlags,
                                        // so it is replayed as 15.
                                        if (flags > 0) {
                                            saved.service.startService(flags);
                                        }
                                    }
                                }
                            }
                            ret = result;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (debug)
                String.format("Check Service Initialization: [%d]", ret);
            return ret;
        }
        // Also rejects a session whose owning service reference was never set by state.init.
        if (!saved.initialized || saved.service == null || reconnecting)
            return -6;
        return 0;
    }

    /**
     * Binds, fills the shared init cache, selects and checks the license, then calls initCache on
     * the service. On success it records the session for replay and publishes this instance
     * through MAGTInitProvider. Returns the service result, -6 when unbound or on any exception,
     * -8 for a blob that fails validateLicense, and -2 for a license of the wrong type.
     */
    public final int initService(int featureCode, int licenseCode, int targetFps, int renderTid, byte[] licenses) {
        NativeLibImpl nativeLib = NativeLibHolder.instance;
        // Takes the debug mode from the native library, or -1 when it is absent. setDebugMode
        // ignores this while service is still null, so on the first init it only applies after the
        // binding below.
        setDebugMode(nativeLib == null ? -1 : nativeLib.nativeGetDebugMode());
        if (debug)
            logTrace(String.valueOf(licenseCode));
        if (service == null)
            bindService();

        if (service == null) {
            return -6;
        }
        else {
            try {
                int ret;
                // The cache is static and shared process-wide, so values written here are also
                // read by recordSample, syncRenderingFrameId and the other pid-tagged calls.
                if (MAGTInitProvider.initCache == null)
                    MAGTInitProvider.initCache = new MAGTInitCache();
                MAGTInitCache initCache = MAGTInitProvider.initCache;

                initCache.clientVersion = MAGTVersion.SDKVersion.ToString();
                initCache.systemVersion = "";

                // Both ids fall back to -1 when the native library is not loaded.
                initCache.tid = NativeLibHolder.instance == null ? -1 : NativeLibHolder.instance.getThreadId();
                initCache.pid = NativeLibHolder.instance == null ? -1 : NativeLibHolder.instance.getProcessId();
                initCache.render_tid = renderTid;

                boolean internalLic = false;
                int licType = licenseCode;
                byte[] licData = licenses;
                // An empty name keeps the getLicense call and the getBytes hashing below from
                // receiving null.
                if (initCache.packageName == null) {
                    initCache.packageName = "";
                }
                LicenseSource source;
                // A license code of 0 asks for the code and blob to come from the app's registered
                // LicenseSource; a failure there is printed and leaves the caller's blob and code
                // in use.
                if (licenseCode == 0 && (source = MAGTAppLicense.instance.source) != null) {
                    try {
                        licType = source.getLicenseCode();
                        pendingFlags = licType;
                        byte[] license = source.getLicense(licType, initCache.packageName);
                        if (license != null && license.length > 0) {
                            licData = license;
                            if (debug)
                                String.format("[DEV] App License: %d bytes", license.length);
                        }
                        internalLic = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A missing or empty blob skips validation and the type check entirely, and a
                // fresh 20-byte array is sent in its place.
                if (licData == null || licData.length == 0) {
                    initCache.appLicense = new byte[20];
                }
                else {
                    if (validateLicense(licData) != 0) {
                        return -8;
                    }
                    initCache.appLicense = licData.clone();
                    // The digest covers the encoded license code followed by the package name
                    // bytes, so the same blob yields different data for different packages.
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    if (md != null) {
                        md.update(AppIdHasher.encode(licType));
                        md.update(initCache.packageName.getBytes());
                        byte[] digest = md.digest();
                        NativeLibImpl lib = NativeLibHolder.instance;
                        // When the native library is absent the 16-byte digest itself becomes the
                        // license data.
                        initCache.appLicense = lib != null
                                ? lib.loadMAGTNativeLicData(initCache, digest)
                                : digest;
                    }

                    int lTyp = -1;
                    try {
                        // Reads a big-endian int at byte offset 8 and keeps bit 0x8000. For
                        // example 0x00008001 gives type 1 and 0x00000001 gives type 0. Data
                        // shorter than 12 bytes throws, and the type stays -1.
                        lTyp = ByteBuffer.wrap(initCache.appLicense).getInt(8) & 0x8000;
                        if (lTyp > 0)
                            lTyp = 1;
                        else
                            lTyp = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (debug) {
                        String str = "Unknown";
                        if (lTyp == 0)
                            str = "Developer";
                        else if (lTyp == 1)
                            str = "Release";
                        String.format("App License Type: %s (%d)", str, lTyp);
                    }
                    // Type 0 is required when the blob came from the app's LicenseSource and type
                    // 1 when the caller supplied it; -1 or any mismatch fails with -2.
                    if (internalLic && lTyp != 0
                            || !internalLic && lTyp != 1)
                    {
                        return -2;
                    }
                }
                // Placeholders are created once and then reused on later inits because the cache
                // outlives this call.
                if   (initCache.signature == null)
                    initCache.signature = new byte[20];
                if (initCache.clientDeathListener == null)
                    initCache.clientDeathListener =  new Binder();
                ret = this.service.initCache(featureCode, licType, targetFps, initCache);
                if (ret == 0) {
                    // A positive mode-102 answer turns on verbose output and becomes the debug
                    // mode. A later zero answer turns both off only if they had been turned on
                    // this way.
                    int opt = service.queryMode(102);
                    if (opt > 0) {
                        verbose = true;
                        setDebugMode(opt);
                        MAGTServiceAPI.setDebugMode(debugMode);
                        debugOption = opt;
                    }
                    else if (debugOption > 0) {
                        verbose = false;
                        setDebugMode(0);
                        MAGTServiceAPI.setDebugMode(debugMode);
                        debugOption = 0;
                    }
                    // Queried once per successful init; it decides how setOption forwards events.
                    featureFlags = service.queryMode(1201);
                }
                if (verbose) {
                    String.format("init: ver=%s, code=%d, t_fps=%d, pid=%d, tid:%d, r_tid=%d"
                                    + ", package=%s, serv:%s, license=%s",
                            initCache.clientVersion,
                            licType,
                            targetFps,
                            initCache.pid,
                            initCache.tid,
                            initCache.render_tid,
                            initCache.packageName,
                            initCache.systemVersion,
                            initCache.appLicense.length == 0
                                    ? "{0}"
                                    : String.format(
                                    "%d bytes, hash = %d",
                                    initCache.appLicense.length,
                                    Arrays.hashCode(initCache.appLicense)
                            )
                    );
                    String.format("init: ret = %d, debug mode = %d", ret, debugMode);
                }
                if (ret == 0) {
                    // Publishing happens only after a successful remote init, so a failed attempt
                    // leaves any earlier registered instance in place.
                    MAGTInitProvider.magtService = this;
                    MAGTInitProvider.serviceId = licType;
                    int featureInst = initCache.featureInst;
                    NativeLibImpl lib = NativeLibHolder.instance;
                    if (lib != null)
                        lib.updateFeatureCode(featureCode, featureInst);
                }
                // getPerfReport reads slots 0 to 4 of this pool, so it depends on initService
                // having run at least once.
                perfIndices.acquireArray(5);
                // Only a successful init is recorded, which is what checkServiceInitialization
                // checks before replaying.
                if (ret == 0)
                    state.init(this, initCache, featureCode, licType, targetFps);

                return ret;
            } catch (Exception e) {
                service = null;
                e.printStackTrace();
                return -6;
            }
        }
    }

    /**
     * Tells the service the session is over, unlinks death notification, and stops the workload
     * timer and vsync tracker. The session record is then cleared even when the remote call fails,
     * so a later death or check does not trigger a replay.
     */
    public final void release(int code) {
        if (service == null)
            return;
        if (debug)
            logTrace(String.valueOf(code));
        try {
            // With code 0 and a license code of 5 taken from the LicenseSource, setLimit receives
            // 5; any nonzero code is sent as given.
            int c = code == 0 && pendingFlags != -1 ? pendingFlags : code;
            // Throws a NullPointerException, not a RemoteException, if initCache was never
            // created; that case escapes this method.
            this.service.setLimit(c, MAGTInitProvider.initCache.pid);
            this.service.asBinder().unlinkToDeath(this, 0);
            if (timer != null) {
                if (timer != null)
                    timer.cancel();
                timer = null;
            }
            DisplayVsyncTracker tracker = DisplayVsyncTracker.instance;
            if (tracker != null)
                tracker.stop();
        }
        catch (RemoteException e) {
            service = null;
            e.printStackTrace();
        }
        service = null;
        state.initialized = false;
        state.serviceFlags = 0;
        state.reconnecting = false;
        state.hasGameConfig = false;
        state.hasLoaded = false;
        state.threadLoads = null;
        state.loadCount = 0;
        state.gameConfigs = null;
        state.gameConfigCount = 0;
        state.threadLoadMap.clear();
        state.gameConfigMap.clear();
        // Clearing the stored license code lets the next init take a fresh one.
        pendingFlags = -1;
    }

    /**
     * Has no effect and returns -6 while unbound. Mode 3 turns on both debug and trace, and mode 2
     * turns on only trace. It also puts lastService back into service and returns the new mode.
     */
    public final int setDebugMode(int mode) {
        if (service == null)
            return -6;
        debugMode = mode;
        debug = (mode & 0x1) == 1;
        trace = (mode & 0x2) == 2;
        if (service != lastService)
            service = lastService;
        return debugMode;
    }

    /**
     * The workload timer is touched only when bit 0x40 is already in serviceFlags: 0 cancels a
     * running timer and 1 starts one if none runs. The flags are forwarded to the service with the
     * cached pid in every case.
     */
    public final void setRuntimeFlags(int flags) {
        if (service == null)
            return;
        if (debug)
            logTrace(String.valueOf(flags));
        try {
            if ((state.serviceFlags & 0x40) == 64) {
                if (flags == 0 && timer != null) {
                    if (timer != null)
                        timer.cancel();
                    timer = null;
                }
                else if (flags == 1 && timer == null) {
                    timer = new Timer();
                    workloadTask = null;
                    workloadTask = new WorkloadAdviceTask(this);
                    timer.schedule(workloadTask, 0, 100);
                }
            }
            service.setConfig(flags, MAGTInitProvider.initCache.pid);

        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
        }
    }

    /**
     * Same wrapping as bindService, but the binder comes from the caller. A null binder clears
     * lastService while keeping service, and death linking failures are printed and ignored.
     */
    public final void setBinder(IBinder binder) {
        // Reads the stub class so that it is initialised before use.
        int stubState = MagtServiceStub.state;
        IMagtService b;
        if (binder == null) {
            b = null;
        } else {
            IInterface local = binder.queryLocalInterface("com.mediatek.magt.IMagtService");
            if (local instanceof IMagtService) {
                b = (IMagtService) local;
            } else {
                b = new MagtServiceProxy(binder);
            }
        }
        lastService = b;
        if (service != b && binder != null) {
            service = b;
            try {
                binder.linkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (debug && service != null)
            service.toString();
    }

    /**
     * Applies local side effects for options 10 and 1003 first, then forwards every option to the
     * service, with the pid when featureFlags is positive.
     */
    public final int setOption(int option, int value) {
        if (service == null)
            return -6;
        if (debug)
            logTrace(String.valueOf(option));
        try {
            if (option == 10) {
                OptionState.option10Enabled = value > 0;
            }
            // Option 1003 retargets the vsync tracker's pending frame and picks up a changed
            // display refresh rate; update runs only when the target actually changed.
            if (option == 1003) {
                DisplayVsyncTracker tracker = DisplayVsyncTracker.instance;
                if (tracker != null) {
                    VsyncFrame pending = tracker.pending;
                    int target = pending.target;
                    if (target != value) {
                        if (target != value) {
                            pending.target = value;
                            pending.dirty = true;
                        }
                        Display display = tracker.display;
                        if (display != null) {
                            float refreshRate = display.getRefreshRate();
                            if (tracker.refreshRate != refreshRate) {
                                tracker.refreshRate = refreshRate;
                                pending.dirty = true;
                            }
                        }
                        tracker.update();
                    }
                }
            }
            if (featureFlags > 0) {
                service.postEvent(MAGTInitProvider.initCache.pid, option, value);
            } else {
                service.notifyEvent(option, value);
            }
            return 0;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * The boost request object travels with the pid from initCache; the return value is the
     * service's answer.
     */
    public final int queryBoostHint(int handle, BoostRequest boostRequest) {
        if (service == null)
            return -6;
        if (debug)
            logTrace(String.valueOf(handle));
        try {
            int ret =
                    service.requestBoost(MAGTInitProvider.initCache.pid,
                            handle, boostRequest);
            if (debug && verbose) {
                int lv = -1;
                int dur = -1;
                if (boostRequest != null) {
                    lv = boostRequest.boostValue;
                    dur = boostRequest.timeoutMs;
                }
                String.format("QueryBoostHint (t:%d, lv:%d, dur:%d)",
                        handle, lv, dur
                );
            }
            return ret;
        }
        catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Unlike queryBoostHint, the pid comes from the caller rather than from initCache.
     */
    public final int setBoostHint(int pid, int tVal, int lv, int duration, int time) {
        if (service == null)
            return -6;
        if (debug)
            logTrace(String.valueOf(tVal));
        try {
            int result =
                    service.applyPolicy(pid, tVal, lv, duration, time);
            if (debug && verbose) {
                String.format("SetBoostHint (pid = %d, mode = %d, target = %d"
                        + ", level = %d, dur = %d)",
                        pid, tVal, lv, duration, time
                );
            }
            return result;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Fills the pooled systemIndices array and returns the entry count for the caller to copy out.
     * The length actually used is the one acquireArray returns. Zero or negative capacities return
     * -2 before any remote work.
     */
    public final int querySystemIndices(int id, int arg, int maxLen) {
        if (service == null)
            return -6;
        if (maxLen <= 0)
            return -2;
        maxLen = systemIndices.acquireArray(maxLen);
        if (debug)
            logTrace(String.valueOf(id));
        try {
            int ret;
            PredictedIndexCache predictor = this.predictor;
            // The local predictor answers only for arg 0 and ids below 1200 outside 700 to 799.
            // For example, id 650 is answered locally, while id 720 and id 1200 go to the service.
            if (predictor != null && predictor.running &&
                    arg == 0 && (id < 700 || id >= 800) && id < 1200) {
                ret = predictor.fill(id, (SystemIndex[]) systemIndices.cachedArray);
            }
            else {
                ret = service.queryIndexes
                        (id, arg, (SystemIndex[]) systemIndices.cachedArray, maxLen);
            }
            if (debug && verbose) {
                String.format("querySystemIndices (id %d, arg %d): ret = %d",
                        id, arg, ret);
                SystemIndex[] arr = (SystemIndex[]) systemIndices.cachedArray;
                for (int i = 0; i < maxLen && i < arr.length; ++i) {
                    if (i < ret) {
                        SystemIndex si = arr[i];
                        String.format("querySystemIndices [%d]: = {#:%d, v[%d , %d]}",
                                i, si.indexId, si.value, si.extra);
                    }
                }
            }
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            return -6;
        }
    }

    /**
     * 64-bit twin of querySystemIndices, using the same predictor id rule and its own pool.
     */
    public final int querySystemIndices64(int id, int arg, int maxLen) {
        if (service == null)
            return -6;
        if (maxLen <= 0)
            return -2;
        maxLen = systemIndices64.acquireArray(maxLen);
        if (debug)
            logTrace(String.valueOf(id));
        try {
            int ret;
            PredictedIndexCache predictor = this.predictor;
            if (predictor != null && predictor.running &&
                    arg == 0 && (id < 700 || id >= 800) && id < 1200) {
                ret = predictor.fill64(id, (SystemIndex64[]) systemIndices64.cachedArray);
            }
            else {
                ret = service.queryIndexes64
                        (id, arg, (SystemIndex64[]) systemIndices64.cachedArray, maxLen);
            }
            if (debug && verbose) {
                String.format("querySystemIndices64 (id %d, arg %d): ret = %d",
                        id, arg, ret);
                SystemIndex64[] arr = (SystemIndex64[]) systemIndices64.cachedArray;
                for (int i = 0; i < maxLen && i < arr.length; ++i) {
                    if (i < ret) {
                        SystemIndex64 si = arr[i];
                        String.format("querySystemIndices64 [%d]: = {#:%d, v[%d , %d]}",
                                i, si.indexId, si.wideValue, si.wideExtra);
                    }
                }
            }
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            return -6;
        }
    }

    /**
     * Fills one caller-supplied SystemIndex. The predictor path returns -2 when it holds no entry
     * for the id and returns 0 after copying the first cached entry.
     */
    public final int querySystemIndex(int id, int arg, SystemIndex index) {
        if (service == null)
            return -6;
        if (debug)
            logTrace(String.valueOf(id));
        try {
            int ret;
            PredictedIndexCache predictor = this.predictor;
            if (predictor != null && predictor.running &&
                    arg == 0 && (id < 700 || id >= 800) && id < 1200) {
                ArrayList list = (ArrayList) predictor.indexCache.get(id);
                if (list != null && !list.isEmpty()) {
                    SystemIndex64 si = (SystemIndex64) list.get(0);
                    index.indexId = si.indexId;
                    // The cached entry is 64-bit, so the casts keep only the low 32 bits of the
                    // value and extra.
                    index.value = (int)si.wideValue;
                    index.extra = (int)si.wideExtra;
                    ret = 0;
                }
                else {
                    ret = -2;
                }
            }
            else {
                ret = service.queryIndex(id, arg, index);
            }
            if (debug && verbose) {
                String.format("querySystemIndex (id %d, arg %d): ret = %d"
                                + ", {#:%d, v[%d , %d]}",
                        id, arg, ret, index.indexId, index.value, index.extra);
            }
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Runs the query and copies results into the caller's array, creating missing entries. Returns
     * -4 when the count exceeds maxLen, and passes zero or negative results through without
     * copying.
     */
    public final int copySystemIndices(int id, int arg, SystemIndex[] array, int maxLen) {
        int ret = querySystemIndices(id, arg, maxLen);
        if (ret > 0) {
            if (maxLen < ret)
                return -4;
            for (int i = 0; i < ret; ++i) {
                SystemIndex src = ((SystemIndex[]) systemIndices.cachedArray)[i];
                SystemIndex dst = array[i];
                if (dst == null) {
                    dst = new SystemIndex();
                    array[i] = dst;
                }
                dst.indexId = src.indexId;
                dst.value = src.value;
                dst.extra = src.extra;
            }
        }
        return ret;
    }

    /**
     * 64-bit version of copySystemIndices with the same -4 rule and lazy entry creation.
     */
    public final int copySystemIndices64(int id, int arg, SystemIndex64[] array, int maxLen) {
        int ret = querySystemIndices64(id, arg, maxLen);
        if (ret > 0) {
            if (maxLen < ret)
                return -4;
            for (int i = 0; i < ret; ++i) {
                SystemIndex64 src = ((SystemIndex64[]) systemIndices64.cachedArray)[i];
                SystemIndex64 dst = array[i];
                if (dst == null) {
                    dst = new SystemIndex64();
                    array[i] = dst;
                }
                dst.indexId = src.indexId;
                dst.wideValue = src.wideValue;
                dst.wideExtra = src.wideExtra;
            }
        }
        return ret;
    }

    /**
     * Forwards an id and argument pair and returns the service's answer unchanged.
     */
    public final int queryServiceValue(int id, int arg) {
        if (service == null)
            return -6;
        if (debug) {
            logTrace(String.valueOf(id));
            logTrace(String.valueOf(arg));
        }
        try {
            return service.queryResult(id, arg);
        }
        catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Sends the flags and then ORs them into serviceFlags, or ORs in 0xf when flags is 0; for
     * example 0x20 becomes 0x2f after startService(0). serviceFlags changes even when the service
     * rejects the call. Local features start only on 0.
     */
    public final int startService(int flags) {
        if (service == null)
            return -6;
        if (debug)
            logTrace(String.valueOf(flags));
        try {
            int ret;
            if (flags > 0 && flags == 0) {
                if (debug && verbose) {
                    String.format("startService (%d) [LOCAL ONLY]", flags);
                }
                ret = 0;
            }
            else {
                ret = service.queryFlag(flags);
                state.serviceFlags = flags == 0
                        ? state.serviceFlags | 0xf
                        : state.serviceFlags | flags;
            }
            if (ret == 0) {
                // Bit 0x20 starts the vsync tracker used by getTimeToNextVSync2.
                if ((flags & 0x20) > 0) {
                    DisplayVsyncTracker tracker = DisplayVsyncTracker.instance;
                    if (tracker != null)
                        tracker.start();
                }
                // Bit 0x40 starts a fresh workload task with no delay and a 100 ms period, unless
                // a timer already runs.
                if ((flags & 0x40) > 0 && timer == null) {
                    timer = new Timer();
                    workloadTask = null;
                    workloadTask = new WorkloadAdviceTask(this);
                    timer.schedule(workloadTask, 0, 100);
                }
                // Bit 2, or flags 0, starts the local predictor after a 100 ms delay with a 100 ms
                // period. This happens only when option 102 is positive and no predictor is
                // already running.
                if (((flags & 2) > 0 || flags == 0)
                        && MAGTServiceAPI.getOption(102) > 0
                        && !(predictor != null && predictor.running)) {
                    predictor = new PredictedIndexCache(service);
                    try {
                        predictor.timer.schedule(predictor.task, 100, 100);
                        predictor.running = true;
                    } catch (Exception ex) {
                        predictor.running = false;
                        ex.printStackTrace();
                    }
                }
            }
            if (debug && verbose) {
                String.format("startService (%d): ret = %d, featureInst = %d",
                        flags, ret, MAGTInitProvider.initCache.featureInst);
            }
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Stops local features before the remote call and regardless of its result: 0 stops all of
     * them, otherwise only those whose bits are set. The requested bits are then cleared from
     * serviceFlags. For example, 0x6f after stopService(0) becomes 0x60.
     */
    public final int stopService(int flags) {
        if (service == null)
            return -6;
        if (debug)
            logTrace(String.valueOf(flags));
        try {
            boolean intern = flags > 0 && flags == 0;
            if (flags == 0 || (flags & 0x20) > 0) {
                DisplayVsyncTracker tracker = DisplayVsyncTracker.instance;
                if (tracker != null) {
                    tracker.stop();
                }
            }
            if (flags == 0 || (flags & 0x40) > 0) {
                if (timer != null) {
                    if (timer != null)
                        timer.cancel();
                    timer = null;
                }
            }
            // The predictor is stopped only while option 102 is positive, mirroring the condition
            // used to start it.
            if (((flags & 2) > 0 || flags == 0)
                    && MAGTServiceAPI.getOption(102) > 0
                    && predictor != null && predictor.running) {
                try {
                    predictor.timer.cancel();
                    predictor.running = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            int ret;
            if (intern) {
                if (debug && verbose)
                    String.format("stopService (%d) [LOCAL ONLY]", flags);
                ret = 0;
            }
            else {
                ret = service.queryCount(flags);
                state.serviceFlags = flags == 0
                        ? state.serviceFlags & ~0xf
                        : state.serviceFlags & ~flags;
            }

            if (debug && verbose)
                String.format("stopService (%d): ret = %d", flags, ret);
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Fills the report and the first five perfIndices slots, from the running predictor or from
     * the service.
     */
    public final int getPerfReport(PerfReport report) {
        if (service == null)
            return -6;
        try {
            SystemIndex index0 = (SystemIndex) perfIndices.getCached(0);
            SystemIndex index1 = (SystemIndex) perfIndices.getCached(1);
            SystemIndex index2 = (SystemIndex) perfIndices.getCached(2);
            SystemIndex index3 = (SystemIndex) perfIndices.getCached(3);
            SystemIndex index4 = (SystemIndex) perfIndices.getCached(4);
            int result;
            PredictedIndexCache predictor = this.predictor;
            if (predictor != null && predictor.running) {
                result = predictor.collectReport(report, index0, index1, index2, index3, index4);
            }
            else {
                result = service.collectReport(report,
                        index0, index1, index2, index3, index4);
            }
            if (debug && verbose) {
                String.format("getPerfReport [%d]: ret:%d, t_fps:%d, ps:%d"
                                + ", cpu {s:%d, t:%d, p:%d, l:%d}"
                                + " gpu {s:%d, t:%d, p:%d, l:%d}"
                                + ", t {t:%d, s:%d, b:%d}",
                        report.frameId, result, report.targetFps, report.powerState
                        , report.cpuStatus, report.cpuTarget, report.cpuPerf, report.cpuLoad
                        , report.gpuStatus, report.gpuTarget, report.gpuPerf, report.gpuLoad
                        , report.thermalTarget, report.thermalStatus, report.thermalBudget
                );
                String.format("t0{i:%d, p:%d, l:%d} t1{i:%d, p:%d, l:%d} t2{i:%d, p:%d, l:%d}"
                                + " t3{i:%d, p:%d, l:%d} t4{i:%d, p:%d, l:%d}",
                        index0.indexId, index0.value, index0.extra,
                        index1.indexId, index1.value, index1.extra,
                        index2.indexId, index2.value, index2.extra,
                        index3.indexId, index3.value, index3.extra,
                        index4.indexId, index4.value, index4.extra
                );
                ((SystemIndex)perfIndices.getCached(0)).equals(index0);
            }
            return result;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Copies up to min(maxLen, indices.length, pool length) perf index entries after any
     * non-negative result, creating missing entries in the caller's array.
     */
    public final int getPerfReportWithIndices(PerfReport report, SystemIndex[] indices, int maxLen) {
        int ret = getPerfReport(report);
        if (ret >= 0 && indices != null) {
            maxLen = Math.min(maxLen, indices.length);
            if (maxLen > ((SystemIndex[]) perfIndices.cachedArray).length)
                maxLen = ((SystemIndex[]) perfIndices.cachedArray).length;
            for (int i = 0; i < maxLen; ++i) {
                SystemIndex src = ((SystemIndex[]) perfIndices.cachedArray)[i];
                SystemIndex dst = indices[i];
                if (dst == null) {
                    dst = new SystemIndex();
                    indices[i] = dst;
                }
                dst.indexId = src.indexId;
                dst.value = src.value;
                dst.extra = src.extra;
            }
        }
        return ret;
    }

    /**
     * Exports the report into nativeVals even when the query failed. The index entries are then
     * flattened as triples, so a 10-int indices array takes at most 3 entries.
     */
    public final int fetchPerfReport(int[] nativeVals, int[] indices, int maxLen) {
        int ret = getPerfReport(perfReport);
        MAGTDataExchange.INSTANCE.ExportData(perfReport, 4,
                nativeVals, 0, 1);
        if (ret >= 0 && indices != null) {
            maxLen = Math.min(maxLen, indices.length / 3);
            if (maxLen > ((SystemIndex[])perfIndices.cachedArray).length)
                maxLen = ((SystemIndex[])perfIndices.cachedArray).length;
            int i0 = 0;
            for (int i = 0; i < maxLen; ++i) {
                SystemIndex src = ((SystemIndex[])perfIndices.cachedArray)[i];
                indices[i0] = src.indexId;
                indices[i0 + 1] = src.value;
                indices[i0 + 2] = src.extra;
                i0 += 3;
            }
        }
        return ret;
    }

    /**
     * The handle and string are stored in gameConfigMap after the remote call returns, whatever
     * its result.
     */
    public final int sendConfigData(int handle, String cfg) {
        if (service == null)
            return -6;

        if (debug)
            logTrace(cfg);

        try {
            if (debug && verbose) {
                String.format("sendConfigData: [%d] = %s", handle, cfg);
            }
            int ret = service.queryByName(handle, cfg);
            state.gameConfigMap.put(handle, cfg);
            if (debug && verbose)
                String.format("sendConfigData: ret = %d", ret);
            return ret;

        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Returns -6 when unbound or when no workload task was ever started. Under the task's lock it
     * copies the latest advice and then sets the task's result to -1, so a second read before the
     * task runs again yields -1.
     */
    public final int getWorkloadAdvice(int[] advices) {
        if (service == null)
            return -6;
        WorkloadAdviceTask workloadTask = this.workloadTask;
        if (workloadTask == null)
            return -6;

        int ret;
        synchronized (workloadTask.lock) {
            MAGTDataExchange.INSTANCE.ExportData(workloadTask.advice, 4,
                    advices, 0, 1);
            ret = workloadTask.result;
            if (debug)
                String.format("Call getWorkloadAdvice function: return %d", ret);
            workloadTask.result = -1;
        }
        if (debug) {
            logTrace(Arrays.toString(advices));
        }
        return ret;
    }

    /**
     * Forwards the three predictor inputs and returns the service's estimate unchanged.
     */
    public final int predictWorkload(int cp, int gp, int gc) {
        if (service == null)
            return -6;
        if (debug)
            logTrace(String.valueOf(cp));
        try {
            if (debug && verbose)
                String.format("predictWorkload: cp:%d gp:%d, gc:%d", cp, gp, gc);
            int ret =
                    service.queryValue(cp, gp, gc);
            if (debug && verbose)
                String.format("predictWorkload: ret = %d", ret);

            return ret;
        }
        catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Sends the pooled configs and records them in the session for replay. It then applies locally
     * handled ids through applyGameConfigs. len may not exceed the pooled array length, otherwise
     * -2.
     */
    public final int initGameConfig(int len) {
        if (service == null)
            return -6;
        if (len > gameConfigs.cachedArray.length)
            return -2;
        if (debug)
            logTrace(String.valueOf(len));
        try {
            if (debug && verbose) {
                GameConfig[] arr = (GameConfig[]) gameConfigs.cachedArray;
                for (int i = 0; i < len && i < arr.length; ++i) {
                    GameConfig cfg = arr[i];
                    String.format("initGameConfig: [%d]: %d = %d", i, cfg.configId, cfg.configValue);
                }
            }
            int ret = service.setConfigs((GameConfig[]) gameConfigs.cachedArray, len);
            state.gameConfigs = (GameConfig[])gameConfigs.cachedArray;
            state.gameConfigCount = len;
            state.hasGameConfig = true;
            if (debug && verbose)
                String.format("initGameConfig: ret = %d", ret);
            applyGameConfigs((GameConfig[]) gameConfigs.cachedArray, len);
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Same as initGameConfig but uses applyConfigs on the service; the session record is
     * overwritten the same way.
     */
    public final int updateGameConfig(int len) {
        if (service == null)
            return -6;
        if (len > gameConfigs.cachedArray.length)
            return -2;
        if (debug)
            logTrace(String.valueOf(len));
        try {
            if (debug && verbose) {
                GameConfig[] arr = (GameConfig[]) gameConfigs.cachedArray;
                for (int i = 0; i < len && i < arr.length; ++i) {
                    GameConfig cfg = arr[i];
                    String.format("updateGameConfig: [%d]: %d = %d", i, cfg.configId, cfg.configValue);
                }
            }
            int ret = service.applyConfigs((GameConfig[]) gameConfigs.cachedArray, len);
            state.gameConfigs = (GameConfig[])gameConfigs.cachedArray;
            state.gameConfigCount = len;
            state.hasGameConfig = true;
            if (debug && verbose)
                String.format("updateGameConfig: ret = %d", ret);
            applyGameConfigs((GameConfig[]) gameConfigs.cachedArray, len);
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Only config id 700 has a local effect: its value becomes vsync option 1003 through
     * setOption.
     */
    public final void applyGameConfigs(GameConfig[] gameConfigs, int len) {
        for (int i = 0; i < len && i < gameConfigs.length; ++i)
        {
            GameConfig cfg = gameConfigs[i];
            if (MAGTService.debug && MAGTService.verbose) {
                String.format("checking config: id = %d, value = %d", cfg.configId, cfg.configValue);
            }
            if (cfg.configId == 700) {
                setOption(1003, cfg.configValue);
            }
        }
    }

    /**
     * Copies caller-owned loads field by field into the pool; an input shorter than len returns
     * -2.
     */
    public final int registerCriticalThreadsFrom(ThreadLoad[] criticalThreads, int len) {
        if (criticalThreads.length < len)
            return -2;
        threadLoads.acquireArray(len);
        for (int i = 0; i < len; i++) {
            ThreadLoad src = criticalThreads[i];
            ThreadLoad dst = ((ThreadLoad[])threadLoads.cachedArray)[i];
            dst.threadId = src.threadId;
            dst.loadLevel = src.loadLevel;
            dst.loadWeight = src.loadWeight;
            dst.type = src.type;
        }
        return registerCriticalThreads(len);
    }

    /**
     * Reads four ints per thread in the order thread id, load level, load weight, type; 2 threads
     * therefore need 8 ints.
     */
    public final int registerCriticalThreadsFromArray(int len, int[] critical_id) {
        if (critical_id.length < len * 4)
            return -2;
        threadLoads.acquireArray(len);
        int i0 = 0;
        for (int i = 0; i < len; i++) {
            ThreadLoad thr = ((ThreadLoad[]) threadLoads.cachedArray)[i];
            thr.threadId = critical_id[i0];
            thr.loadLevel = critical_id[i0 + 1];
            thr.loadWeight = critical_id[i0 + 2];
            thr.type = critical_id[i0 + 3];
            i0 += 4;
        }
        return registerCriticalThreads(len);
    }

    /**
     * Sends the pooled loads and records them through loadThreadLoads so a reconnect can resend
     * them. len may not exceed the pooled array length, otherwise -2.
     */
    public final int registerCriticalThreads(int len) {
        if (service == null)
            return -6;
        if (len > threadLoads.cachedArray.length)
            return -2;
        if (debug)
            logTrace("len = " + len);
        try {
            if (debug && verbose) {
                ThreadLoad[] loads = (ThreadLoad[])threadLoads.cachedArray;
                for (int i = 0; i < len && i < loads.length; ++i) {
                    ThreadLoad thr = loads[i];
                    String.format("registerCriticalThreads: [%d]: {#:%d, g:%d, p:%d, t:%d}",
                            i, thr.threadId, thr.loadLevel, thr.loadWeight, thr.type);
                }
            }
            int ret = service.reportThreadLoads((ThreadLoad[])threadLoads.cachedArray, len);
            state.loadThreadLoads((ThreadLoad[])threadLoads.cachedArray, len);
            if (debug && verbose)
                String.format("registerCriticalThreads: ret = %d", ret);
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Sends up to 30 thread ids through a per-length reusable buffer; a length above 30 or above
     * tids.length returns -2.
     */
    public final int unregisterCriticalThreads(int[] tids, int _len) {
        if (service == null)
            return -6;
        if (_len > 30)
            return -2;
        if (_len > tids.length)
            return -2;

        // With _len 3, loadBuffers[3] is allocated on first use and reused on every later call of
        // that length.
        if (lastCriticalIds == null || lastCriticalIds.length != _len) {
            int[] buf = loadBuffers[_len];
            if (buf == null) {
                buf = new int[_len];
                loadBuffers[_len] = buf;
            }
            lastCriticalIds = buf;
        }
        System.arraycopy(tids, 0, lastCriticalIds, 0, _len);
        if (debug)
            logTrace(null);
        try {
            if (debug && verbose) {
                for (int i = 0; i < _len && i < lastCriticalIds.length; ++i) {
                    int tid = lastCriticalIds[i];
                    String.format("unregisterCriticalThreads: [%d]: #:%d", i, tid);
                }
            }
            int ret = service.submitIds(_len, lastCriticalIds);
            if (debug && verbose)
                String.format("unregisterCriticalThreads: ret = %d", ret);
            return ret;
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * Reports a buffer and sequence id with the cached pid and render thread id; failures drop the
     * connection and nothing is returned.
     */
    public final void syncRenderingFrameId(int bufferId, int seqId, long vsyncTime) {
        if (service == null)
            return;
        if (debug)
            logTrace(String.valueOf(bufferId));
        try {
            SystemInit init = MAGTInitProvider.initCache;
            service.reportTiming(init.pid
                    , init.render_tid, bufferId, seqId, vsyncTime);
            if (debug && verbose) {
                String.format("syncRenderingFrameId (%d)"
                        , bufferId);
            }
        } catch (RemoteException e) {
            service = null;
            state.reset();
            e.printStackTrace();
        }
    }

    /**
     * Returns nanoseconds to the next vsync, 0 when timing restarts now, -1 when not ready or on a
     * target mismatch, -6 with no tracker and -7 when disabled. It works under the tracker's lock
     * on the pending frame, or the current one when none is pending.
     */
    public static long getTimeToNextVSync2(int bufferId) {
        DisplayVsyncTracker tracker = DisplayVsyncTracker.instance;
        if (tracker == null)
            return -6;
        if (!tracker.enabled)
            return -7;
        long current = System.nanoTime();
        synchronized (tracker.lock) {
            VsyncFrame pending = tracker.pending;
            VsyncFrame q = pending != null ? pending : tracker.current;
            if (!tracker.enabled || q == null)
                return -1;
            if (bufferId == q.target) {
                // Options queued on the frame are flushed through MAGTServiceAPI once, when a
                // matching buffer id arrives.
                if (q.optionsPending) {
                    if (pending == null)
                        pending = tracker.current;
                    if (pending != null) {
                        MAGTServiceAPI.setOption(1003, pending.target);
                        MAGTServiceAPI.setOption(1004, pending.active ? 1 : 0);
                        pending.optionsPending = false;
                    }
                }
                if (q.phase >= 0 && q.active) {
                    long start = q.startTime;
                    long dt = current - start;
                    // After at least one full frame time since the last start, the code falls
                    // through to restart timing at now and return 0.
                    if (dt >= q.frameTime && start != 0) {
                        if (debug && verbose) {
                            String.format("getTimeToNextVSync() [Over 1 Sync] @ %d"
                                            + ", time = %d"
                                            + ", frame time = %d"
                                            + ", diff = %d (%d vsync)",
                                    current,
                                    q.startTime,
                                    q.frameTime,
                                    dt,
                                    q.frameTime > 0 ? dt / q.frameTime : 0
                            );
                        }
                        if (dt < 0) {
                            String.format("Unexpected getTimeToNextVSync() @ %d, diff = %d"
                                    , current, dt);
                        }
                    }
                    else if (current <= q.vsync3) {
                        // Pick the first vsync that lies after now.
                        long v;
                        // With vsyncs at 100, 116, 132 and 148 and now at 120, now is past vsync1
                        // but not vsync2, so 132 is chosen and 12 is returned. Now at or before
                        // vsync0 stores vsync0 and returns -1.
                        if (current > q.vsync2) {
                            v = q.vsync3;
                        } else if (current > q.vsync1) {
                            v = q.vsync2;
                        } else if (current > q.vsync0) {
                            v = q.vsync1;
                        } else {
                            q.startTime = q.vsync0;
                            return -1;
                        }
                        q.startTime = v;
                        dt = v - current;
                        if (debug && verbose) {
                            String.format("getTimeToNextVSync() @ %d, time = %d"
                                            + ", frame time = %d"
                                            + ", diff = %d (%d vsync)",
                                    current,
                                    q.startTime,
                                    q.frameTime,
                                    dt, q.frameTime > 0 ? dt / q.frameTime : 0
                            );
                        }
                        return dt;
                    }
                    else if (start != 0) {
                        String.format("Unexpected vSync access(now > vsync3): now: %d"
                                        + ", startTime: %d, frameTime: %d, diff: %d"
                                , current
                                , q.startTime
                                , q.frameTime
                                , dt
                        );
                    }
                    // Reached both after an over-long gap and when now is past vsync3; either way
                    // the next call measures from this moment.
                    q.startTime = current;
                    return 0;
                }
                return -1;
            }
            // A new buffer id retargets the pending frame, refreshes the cached refresh rate and
            // lets the tracker recompute before returning -1.
            if (pending == null)
                pending = tracker.current;
            if (pending.target != bufferId) {
                pending.target = bufferId;
                pending.dirty = true;
            }
            Display display = tracker.display;
            if (display != null) {
                float fp = display.getRefreshRate();
                if (tracker.refreshRate != fp) {
                    tracker.refreshRate = fp;
                    pending.dirty = true;
                }
            }
            tracker.update();
            if (debug && verbose) {
                String.format("getTimeToNextVSync() @ %d, time = %d, frame time = %d"
                                + ", target mismatch (%d != %d)",
                        current, q.startTime, q.frameTime, bufferId, q.target
                );
            }
            q.startTime = current;
        }
        return -1;
    }

    /**
     * Runs on a binder thread. It drops both interface references and, for an initialized session,
     * marks it reconnecting so checkServiceInitialization replays it.
     */
    @Override
    public final void binderDied() {
        service = null;
        lastService = null;
        if (state.initialized) {
            state.reconnecting = true;
        }
    }
}
