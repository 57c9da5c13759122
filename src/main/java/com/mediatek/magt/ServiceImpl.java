/*
 * Lists the calls MAGTServiceAPI forwards, covering service lifecycle, configuration, index and
 * report queries, boost hints, thread registration and frame pacing. MAGTServiceNativeImpl
 * implements them by packing each call into a method code for the service. Most methods return the
 * service's int status unchanged.
 */
package com.mediatek.magt;

/** What MAGTServiceAPI forwards to: the SDK's implementation of the service calls. */
public interface ServiceImpl {
    /**
     * In MAGTServiceNativeImpl a non-zero status is returned here in place of the time.
     */
    long getTimeToNextVSyncNano(int serviceId);
    int queryServiceVersion(int code);
    int sendConfigData(int configId, String value);
    void syncRenderingFrameId(int frameId);
    int init(int priorGPU, int featureReq, int targetPeriod, int targetDeviation, byte[] path);
    int getPerfReport(PerfReport perfReport, SystemIndex[] sysIndexAry, int size);
    int querySystemIndex(int systemIndex, int systemIndexCount, SystemIndex sysIndex);
    int querySystemIndices(int systemIndex, int systemIndexCount, SystemIndex[] sysIndices, int arraySize);
    int querySystemIndices64(int systemIndex, int systemIndexCount, SystemIndex64[] sysIndices, int arraySize);
    int getProcessId();
    int getThreadId();
    void setForeground(int processId);
    int setDebugMode(int enabled);
    int setOption(int type, int value);
    int getOption(int type);
    int predictWorkload(int currentRiseRatio, int currentUtilization, int currentCore);
    int registerCriticalThreads(ThreadLoad[] threads, int size);
    int unregisterCriticalThreads(int[] threads, int size);
    int boostCPU(int target, int threads, int demand);
    int boostGPU(int target, int freq, int core);
    int queryBoostCPU(BoostRequest req);
    int queryBoostGPU(BoostRequest req);
    int dynaBoostGPU(int target, int value, int type);
    int setTargetFPS(int period, int periodDeviation);
    boolean isServiceConnected();
    int startService(int servicePolicy);
    int stopService(int service);
    void release(int service);
    int initGameConfig(GameConfig[] configs, int size);
    int updateGameConfig(GameConfig[] configs, int size);
}
