/*
 * Static facade over a ServiceImpl created in the class initializer. Most methods pass their
 * arguments straight to that native-backed implementation and return its result. Loading this
 * class first touches MAGTInitProvider so the native library is loaded before
 * MAGTServiceNativeImpl exists. Beside the forwarding, the class caches the service version and
 * reads the latest advice from WorkloadAdviceTask. It also keeps debug sections: named DebugSettings
 * in a map by id and a stack of open sections closed in reverse order.
 */
package com.mediatek.magt;

import android.content.Context;

import androidx.annotation.Keep;

import com.mediatek.magt.impl.MAGTServiceNativeImpl;

import java.util.HashMap;
import java.util.Stack;

@Keep
public final class MAGTServiceAPI {
    private static final String TAG = "MAGTServiceAPI";

    private static ServiceImpl _impl;

    static {
        // Reading the provider's cache forces its static setup (native library load) to run first.
        MAGTInitCache initCache = MAGTInitProvider.initCache;
        // Every forwarding method below uses this one implementation for the life of the process.
        _impl = new MAGTServiceNativeImpl();
    }

    /**
     * Shared by all threads; the map is only used while holding its own lock. A begin on one thread
     * can be closed by endSection on another.
     */
    private static final HashMap<Integer, DebugSettings> _registeredSection = new HashMap<>();
    private static final Stack<DebugSettings> _stackSection = new Stack<>();
    public static MAGTVersion ServiceVersion = null;

    public interface WorkloadAdviceListener {}

    public static long getTimeToNextVSyncNano(int serviceId) {
        return _impl.getTimeToNextVSyncNano(serviceId);
    }

    /**
     * Converts nanoseconds to milliseconds and rounds through a float, for example 16,666,667 ns
     * to 16.666667 and then 17. Zero and negative results pass through unchanged as status values.
     * Values above about 16.7 million ns lose float precision before rounding.
     */
    public static long getTimeToNextVSync(int serviceId) {
        long ret = getTimeToNextVSyncNano(serviceId);
        if (ret <= 0) return ret;
        return Math.round((float)ret / 1000000);
    }

    public static MAGTVersion querySDKVersionData() {
        return MAGTVersion.SDKVersion;
    }

    public static int queryServiceVersion(int code) {
        return _impl.queryServiceVersion(code);
    }

    public static MAGTVersion queryServiceVersionData() {
        // Queries again while the cached version is null or has a major number of 0 or less, so a
        // failed first query is retried on the next call. The SDK's own version code is sent with
        // the query.
        if (ServiceVersion == null || ServiceVersion.major <= 0) {
            ServiceVersion = MAGTVersion.FromCode(queryServiceVersion(MAGTVersion.SDKVersion.ToCode()));
        }
        return ServiceVersion;
    }

    public static int sendConfigData(int configId, String value) {
        return _impl.sendConfigData(configId, value);
    }

    public static void syncRenderingFrameId(int frameId) {
        _impl.syncRenderingFrameId(frameId);
    }

    public static int init(int priorGPU, int featureReq, int targetPeriod, int targetDeviation, byte[] path) {
        return _impl.init(priorGPU, featureReq, targetPeriod, targetDeviation, path);
    }

    public static int getPerfReport(PerfReport perfReport, SystemIndex[] sysIndexAry, int size) {
        return _impl.getPerfReport(perfReport, sysIndexAry, size);
    }

    public static int querySystemIndex(int systemIndex, int systemIndexCount, SystemIndex sysIndex) {
        return _impl.querySystemIndex(systemIndex, systemIndexCount, sysIndex);
    }

    public static int querySystemIndices(int systemIndex, int systemIndexCount,
                                  SystemIndex[] sysIndices, int arraySize) {
        return _impl.querySystemIndices(systemIndex, systemIndexCount, sysIndices, arraySize);
    }

    public static int querySystemIndices64(int systemIndex, int systemIndexCount,
                                       SystemIndex64[] sysIndices, int arraySize) {
        return _impl.querySystemIndices64(systemIndex, systemIndexCount, sysIndices, arraySize);
    }

    public static int getProcessId() {
        return _impl.getProcessId();
    }

    public static int getThreadId() {
        return _impl.getThreadId();
    }

    public static void setForeground(int processId) {
        _impl.setForeground(processId);
    }

    public static int setDebugMode(int enabled) {
        return _impl.setDebugMode(enabled);
    }

    public static int setOption(int type, int value) {
        return _impl.setOption(type, value);
    }

    public static int getOption(int type) {
        return _impl.getOption(type);
    }

    public static int predictWorkload(int currentRiseRatio, int currentUtilization, int currentCore) {
        return _impl.predictWorkload(currentRiseRatio, currentUtilization, currentCore);
    }

    public static int registerCriticalThreads(ThreadLoad[] threads, int size) {
        return _impl.registerCriticalThreads(threads, size);
    }

    public static int unregisterCriticalThreads(int[] threads, int size) {
        return _impl.unregisterCriticalThreads(threads, size);
    }

    public static int boostCPU(int target, int threads, int demand) {
        return _impl.boostCPU(target, threads, demand);
    }

    public static int boostGPU(int target, int freq, int core) {
        return _impl.boostGPU(target, freq, core);
    }

    public static int queryBoostCPU(BoostRequest req) {
        return _impl.queryBoostCPU(req);
    }

