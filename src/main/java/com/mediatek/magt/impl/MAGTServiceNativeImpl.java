/*
 * Turns each ServiceImpl call into one of two generic entry points on a MAGTService held as
 * IMethodCall. CallIntMethod serves calls that take only ints plus a long array; CallObjectMethod
 * serves calls that also pass objects. Each method picks a method code, packs its arguments in a
 * fixed order and returns the service's status. Process and thread ids are answered locally
 * without a call, and setTargetFPS goes through updateGameConfig instead of a code of its own.
 */
package com.mediatek.magt.impl;

import android.os.Process;

import com.mediatek.magt.BoostRequest;
import com.mediatek.magt.GameConfig;
import com.mediatek.magt.IMethodCall;
import com.mediatek.magt.MAGTService;
import com.mediatek.magt.PerfReport;
import com.mediatek.magt.ServiceImpl;
import com.mediatek.magt.SystemIndex;
import com.mediatek.magt.SystemIndex64;
import com.mediatek.magt.ThreadLoad;

/**
 * The SDK side of MAGTServiceAPI: packs each call into the method codes of the Java service
 * (IMethodCall) and returns its status.
 */
public final class MAGTServiceNativeImpl implements ServiceImpl {
    /**
     * Shared empty long array for int-only calls, so none of them allocates one.
     */
    private static final long[] NO_LONGS = new long[0];
    private final IMethodCall svc = new MAGTService();

    /**
     * Varargs collect the ints in argument order: call(115, type, value) sends {type, value}.
     */
    private int call(int code, int... args) {
        return svc.CallIntMethod(code, args, NO_LONGS);
    }

    private int callObject(int code, int[] args, Object... objects) {
        return svc.CallObjectMethod(code, args, objects);
    }

    @Override
    public long getTimeToNextVSyncNano(int serviceId) {
        // One-slot out array that the service fills with the time.
        long[] time = new long[1];
        int status = svc.CallIntMethod(122, new int[] {serviceId}, time);
        // On a non-zero status the status itself comes back, widened to long.
        return status == 0 ? time[0] : status;
    }

    @Override
    public int queryServiceVersion(int code) {
        return call(10, code);
    }

    @Override
    public int sendConfigData(int configId, String value) {
        return callObject(121, new int[] {configId}, value);
    }

    @Override
    public void syncRenderingFrameId(int frameId) {
        // The current nanoTime travels as the long argument with the frame id. The status is
        // discarded.
        svc.CallIntMethod(114, new int[] {frameId, 0}, new long[] {System.nanoTime()});
    }

    @Override
    public int init(int priorGPU, int featureReq, int targetPeriod, int targetDeviation, byte[] path) {
        return callObject(101, new int[] {priorGPU, featureReq, targetPeriod, targetDeviation}, (Object) path);
    }

    @Override
    public int getPerfReport(PerfReport perfReport, SystemIndex[] sysIndexAry, int size) {
        return callObject(110, new int[] {size}, perfReport, sysIndexAry);
    }

    @Override
    public int querySystemIndex(int systemIndex, int systemIndexCount, SystemIndex sysIndex) {
        return callObject(107, new int[] {systemIndex, systemIndexCount}, sysIndex);
    }

    @Override
    public int querySystemIndices(int systemIndex, int systemIndexCount, SystemIndex[] sysIndices, int arraySize) {
        // The cast keeps the array as a single object. Without it Java would take the
        // SystemIndex[] as the varargs array itself and pass each element separately.
        return callObject(108, new int[] {systemIndex, systemIndexCount, arraySize}, (Object) sysIndices);
    }

    @Override
    public int querySystemIndices64(int systemIndex, int systemIndexCount, SystemIndex64[] sysIndices, int arraySize) {
        return callObject(119, new int[] {systemIndex, systemIndexCount, arraySize}, (Object) sysIndices);
    }

    @Override
    public int getProcessId() {
        // Answered from this process without a service call.
        return Process.myPid();
    }

    @Override
    public int getThreadId() {
        return Process.myTid();
    }

    @Override
    public void setForeground(int processId) {
        call(109, processId);
    }

    @Override
    public int setDebugMode(int enabled) {
        return call(9, enabled);
    }

    @Override
    public int setOption(int type, int value) {
        return call(115, type, value);
    }

    @Override
    public int getOption(int type) {
        return call(116, type);
    }

    @Override
    public int predictWorkload(int currentRiseRatio, int currentUtilization, int currentCore) {
        return call(111, currentRiseRatio, currentUtilization, currentCore);
    }

    @Override
    public int registerCriticalThreads(ThreadLoad[] threads, int size) {
        return callObject(105, new int[] {size}, (Object) threads);
    }

    @Override
    public int unregisterCriticalThreads(int[] threads, int size) {
        return callObject(106, new int[] {size}, (Object) threads);
    }

    /** Boost hints go to the service as (pid, kind, three values); kind 0 CPU, 1 GPU, 2 dynamic GPU. */
    @Override
    public int boostCPU(int target, int threads, int demand) {
        // boostCPU(60, 4, 80) sends {pid, 0, 60, 4, 80} under code 117.
        return call(117, Process.myPid(), 0, target, threads, demand);
    }

    @Override
    public int boostGPU(int target, int freq, int core) {
        return call(117, Process.myPid(), 1, target, freq, core);
    }

    @Override
    public int dynaBoostGPU(int target, int value, int type) {
        return call(117, Process.myPid(), 2, target, value, type);
    }

    @Override
    public int queryBoostCPU(BoostRequest req) {
        // The single int selects the kind, 0 for CPU here and 1 for GPU below, and the service
        // fills req.
        return callObject(118, new int[] {0}, req);
    }

    @Override
    public int queryBoostGPU(BoostRequest req) {
        return callObject(118, new int[] {1}, req);
    }

    /** The target frame period travels as game config 700, which also sets the vsync target. */
    @Override
    public int setTargetFPS(int period, int periodDeviation) {
        GameConfig config = new GameConfig();
        config.configId = 700;
        config.configValue = period;
        return updateGameConfig(new GameConfig[] {config}, 1);
    }

    @Override
    public boolean isServiceConnected() {
        // Connected only when the status is exactly 0. Any other value, error or not, reads as
        // disconnected.
        return call(2) == 0;
    }

    @Override
    public int startService(int servicePolicy) {
        return call(112, servicePolicy);
    }

    @Override
    public int stopService(int service) {
        return call(113, service);
    }

    @Override
    public void release(int service) {
        // The status is discarded because release returns nothing.
        call(102, service);
    }

    @Override
    public int initGameConfig(GameConfig[] configs, int size) {
        return callObject(103, new int[] {size}, (Object) configs);
    }

    @Override
    public int updateGameConfig(GameConfig[] configs, int size) {
        return callObject(104, new int[] {size}, (Object) configs);
    }
}
