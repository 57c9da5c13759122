/*
 * Serves as the single entry point a game calls. getInstance returns one lazily created agent, and
 * initContext resolves a Context, sets up session and device data, and builds a list of up to two
 * modules. Most later API calls fan out over that list behind two gates: the agent-level strategy
 * must allow a named feature key, then each module's own strategy must allow it, so a key can be
 * switched off for the whole agent or per module. initContext must run first: before it the module
 * list is empty, the forwarding calls do nothing, and the context-based getters return -1 or an
 * empty string.
 */
package com.valneria.gpm.portal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.ApmModule;
import com.valneria.gpm.apm.BatteryMonitor;
import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.cloudcontrol.DefaultCCStrategy;
import com.valneria.gpm.cloudcontrol.GemCCStrategy;
import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.LevelEventHelper;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.gem.GemModule;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.report2.ReportSender;
import com.valneria.gpm.reporter.ReportSink;
import com.valneria.gpm.template.BaseApmModule;
import com.valneria.gpm.template.CCStrategyTemplate;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GPMAgent {

    static{
        // Runs once when the class is initialized; if the library cannot be loaded the
        // UnsatisfiedLinkError makes class initialization fail, leaving GPMAgent unusable.
        System.loadLibrary("GPM");
    }

    /**
     * Cached result of getApplication, static so it is shared by all callers and filled on the
     * first successful reflective lookup.
     */
    private static Application mApplication;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a reference before the
     * constructor's writes are visible.
     */
    private static volatile GPMAgent sInstance;

    /**
     * Application context set by initContext; it stays null until then, and several getters use
     * that null as their not-initialized test.
     */
    private Context mContext;

    /**
     * Device details built once in initContext and handed both to the session setup and to each
     * module.
     */
    private AppConfig mDeviceInfoHelper;

    /**
     * Session singleton, assigned from the same getInstance call in both initContext and
     * disableDomCDNDomain.
     */
    private PortalChannel mSessionState = null;

    /**
     * Modules that receive forwarded calls; filled only inside initContext, APM before GEM, which
     * is also the order in which they are asked.
     */
    private List<BaseApmModule> mSDKKitList = new ArrayList<BaseApmModule>();

    /**
     * Agent-level gate checked first by nearly every API; a false answer for a key makes the call
     * return at once without touching any module.
     */
    private CCStrategyTemplate mCCStrategy = new DefaultCCStrategy();

    /**
     * One report sink instance shared by every module created in initContext.
     */
    private ReportSink mTdmReporterExecStatusHelper = ReportSink.getInstance();

    /**
     * Becomes true once initContext passes its checks and is never reset, so any later call is
     * rejected with 10001.
     */
    private boolean mIsInitContext = false;

    /**
     * Only the ordinals are used, as bit masks: DisableAPM has ordinal 1 and DisableGEM ordinal 2,
     * so 1 skips APM, 2 skips GEM, 3 skips both and 0 keeps both.
     */
    enum ComponentType {
        GPMComponentDisableNone,
        GPMComponentDisableAPM,
        GPMComponentDisableGEM
    }

    static public void startUpFinish(){
        // Static, so it can be called before getInstance or initContext; it goes straight to
        // ApmModule.
        ApmModule.postStartUpTime();
    }

    /**
     * API - to get the GPMAgent object in this library
     */
    public static GPMAgent getInstance() {
        // The outer check avoids locking once the instance exists; the inner one, under the lock,
        // stops two threads that both saw null from creating two agents.
        if (sInstance == null) {
            synchronized (GPMAgent.class) {
                if (sInstance == null) {
                    sInstance = new GPMAgent();
                }
            }
        }
        return sInstance;
    }

    private void initBuglyShareReport() {
        // Needs mContext, so this only does work after initContext has set it.
        if (mContext == null) {
            Logger.logError("Init Bugly failed");
            return;
        }
        SharedPreferences sp = mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        String guid = null;
        if (sp != null) {
            // A missing key yields the default N/A, which never equals the version, so a first run
            // falls through to the write below.
            guid = sp.getString("b563002ef4", "N/A");

            if (guid != null && !guid.equals("N/A")) {
                // A stored value equal to the current SDK version means the entry is already
                // current and nothing is written.
                if (guid.equals("8.0.22.2.2.15.5")) {
                    return;
                }
            }

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("b563002ef4", "8.0.22.2.2.15.5");
            // commit writes synchronously and its boolean result is ignored; on a missing or
            // different value the entry is replaced with the current SDK version.
            editor.commit();
        }
    }

    public String getSDKVersion() {
        Logger.logVerbose("GetSDKVersion");
        // Same literal as the one stored in initBuglyShareReport, so changing one without the
        // other makes that method rewrite the entry on every start.
        return "8.0.22.2.2.15.5";
    }

    public void syncServerTime(long serverTimestamp) {
        Logger.logDebug("syncServerTime");

        // Not gated by any strategy; with an empty module list, before initContext, this loop does
        // nothing.
        for (BaseApmModule module : mSDKKitList) {

            module.syncServerTime(serverTimestamp);
        }
    }

    public void disableDomCDNDomain() {

        // Fetches the session singleton directly, so this can run before initContext, which then
        // gets the same session object.
        mSessionState = PortalChannel.getInstance();
        mSessionState.useOverseasDomain();

        Logger.logVerbose("Overseas URL");
    }

    public static Application getApplication() {
        Logger.logError("begin to call get  context");
        // Only null triggers the lookup; a failed lookup leaves it null, so the next call tries
        // again.
        if (mApplication == null) {
            try {
                // Reads the current application by reflection through the platform's
                // ActivityThread class, used here because no Context was supplied.
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                // invoke gets a null receiver because currentActivityThread is a static method.
                Object thread_obj =
                        activityThread.getMethod("currentActivityThread").invoke((Object)null);
                mApplication = (Application)activityThread.getMethod("getApplication").invoke(thread_obj);
            } catch (ClassNotFoundException e) {
                // Each checked reflection failure is printed, logged and swallowed, so callers get
                // null rather than an exception.
                e.printStackTrace();
                Logger.logError("begin to call get  context "+e.getMessage());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Logger.logError("begin to call get  context "+e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Logger.logError("begin to call get  context "+e.getMessage());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Logger.logError("begin to call get  context "+e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Logger.logError("begin to call get  context "+e.getMessage());
            }

        }
        return mApplication;
    }

    private static void manualOpenVerboseMode(){
        Logger.logVerbose("verbose mode");
        // Turns on file and verbose logging in Java, then debug and verbose modes on the native
        // side.
        Logger.enableFileLogging();
        Logger.enableVerboseLogging();
        GPMNativeHelper.enableDebugMode();
        GPMNativeHelper.enableVerboseMode();
    }

    private static  void checkVerboseMode() {

        // Fixed path in the shared temporary directory; only whether the file exists matters, its
        // contents are never read.
        File verboseModeFile = new File("/data/local/tmp/__apmtmode");

        if (verboseModeFile.exists()) {
            manualOpenVerboseMode();
        }

    }

    private void doCheckVerboseMode(Context context) {
        // The app-private file of the same name is checked first; if it exists the
        // temporary-directory file is not consulted, and either one enables the same verbose mode.
        File overwriteFile = context.getFileStreamPath("__apmtmode");
        if (overwriteFile != null && overwriteFile.exists()){

            manualOpenVerboseMode();
        } else {
            checkVerboseMode();
        }
    }

    public int initContext(Context context, String extentId, String extentInfo,
                           boolean isDebugMode, int disableComponent)
    {
        // Registered before any check, so the error logs of the early returns below already go
        // through this handler; this happens on every call, rejected ones included.
        ReportSender senderOnLog = new ReportSender("GPMOnLog", false);
        Logger.addHandler(senderOnLog);

        // Return codes: 10003 when the agent gate blocks INIT, 10001 on a repeat call, 10002 when
        // no Context can be found, otherwise the result of the modules' init loop.
        if (!mCCStrategy.isFeatureEnabled("INIT")) {
            Logger.logError("ignored by cc");
            return 10003;
        }

        // Checked after the cc gate, so a blocked agent returns 10003 even if it was already
        // initialized.
        if (mIsInitContext) {
            Logger.logError("InitContext has benn invoked");
            return 10001;
        }

        Context localContext = context;

        if(context == null)
        {
            // A null context falls back to the reflective lookup; if that also fails the call
            // returns 10002 with the flag still false, so it can be retried.
            localContext = GPMAgent.getApplication();

            if(localContext == null)
            {
                Logger.logError("get Context is null");
                return 10002;
            }
        }

        // Set before any setup work, so an exception later in this method still blocks a second
        // call.
        mIsInitContext = true;

        // The application context is stored instead of the caller's, so an Activity passed in is
        // not kept.
        mContext = localContext.getApplicationContext();

        // Verbose checks run first, so everything logged during the rest of setup already follows
        // the chosen level.
        doCheckVerboseMode(mContext);

        initBuglyShareReport();

        // Fixed version string handed to AppConfig; none of this method's parameters supplies it.
        String game_version = "1.0";
        mDeviceInfoHelper = new AppConfig(mContext, game_version);

        // init launch
        mSessionState = PortalChannel.getInstance();
        // Session setup reads device fields from mDeviceInfoHelper, so AppConfig must be built
        // before this call.
        mSessionState.init(mContext,
                extentId,
                mDeviceInfoHelper.deviceModel,
                mDeviceInfoHelper.deviceId,
                mDeviceInfoHelper.androidId,
                extentInfo);

        // Device and session IDs are read back from the session, so this must follow
        // mSessionState.init.
        LevelEventHelper.reportLevelSession(
                mSessionState.getDeviceId(),
                mSessionState.getSessionId(),
                "");

        // Only ever turns debug on; passing false does not undo a debug mode already enabled by
        // the verbose checks.
        if (isDebugMode) {
            GPMNativeHelper.enableDebugMode();
        }

        // add apmModule into modules list

        if ((disableComponent & ComponentType.GPMComponentDisableAPM.ordinal()) == 0) {
            // Reached when bit 1 is clear, e.g. 2 & 1 = 0 builds APM while 1 or 3 skip it; its
            // strategy is built from the debug flag and the context.
            ApmModule apmModule = new ApmModule("APM", extentId, new APMCCStrategy(isDebugMode, mContext),
                    mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);
            mSDKKitList.add(apmModule);
        }

        if ((disableComponent & ComponentType.GPMComponentDisableGEM.ordinal()) == 0) {
            // Reached when bit 2 is clear: 1 & 2 = 0 keeps GEM, while 2 & 2 or 3 & 2 give 2 and
            // drop it.
            GemModule gemModule = new GemModule("GEM", extentId, new GemCCStrategy(),
                    mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);
            mSDKKitList.add(gemModule);
        }

        // iterate all modules to init
        int ret = 0;
        // ret keeps only the value from the last module whose init ran; an earlier module's code
        // is overwritten, and if none ran it stays 0.
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("INIT")) {
                // The context is attached before init, so a module's init can rely on it.
                module.attachContext(mContext);
                ret = module.init(extentId, extentInfo, isDebugMode);
            }
            else {
                Logger.logError("initContext ignored by " + module.getModuleName());
            }
        }

        Logger.logInfo("GPM init finished");
        return ret;
    }

    /**
     * API - turn on debug level log print function
     */
    public void enableDebugMode() {
        // Two-level gate used throughout: the agent strategy must allow the key, then each
        // module's strategy must, or that module is skipped.
        if (!mCCStrategy.isFeatureEnabled("ENABLED_DEBUG_MODE"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("ENABLED_DEBUG_MODE")) {
                module.enableDebugMode();
            }
        }
    }

    public void setServerInfo(String sec, String ssec) {
        if (!mCCStrategy.isFeatureEnabled("SET_SERVERINFO"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("SET_SERVERINFO")) {
                // Both server strings reach the module through its generic string event.
                module.onStringEvent(sec, ssec);
            }
        }
    }

    /**
     * API - mark the starting of the level
     * @param levelKey: the name of the level
     */
    public void markLevelLoad(String levelKey) {
        // Unlike most gates, a block at this level is logged as an error.
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD"))
        {
            Logger.logError("MarkLevelLoad disabled by cc");
            return;
        }

        Logger.logVerbose("MarkLevelLoad: " + levelKey);
        // Modules are visited in list order, APM before GEM when both are present.
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {

                module.markLevelLoad(levelKey);
            }
            else {
                Logger.logError("MarkLevelLoad ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * API - mark the ending of all levels
     */
    public void markLevelFin() {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN"))
            return;

        Logger.logVerbose("MarkLevelFin: ");
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {

                module.markLevelFin();
            }
            else {
                Logger.logError("markLevelFin ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * API - send the level FPS and frame drop information to server
     */
    public void saveFps(float avgFps, int fluencyScore, int lagFrames,
                        int severeLagFramesV1, int severeLagFramesV2,
                        int fullLoadFrames, int renderThreadFullLoadFrames, int mainThreadFullLoadFrames,
                        int averageRenderTimeMS, int averageUpdateTimeMS, String levelKey) {
        if (!mCCStrategy.isFeatureEnabled("SAVE_FPS"))
            return;

        Logger.logVerbose("SaveFps: " + levelKey);

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("SAVE_FPS")) {

                // Arguments pass straight through in the same order; the agent neither checks nor
                // combines them.
                module.saveFps(avgFps, fluencyScore, lagFrames, severeLagFramesV1, severeLagFramesV2,
                    fullLoadFrames, renderThreadFullLoadFrames, mainThreadFullLoadFrames,
                    averageRenderTimeMS, averageUpdateTimeMS, levelKey);
            }
            else {
                Logger.logInfo("saveFps ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * API - send the GPU information to server
     * @param gpuInfo: the GPU information
     */
    public void saveGpuInfo(String gpuInfo) {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD"))
            return;

        Logger.logWarn("SaveGpuInfo: " + gpuInfo);
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {

                module.saveGpuInfo(gpuInfo);
            }
            else {
                Logger.logWarn("saveFps ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * API - set the openId
     * @param openId: the openId
     */
    public void setOpenId(String openId) {
        // A module whose strategy blocks the key is skipped silently, with no log line.
        if (!mCCStrategy.isFeatureEnabled("SET_OPENID"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("SET_OPENID")) {

                module.setOpenId(openId);
            }
        }
    }

    /**
     * Both levels are forwarded unchanged to each allowed module's setQuality.
     */
    public void setQulaity(int debugLevel, int userQualityLevel) {
        if (!mCCStrategy.isFeatureEnabled("SET_QUALITY"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("SET_QUALITY")) {

                module.setQuality(debugLevel, userQualityLevel);
            }
            else {
                Logger.logDebug("setQulaity ignored by " + module.getModuleName());
            }
        }
    }
    public void postEvent(String key, Map<String, String>eventValues) {

        // The three postEvent overloads share the POST_EVENT key but reach different module
        // methods: the map form goes to onMapEvent, the string pair to postEvent, the int id to
        // postDyeingEvent.
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_EVENT")) {

                module.onMapEvent(key, eventValues);
            }
            else {
                Logger.logDebug("postEvent map ignored by " + module.getModuleName());
            }
        }
    }

    public void postEvent(String key, String value) {

        if (!mCCStrategy.isFeatureEnabled("POST_EVENT"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_EVENT")) {

                module.postEvent(key, value);
            }
            else {
                Logger.logDebug("postEvent ss ignored by " + module.getModuleName());
            }
        }
    }

    public void postEvent(int eventId, String value) {

        if (!mCCStrategy.isFeatureEnabled("POST_EVENT"))
            return;
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_EVENT")) {

                module.postDyeingEvent(eventId, value);
            }
            else {
                Logger.logDebug("postEvent is ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * API - 上报步生命周期 */
    public void postStepEvent(String stepTypeId,
                              int stepSeqId, int successCode, int failedCode, String failedMsg,
                              String errorNickCode, boolean autoQuery, boolean setFailedTimestamp) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {

                module.postStepEvent(
                        stepTypeId, stepSeqId, successCode,
                        failedCode,  failedMsg,
                        errorNickCode, autoQuery, setFailedTimestamp);
            }
            else {
                Logger.logDebug("postStepEvent ignored by " + module.getModuleName());
            }
        }
    }

    public void detectInTimeout() {

        // A blocked module is skipped silently, unlike the logging variants.
        if (!mCCStrategy.isFeatureEnabled("DETECH_IN_TIMEOUT"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("DETECH_IN_TIMEOUT")) {

                module.detectInTimeout();
            }
        }
    }

    // 资源加载完成后可以调用此接口
    public void markLevelLoadCompleted() {

        if(!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED"))
            return;
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED")) {

                module.markLevelLoadCompleted();
            }
            else {
                Logger.logError("markLevelLoadCompleted ignored by " + module.getModuleName());
            }
        }
    }

    public void addCustomParamsInGame(Map<String, String> params) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {

                // The Map form reaches addCustomParamsInGame; the String overload below reaches
                // addCustomParamsInGameJson.
                module.addCustomParamsInGame(params);
            }
            else {
                Logger.logError("addCustomParamsInGame ignored by " + module.getModuleName());
            }
        }
    }
    public void addCustomParamsInGame(String params) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {

                module.addCustomParamsInGameJson(params);
            }
            else {
                Logger.logError("addCustomParamsInGame ignored by " + module.getModuleName());
            }
        }
    }

    public void addCustomParamsInStepEvent(String eventName,
                                           Map<String, String> params) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {

                module.addCustomParamsInStepEvent(eventName, params);
            }
            else {
                Logger.logError("addCustomParamsInStepEvent ignored by " +
                        module.getModuleName());
            }
        }
    }
    public void addCustomParamsInStepEvent(String eventName,
                                           String params) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {

                // The String form reaches the module's Json variant, while the Map form above
                // reaches the plain one.
                module.addCustomParamsInStepEventJson(eventName, params);
            }
            else {
                Logger.logError("addCustomParamsInStepEvent ignored by " +
                        module.getModuleName());
            }
        }
    }

    public  void postCoordinates(
            float posX, float posY, float posZ, float rotX, float rotY, float rotZ) {

        if (!mCCStrategy.isFeatureEnabled("POST_TRACK_STATE"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_TRACK_STATE")) {

                module.postCoordinates(posX, posY, posZ, rotX, rotY, rotZ);
            }
            else {
                Logger.logDebug("postCoordinates ignored by " + module.getModuleName());
            }
        }
    }

    public int checkDCLSByQcc(
            String socbrand, String socModel, String gpuInfo) {
        // Only the first module whose strategy allows the key answers and later modules are never
        // asked; -1 means the agent gate is off, the list is empty or no module allowed it.
        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC"))
            return -1;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC")) {

                return module.checkDCLSByQcc(socbrand, socModel, gpuInfo);
            }
            else {
                Logger.logDebug("checkDCLSByQcc ignored by " + module.getModuleName());
            }
        }

        return -1;
    }
    public int checkDCLSByString(
            String socbrand, String socModel, String memoryInfo, String gpuInfo) {

        // Same first-allowed-module rule as checkDCLSByQcc, under its own key.
        if (!mCCStrategy.isFeatureEnabled("FEATURE_CHECK_DECLS_BY_STRING"))
            return -1;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("FEATURE_CHECK_DECLS_BY_STRING")) {

                return module.checkDCLSByString(
                        socbrand, socModel,memoryInfo, gpuInfo);
            }
            else {
                Logger.logDebug("checkDCLSByString ignored by " + module.getModuleName());
            }
        }

        return -1;
    }

    public int checkDCLSByQccSync(
            String socbrand, String socModel, String gpuInfo) {

        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC"))
            return -1;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC")) {

                // The sync variant forwards to the module's checkDCLSByQccFallback.
                return module.checkDCLSByQccFallback(socbrand, socModel, gpuInfo);
            }
            else {
                Logger.logDebug("checkDCLSByQccSync ignored by " + module.getModuleName());
            }
        }

        return -1;
    }

    public void postNetLatency(int deltaTimeTwhMS) {
        if (!mCCStrategy.isFeatureEnabled("POST_NETWORK_LATENCY"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_NETWORK_LATENCY")) {

                module.postNetLatency(deltaTimeTwhMS);
            }
            else {
                Logger.logDebug("postNetLatency ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * A module whose strategy blocks the key is skipped silently; allowed modules get the value
     * unchanged through setDeviceClass.
     */
    public void setDefinedDeviceClass(int dDefDCLS) {

        if (!mCCStrategy.isFeatureEnabled("DEF_DCLS"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("DEF_DCLS")) {

                module.setDeviceClass(dDefDCLS);
            }
        }
    }

    // 帧率刷新
    public void setTargetFramerate(int targetFramerate) {
        // No cc gate at either level; every module gets the target frame rate.
        for (BaseApmModule module : mSDKKitList) {

                module.setTargetFramerate(targetFramerate);
        }
    }
    /********************ext tag*************************/
    public void beginExtTag(String tag) {

        // Both tag pairs share one key each, so switching EXT_TAG_FUNC or TAG_FUNC off drops the
        // begin and end halves together; the ext pair passes the tag at both ends, the plain pair
        // only at the start.
        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC"))
            return;
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {

                module.beginExtTag(tag);
            }
            else {
                Logger.logDebug("beginExtTag ignored by " + module.getModuleName());
            }
        }
    }

    public void endExtTag(String tag) {

        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC"))
            return;
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {

                module.endExtTag(tag);
            }
            else {
                Logger.logDebug("endExtTag ignored by " + module.getModuleName());
            }
        }
    }

    public void beginTag(String tag) {

        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("TAG_FUNC")) {

                module.beginTag(tag);
            } else {
                Logger.logDebug("beginTag ignored by " + module.getModuleName());
            }
        }
    }
    public void endTag() {

        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC"))
            return;
        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("TAG_FUNC")) {

                module.endTag( );
            }
            else {
                Logger.logDebug("endTag ignored by " + module.getModuleName());
            }
        }
    }

    public void setVersionIden(String extData) {
        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {

                // The value is forwarded as the module's version name.
                module.setVersionName(extData);
            }
        }
    }

    public void linkStepEventSession(String newSessionName) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
            return;

        for (BaseApmModule module : mSDKKitList) {

            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {

                // Shares POST_STEP_EVENT with postStepEvent and the step-event parameter calls, so
                // one switch controls all of them.
                module.linkStepEventSession(newSessionName);
            }
            else {
                Logger.logDebug("linkStepEventSession ignored by " + module.getModuleName());
            }
        }
    }

    public void enableApmStepEvent() {

        // No cc gate; every module is told to enable step events.
        for (BaseApmModule module : mSDKKitList) {

            module.enableStepEvents();
        }
    }

    public void initStepEventContext(){};
    public void releaseStepEventContext(){};

    /********************获取*************************/
    public String getErrorMsg(int errorCode) {

        // The first module that knows the code answers. With an empty list, before init or with
        // both components disabled, the fallback text is used.
        for (BaseApmModule module : mSDKKitList) {
            String message = module.getErrorMessage(errorCode);
            // A message starting with unknown counts as not recognized, so the next module is
            // asked.
            if (!message.startsWith("unknown")) {
                return message;
            }
        }

        // Example: if no module recognizes 42, the fallback text ends with 42.
        return "unknow error: " + errorCode;
    }

    // 外部引擎
    public void setEngineMetaInfo(int engineType,
                                            String engineVersion,
                                            int nativeVersionCode,
                                            String grapicsApiVersion,
                                            String gpuVersion,
                                            String gpuVendor,
                                            int graphicMultiThread,
                                            int openGLESVersion,
                                            int supportRenderTargetCount,
                                            int gpuMemory) {

        // Values other than 0, 1 and 2 keep the default UnKnow, because the switch has no default
        // branch.
        EngineMetaInfoHandler.EngineType gameType = EngineMetaInfoHandler.EngineType.UnKnow;
        switch (engineType){
            case 0:
                gameType = EngineMetaInfoHandler.EngineType.UnKnow;
                break;
            case 1:
                gameType = EngineMetaInfoHandler.EngineType.Unity;
                break;
            case 2:
                gameType = EngineMetaInfoHandler.EngineType.Unreal;
                break;
        }

        // Arguments go out in a different order than they arrive, with gpuVendor before the API
        // version and gpuMemory before the thread flag, so reordering here changes which value
        // lands where.
        EngineMetaInfoHandler.getInstance().updateEngineInfo(gameType, engineVersion,
                nativeVersionCode, gpuVendor, grapicsApiVersion, gpuVersion,
                gpuMemory, graphicMultiThread, supportRenderTargetCount, openGLESVersion);

    }

    public int getDiskStorageAvailableSizeInKiB() {

        // -1 before initContext, -2 if reading the size throws, otherwise the shifted value.
        int diskKB = -1;

        if (mContext == null) {
            return diskKB;
        }
        try {

            AppConfig appConfigHelper = AppConfig.getInstance(mContext);
            // The long is cut to int and then shifted left by 10, a multiply by 1024 in int
            // arithmetic, e.g. 5 becomes 5120; values of 2^21 or more wrap.
            diskKB = ((Long)appConfigHelper.getAvailableDiskSize()).intValue() << 10;

            Logger.logDebug("FreeDisk size: " +  diskKB);
        } catch (Exception e) {
            Logger.logError("getDiskStorageAvailableSizeInKiB: " + e.getMessage());
            diskKB = -2;
        }

        return diskKB;
    }

    public int getApmInfo(int infoType, boolean realtime) {
        if (mContext == null) {
            return -1;
        }

        // Delegates to the battery monitor singleton with the stored context, passing infoType and
        // realtime as given.
        return BatteryMonitor.getInstance().getMetric(mContext, infoType, realtime);
    }

    public String getSDKDefinedDeviceID() {

        // mContext doubles as the initialized flag, so an empty string means initContext has not
        // succeeded yet.
        if (mContext == null)
            return "";
        return PortalChannel.getInstance().getDeviceId();
    }

    public void scanWifiInfo() {
        // Not gated; each module is asked to flush its resource monitor.
        for (BaseApmModule module : mSDKKitList) {
            module.flushResourceMonitor();
        }
    }
}