    public static int queryBoostGPU(BoostRequest req) {
        return _impl.queryBoostGPU(req);
    }

    public static int dynaBoostGPU(int target, int value, int type) {
        return _impl.dynaBoostGPU(target, value, type);
    }

    /**
     * The result only tells whether a WorkloadAdviceTask instance exists: 0 if it does, -7 if not.
     */
    public static int registerWorkloadAdvice(WorkloadAdviceListener listener) {
        if (WorkloadAdviceTask.instance != null) {
            return 0;
        }
        return -7;
    }

    /**
     * Instance method, unlike the rest of the class. Without an advisor it returns -1 and leaves
     * workload untouched, and a null workload throws.
     */
    public int getWorkloadAdvice(PerfReport workload) {
        WorkloadAdviceTask advisor = WorkloadAdviceTask.instance;
        if (advisor != null) {
            int advice;
            // Holding the advisor's lock copies one consistent snapshot, so a concurrent update
            // cannot mix fields from two reports.
            synchronized (advisor.lock) {
                PerfReport latest = advisor.advice;
                workload.fps = latest.fps;
                workload.cpuLoading = latest.cpuLoading;
                workload.gpuLoading = latest.gpuLoading;
                workload.frameTime = latest.frameTime;
                workload.cpuFreq = latest.cpuFreq;
                workload.gpuFreq = latest.gpuFreq;
                workload.cpuTemperature = latest.cpuTemperature;
                workload.gpuTemperature = latest.gpuTemperature;
                workload.cpuCapacity = latest.cpuCapacity;
                workload.gpuCapacity = latest.gpuCapacity;
                // The advice values are only carried from level 200 on.
                if ((workload.workloadLevel = latest.workloadLevel) >= 200) {
                    workload.cpuAdvice = latest.cpuAdvice;
                    workload.gpuAdvice = latest.gpuAdvice;
                } else {
                    // Below level 200 both advice fields are set to -1, so callers can tell
                    // missing advice from a real value. For example, level 150 gives cpuAdvice -1
                    // and gpuAdvice -1.
                    workload.gpuAdvice = -1;
                    workload.cpuAdvice = -1;
                }
                advice = advisor.result;
                if (MAGTService.debug) {
                    String.format("Call getWorkloadAdvice function: return %d", Integer.valueOf(advice));
                }
                // Reading consumes the advice: a second call before the advisor posts a new value
                // returns -1.
                advisor.result = -1;
            }
            return advice;
        }
        return -1;
    }

    public static int setTargetFPS(int period, int periodDeviation) {
        return _impl.setTargetFPS(period, periodDeviation);
    }

    public static boolean isServiceConnected() {
        return _impl.isServiceConnected();
    }

    public static boolean initMAGTData(Context context) {
        return MAGTInitProvider.initMAGTData(context);
    }

    public static int startService(int servicePolicy) {
        return _impl.startService(servicePolicy);
    }

    public static int stopService(int service) {
        return _impl.stopService(service);
    }

    public static void release(int service) {
        _impl.release(service);
    }

    public static int initGameConfig(GameConfig[] configs, int size) {
        return _impl.initGameConfig(configs, size);
    }

    public static int updateGameConfig(GameConfig[] configs, int size) {
        return _impl.updateGameConfig(configs, size);
    }

    /**
     * The first registration of an id wins; registering it again with another section name is
     * ignored. unregisterName does not affect sections already pushed on the stack.
     */
    public static void registerName(int nameId, String section) {
        synchronized (_registeredSection) {
            if (!_registeredSection.containsKey(nameId)) {
                _registeredSection.put(nameId, new DebugSettings(section));
            }
        }
    }

    public static void unregisterName(int nameId) {
        synchronized (_registeredSection) {
            _registeredSection.remove(nameId);
        }
    }

    public static void beginNamedSection(String section) {
        DebugSettings dt = new DebugSettings(section);
        dt.begin();
        _stackSection.push(dt);
    }

    /**
     * Pushes the registered object itself, so opening the same id twice puts one DebugSettings on
     * the stack twice. An unknown id throws instead of being ignored.
     */
    public static void beginSection(int nameId) {
        DebugSettings dt;
        synchronized (_registeredSection) {
            if (!_registeredSection.containsKey(nameId)) {
                throw new IllegalArgumentException("No valid registered section nameId.");
            }

            dt = _registeredSection.get(nameId);
        }
        if (dt != null) {
            dt.begin();
            _stackSection.push(dt);
        }
    }

    /**
     * Closes the most recently opened section. Extra calls on an empty stack do nothing.
     */
    public static void endSection() {
        if (!_stackSection.empty()) {
            DebugSettings dt = _stackSection.pop();
            dt.end();
        }
    }

    /**
     * Uses a throwaway DebugSettings each time, so no registration is needed; setCounter instead
     * throws for an unregistered id.
     */
    public static void setNamedCounter(String section, long value) {
        DebugSettings dt = new DebugSettings(section);
        dt.setCounter(value);
    }

    public static void setCounter(int nameId, long value) {
        DebugSettings dt;
        synchronized (_registeredSection) {
            if (!_registeredSection.containsKey(nameId)) {
                throw new IllegalArgumentException("No valid registered section nameId.");
            }

            dt = _registeredSection.get(nameId);
        }
        if (dt != null) {
            dt.setCounter(value);
        }
    }
}
