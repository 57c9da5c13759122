/*
 * Gives every module the shared objects it works with, all fixed at construction: the
 * cloud-control strategy, the report sink, the session and the app config. Cloud-control values
 * come from cached data only after attachContext has had the strategy load it. init and
 * getErrorMessage are the only calls a module must implement. Every other call is a hook that does
 * nothing, except onMapEvent, which forwards to reportEvent.
 */
package com.valneria.gpm.template;

import android.content.Context;
import android.util.Log;

import com.valneria.gpm.portal.PortalChannel;
import com.valneria.gpm.reporter.ReportSink;
import com.valneria.gpm.util.AppConfig;

import java.util.Map;

/**
 * A module behind GPMAgent. Every engine call has a default here that does nothing (int results
 * -1), so a module overrides only the calls it serves. strategy and config are the same
 * cloud-control object under the two names the modules use.
 */
public abstract class BaseApmModule {
    protected Context context;
    protected final CCStrategyTemplate strategy;
    /**
     * The same object as strategy, so a change made through one is seen through the other.
     */
    protected final CCStrategyTemplate config;
    /**
     * Where the module's reports are stored for upload.
     */
    protected final ReportSink reporter;
    /**
     * The session singleton, from which a module reads the app, device and session ids.
     */
    protected final PortalChannel gameInfo;
    protected final AppConfig appConfig;
    /**
     * Starts at Log.INFO unless a module changes it.
     */
    protected int logLevel = Log.INFO;
    /**
     * Fixed at construction and returned by getModuleName.
     */
    private final String moduleName;
    private final String appId;

    protected BaseApmModule(String moduleName, String appId, CCStrategyTemplate strategy, ReportSink reporter,
                            PortalChannel gameInfo, AppConfig appConfig) {
        this.moduleName = moduleName;
        this.appId = appId;
        this.strategy = strategy;
        this.config = strategy;
        this.reporter = reporter;
        this.gameInfo = gameInfo;
        this.appConfig = appConfig;
    }

    public CCStrategyTemplate getCCStrategy() {
        return strategy;
    }

    public String getModuleName() {
        return moduleName;
    }

    /** Keeps the context and loads the module's cached cloud-control data with it. */
    public void attachContext(Context context) {
        this.context = context;
        // Runs on every call, so attaching again loads the strategy again with the new context.
        strategy.load(context);
    }

    /**
     * Each module sets itself up here and returns an int code; the base class gives no default.
     */
    public abstract int init(String appId, String appKey, boolean debug);

    public abstract String getErrorMessage(int code);

    public void syncServerTime(long serverTime) {
    }

    public void enableDebugMode() {
    }

    public void onStringEvent(String key, String value) {
    }

    /** A map event is reported as the module's event of that name. */
    public void onMapEvent(String key, Map<String, String> params) {
        // The default reportEvent does nothing, so a map event is dropped unless the module
        // overrides reportEvent or this method.
        reportEvent(key, params);
    }

    /**
     * Does nothing by default; a module that overrides it also receives every map event through
     * onMapEvent.
     */
    public void reportEvent(String eventName, Map<String, String> params) {
    }

    public void postEvent(String eventName, String json) {
    }

    public void postDyeingEvent(int eventId, String extra) {
    }

    public void markLevelLoad(String levelName) {
    }

    public void markLevelLoadCompleted() {
    }

    public void markLevelFin() {
    }

    public void saveFps(float fps, int maxFps, int minFps, int frameCount, int bigDropFrameCount,
                        int dropFrameCount, int freezeFrameCount, int lFps1, int lFps2, int lFps3, String fpsJson) {
    }

    public void saveGpuInfo(String gpuJson) {
    }

    public void setOpenId(String openId) {
    }

    public void setQuality(int quality, int fps) {
    }

    public void postStepEvent(String category, int stepId, int status, int code, String msg, String extra,
                              boolean auth, boolean finished) {
    }

    public void linkStepEventSession(String sessionName) {
    }

    public void addCustomParamsInGame(Map<String, String> params) {
    }

    public void addCustomParamsInGameJson(String json) {
    }

    public void addCustomParamsInStepEvent(String category, Map<String, String> params) {
    }

    public void addCustomParamsInStepEventJson(String category, String json) {
    }

    public void postCoordinates(float x, float y, float z, float rotX, float rotY, float rotZ) {
    }

    /**
     * All three device-class checks default to -1, the same value StringScanner.check gives for an
     * unknown code.
     */
    public int checkDCLSByQcc(String configName, String gpuVendor, String gpuRender) {
        return -1;
    }

    public int checkDCLSByString(String configName, String gpuVendor, String gpuRender, String rules) {
        return -1;
    }

    public int checkDCLSByQccFallback(String configName, String gpuVendor, String gpuRender) {
        return -1;
    }

    public void postNetLatency(int latencyMs) {
    }

    public void setDeviceClass(int deviceClass) {
    }

    public void setTargetFramerate(int fps) {
    }

    public void beginExtTag(String tag) {
    }

    public void endExtTag(String tag) {
    }

    public void beginTag(String tag) {
    }

    public void endTag() {
    }

    public void setVersionName(String versionName) {
    }

    public void enableStepEvents() {
    }

    public void detectInTimeout() {
    }

    public void flushResourceMonitor() {
    }

    /**
     * Does nothing by default, like the other hooks; the base class keeps no state of its own to
     * reset.
     */
    public void resetState() {
    }

    public void setAppInfo(String appId, String appKey) {
    }

    public void onResize(int width, int height) {
    }
}
