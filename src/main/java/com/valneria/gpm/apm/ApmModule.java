/*
 * Runs the performance-monitoring module: init checks the cloud-control strategy, builds the
 * monitors, registers them as state listeners and starts native monitoring, then sets initialized
 * and releases the semaphore that the postStartUpTime worker waits on. The level, tag and event
 * calls first pass isFeatureAvailable, which needs a strategy, a finished init and the named
 * feature flag, before forwarding to GPMNativeHelper. Level tracking is a small state machine over
 * sceneName, levelLoaded and levelFinished: markLevelLoad opens a level with a fresh id,
 * markLevelLoadCompleted records its load time and markLevelFin closes it. Tags nest in tagStack
 * inside the open level, and the user name and version marker persist in the apm_cfg preferences.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.config.QccHandler;
import com.valneria.gpm.battery.BatteryStatusReceiver;
import com.valneria.gpm.event.EventRecorder;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.matrix.backtrace.Backtrace;
import com.valneria.gpm.portal.PortalChannel;
import com.valneria.gpm.reporter.ReportSink;
import com.valneria.gpm.reporter.RequestImp;
import com.valneria.gpm.service.ServiceStarter;
import com.valneria.gpm.template.BaseApmModule;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.util.ActivityHelper;
import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.AssetCopier;
import com.valneria.gpm.util.LevelEventHelper;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.h.WifiInterferenceMonitor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class ApmModule extends BaseApmModule {

    /**
     * Last open id given to setOpenId; while it is null, restoreUserName replays the stored name
     * to native code instead of saving one.
     */
    private String userName = null;

    private APMCCStrategy ccStrategy = null;

    /**
     * Level ids start at 30000: markLevelLoad copies nextLevelId into currentLevelId and then
     * bumps nextLevelId, so the first level gets 30000 and the second 30001, and every later
     * levelControl call for that level reuses currentLevelId.
     */
    private int nextLevelId = 30000;
    private int currentLevelId = 30000;
    private String sceneName = null;
    /**
     * True between markLevelLoadCompleted and the next markLevelLoad or markLevelFin; it blocks a
     * second completion for the same level.
     */
    private boolean levelLoaded = false;
    private boolean levelFinished = false;
    /**
     * Last value from setQuality; it is sent with the load action of each markLevelLoad.
     */
    private int quality = 0;
    /**
     * Created in init; the two QCC-based checks return -1 while it is still null.
     */
    private QccHandler dclsChecker = null;

    /**
     * GPU info is re-read and the Qualcomm flag reset only once, on the first markLevelLoad after
     * init.
     */
    private boolean gfxInitialized = false;

    /**
     * Names of open tags, at most 8 deep; markLevelLoad clears it, markLevelFin does not.
     */
    private Stack<String> tagStack = new Stack<String>();

    private ApmRoutine gfxMonitor = null;
    private BatteryStatusReceiver sceneTracker = null;
    private LowMemoryMonitor deviceMonitor = null;
    private EventRecorder stepEventReporter = null;

    /**
     * Set only at the very end of a successful init, so isFeatureAvailable refuses every gated
     * call until then.
     */
    private boolean initialized = false;

    /**
     * Static so it can be set before any instance exists; zero means not yet recorded and makes
     * postStartUpTime a one-shot call.
     */
    private static long appStartElapsed = 0;

    /**
     * Starts with zero permits, so the startup-time worker blocks in acquire until a successful
     * init releases one.
     */
    private static Semaphore startUpSemaphore = new Semaphore(0);

    /**
     * Written in init before the semaphore release, so the worker reads the settled value after
     * its acquire.
     */
    private static boolean versionChanged = false;

    /**
     * Once set, every later init returns -1, including after an init that returned 10003.
     */
    private boolean initStarted = false;

    /**
     * Set only after a write, so a later call skips the preferences lookup.
     */
    private boolean buglyVersionSaved = false;


    /**
     * Server time and the local epoch seconds taken at the same moment are kept together as one
     * pair.
     */
    private long serverTime = 0;
    private long localTimeSec = 0;
    private ServiceStarter serviceStarter = new ServiceStarter();

    public ApmModule(String appId, String appKey, CCStrategyTemplate strategy, ReportSink requestChannel, PortalChannel portalChannel, AppConfig appConfig) {
        super(appId, appKey, strategy, requestChannel, portalChannel, appConfig);
    }

    /**
     * Opening and closing the private file is enough to create an empty marker; nothing is
     * written, and errors are only printed.
     */
    private void createInitMarker() {
        // create file to indicate the state
        try {
            FileOutputStream out = context.openFileOutput("tri_init", Context.MODE_PRIVATE);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Checks run in order strategy, init, feature flag, and the first failure logs and returns
     * false; funcName is used only in the log text.
     */
    private boolean isFeatureAvailable(String funcName, String instruction) {
        if (ccStrategy == null) {
            Logger.error("funcname: " + funcName + " cc is null");
            return false;
        }

        if (!initialized) {
            Logger.error("APM module inited failed");
            return false;
        }

        if (!ccStrategy.isFeatureEnabled(instruction)) {
            Logger.warn("funcname: " + funcName + " disabled by qcc");
            return false;
        }
        return true;
    }

    /**
     * Gated only by init and the strategy, not by a feature flag.
     */
    @Override
    public void enableStepEvents() {
        if (!initialized) {
            Logger.error("APM module inited failed");
            return;
        }

        if (ccStrategy == null)
            return;

        ccStrategy.enableApmStepEvent();
    }

    @Override
    public void postDyeingEvent(int stepType, String extra) {

        if (!isFeatureAvailable("postDyeingEvent", "POST_EVENT")) {
            return;
        }

        // Blank or whitespace-only text and the exact string "NA" become null before posting; for
        // example "  " and "NA" turn to null, while "na" is passed on unchanged.
        if (extra != null && (extra.trim().length() == 0 || "NA".equals(extra))) {
            extra = null;
        }
        GPMNativeHelper.postEvent(stepType, extra);

    }

    @Override
    public void onStringEvent(String key, String value) {

    }

    @Override
    public void onMapEvent(String key, Map<String, String> params) {

    }

    /**
     * Writes the literal marker string under a fixed key in its own preference file whenever the
     * stored value differs from it.
     */
    private void saveBuglyVersion() {
        if (context == null) {
            return;
        }
        if (buglyVersionSaved)
            return;
        SharedPreferences sp = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        if (sp != null) {
            String rst = sp.getString("b563002ef4", "N/A");
            String curversion = "8.0.22.2.2.15.5";
            // For a non-null stored value this reduces to a mismatch with curversion, since "N/A"
            // never equals it.
            if (rst == null || rst.equals("N/A") || !rst.equals(curversion)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("b563002ef4", curversion);
                editor.commit();
                buglyVersionSaved = true;
            }
        }
    }

    /**
     * With a known name, persists it; without one, reads the stored name, falling back to
     * "APM_HN", and hands it to native code.
     */
    private void restoreUserName() {
        if (userName != null) {
            SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", userName);
                    editor.commit();
                }
            }
        }
        if (userName == null) {
            SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sp != null) {
                String tmpName = sp.getString("apm_user_name", "APM_HN");
                Logger.debug("retrive last login name : " + tmpName);
                if (tmpName != null) {
                    GPMNativeHelper.setOpenId(tmpName);
                }
            }
        }
    }

    @Override
    public void syncServerTime(long serverTime) {
        // The local clock is read at the call, truncated to seconds; a call at 1,700,000,000,500
        // ms stores 1,700,000,000.
        this.serverTime = serverTime;
        this.localTimeSec = System.currentTimeMillis() / 1000;
        GPMNativeHelper.syncServerTime(this.serverTime, this.localTimeSec);
    }

    /**
     * Returns -1 for a repeated call, 10003 when the strategy blocks the module, and 0 once
     * monitoring is running.
     */
    @Override
    public int init(String appId, String appKey, boolean debugMode) {
        // 停止重复初始化
        // Stop repeat init
        if (initStarted){
            return -1;
        }

        saveBuglyVersion();

        initStarted = true;
        
        // Built before any strategy check, so the DCLS calls, which need only the strategy and
        // DEF_DCLS, still work after an init that returned 10003 past the strategy assignment.
        if (dclsChecker == null) {
            dclsChecker = new QccHandler(context, appId, appConfig);
        }

        if (debugMode) {
            enableDebugMode();
        }

        createInitMarker();
        // 设置渲染相关信息
        // Set gfx info
        EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(context, true);
        try {
            GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
        } catch (Exception e) {
            Logger.error("NativeSetGfxInfo Error");
        }

        // The strategy is taken only when it is an APMCCStrategy; the following checks read
        // ccStrategy directly.
        if (strategy instanceof APMCCStrategy) {
            ccStrategy = (APMCCStrategy) strategy;
        }

        // On x86 devices collection also needs the X86_OPEN_COLLECT flag.
        if ((AppConfig.isX86Device())) {
            if (!ccStrategy.isFeatureEnabled("X86_OPEN_COLLECT")) {
                Logger.error("x86 collection disabled by cc");
                return 10003;
            }
        }

        // 启动发送初始消息
        // Start send initial message
        if (ccStrategy.isFeatureEnabled("LAUNCH_MSG")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        Random random = new Random();
                        GPMNativeHelper.packetAndSendByTDM("apm_startup", 0, 0, 0, "NA", NetworkTypeHelper.getNetworkState(context).getFirst(), System.currentTimeMillis(), 0, random.nextInt(), gameInfo.getAppId(), gameInfo.getAppVersion(), gameInfo.getAppVersion(), "NA");
                    } catch (Exception e) {
                        Logger.error("SendbootMsg error: " + e.getMessage());
                    }
                }
            };
            Thread t = new Thread(r);
            t.setName("APM-startupThread");
            t.start();
        }
        // A disabled module or a disabled INIT flag returns before any monitor is built or
        // registered.
        if (ccStrategy.checkModuleEnabled() == false) {
            Logger.error("disabled by CC Strategy, init failed");
            return 10003;
        }

        if (!ccStrategy.isFeatureEnabled("INIT")) {
            Logger.error("init disabled by CC strategy, init failed");
            return 10003;
        }
        Logger.warn("APM SDK VERSION: 822");
        AssetCopier.copyAssets(context);
        restoreUserName();

        // 启动上报遍历线程
        // Start upload thread
        RequestImp.getInstance(context);
        // Each monitor is built only when its field is null.
        if (sceneTracker == null) {
            sceneTracker = new BatteryStatusReceiver();
            sceneTracker.register(context);
        }
        if (gfxMonitor == null) {
            gfxMonitor = new ApmRoutine(context, ccStrategy, appConfig.strategyVersion);
        }

        if (deviceMonitor == null) {
            deviceMonitor = new LowMemoryMonitor(context, ccStrategy);
        }

        if (resourceMonitor == null) {
            resourceMonitor = new WifiInterferenceMonitor(context, ccStrategy);
        }
        GPMNativeHelper.setGameActivity(ActivityHelper.getMainActivityName());

        // All four monitors are registered together as state listeners before the routine and
        // native monitoring start.
        List<StateListener> listenerList = new ArrayList<StateListener>();
        listenerList.add(gfxMonitor);
        listenerList.add(sceneTracker);
        listenerList.add(deviceMonitor);
        listenerList.add(resourceMonitor);
        ModuleManager.registerListeners(context, listenerList);
        gfxMonitor.startRoutine();
        GPMNativeHelper.startNativeMonitoring();
        // Backtrace is optional: catching Throwable turns a missing native library, an
        // UnsatisfiedLinkError, into a log line instead of a failed init.
        if (ccStrategy.isFeatureEnabled("TRACE_THREAD")) {
            try {
                Logger.info("init with backtrace");
                System.loadLibrary("ApmBacktrace");
                Backtrace.c().b(context.getApplicationContext()).a();
            } catch (Throwable e) {
                Logger.info("failed to find backtrace lib");
            }
        }
        Logger.info("ValneRia INIT SUCCESSED");
        // Order matters: initialized and versionChanged are set before the release, so the waiting
        // startup worker sees both once its acquire returns.
        initialized = true;
        versionChanged = checkVersionChanged();
        startUpSemaphore.release();
        
        serviceStarter.start(context, ccStrategy);

        return 0;
    }


    /**
     * Compares "name#number" with the stored value and then always overwrites it; a first run
     * reads "N/A" and returns true, and a stored "1.2#5" against a current "1.2#6" also returns
     * true, while a null context returns false.
     */
    private boolean checkVersionChanged() {
        boolean ret = false;
        String currentVersion = appConfig.gameVersionName + "#" + appConfig.gameVersionNo;
        String lastVersion = "";
        if (this.context != null) {

            SharedPreferences sp = this.context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sp != null) {
                lastVersion = sp.getString("apm_version_check", "N/A");
                if (!lastVersion.equals(currentVersion)) {
                    ret = true;
                } else {
                    ret = false;
                }

                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putString("apm_version_check", currentVersion);
                    editor.commit();
                }
            }
        }
        Logger.debug("currentVersion :" + currentVersion + " " + lastVersion + " " + ret);
        return ret;
    }

    @Override
    public void enableDebugMode() {
        Logger.enableDebug();
        GPMNativeHelper.enableDebugMode();
    }

    /**
     * Rejects a null name, clears tags, drops a repeat of the open scene, closes any other open
     * scene, then sends the load action with the next level id and resets the load timer.
     */
    @Override
    public void markLevelLoad(String sceneName) {

        if (!isFeatureAvailable("markLevelLoad", "MARK_LEVEL_LOAD")) {
            return;
        }

        if (sceneName == null) {
            Logger.error("MarkLevelLoad: scene name is null");
            Logger.logResult(-1, "markLevelLoad: scene name is null");
            return;
        }

        // One UUID ties the recorded level to the native load action sent below.
        UUID uuid = UUID.randomUUID();
        LevelEventHelper.recordLevel(gameInfo.getAppVersion(), gameInfo.getAppId(), uuid.toString());

        if (tagStack != null) {
            tagStack.clear();
        }

        if (!gfxInitialized) {
            //初始化渲染信息
            EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(context, false);
            GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
            Logger.debug(gpuInfo.getVendor() + " " + gpuInfo.getRender() + "  " + gpuInfo.getVersion());
            // android10及以上才采集qualcomm，其余不采集
            ccStrategy.resetEnabledQualcommGfx(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ("qualcomm".equalsIgnoreCase(gpuInfo.getVendor())));
            gfxMonitor.setQualcommGfx(ccStrategy.isFeatureEnabled("QUALCOMM_GFX"));
            gfxInitialized = true;
        }

        // A repeat of the open scene is rejected rather than restarting its level.
        if (this.sceneName != null && sceneName.equals(this.sceneName) && !levelFinished) {
            Logger.error("MarkLevelLoad: scene name is the same, sceneName : " + this.sceneName);
            Logger.logResult(-1, "markLevelLoad repeated: " + sceneName + ", filtered");
            return;
        }

        // A different scene while one is open first finishes the old one, so the old id gets its
        // finish action before the new id is taken.
        if (this.sceneName != null) {
            markLevelFin();
            Logger.logResult(0, "markLevelLoad without markLevelFin: " + sceneName + " , auto markLevelFin");
        }

        levelFinished = false;
        levelLoaded = false;
        // 空场景名被定义为无用场景， 以 A_DEF_NULL_ 为开头
        if (sceneName.length() == 0) {
            sceneName = "A_DEF_NULL_";
        }

        this.sceneName = sceneName;
        this.sceneTracker.setScene(sceneName);


        currentLevelId = nextLevelId;
        nextLevelId = nextLevelId + 1;
        // 设置游戏主Activity
        // Set game main activity
        String mainA = ActivityHelper.getMainActivityName();
        Logger.debug(" main activity :" + mainA);
        GPMNativeHelper.setGameActivity(mainA);
        GPMNativeHelper.levelControl(currentLevelId, 1, quality, sceneName, uuid.toString());
        if (ccStrategy != null && ccStrategy.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            GPMNativeHelper.readLowMemInfoMmap();
        }
        Logger.info("MarkLevelLoad, Level : " + sceneName);

        if (gfxMonitor != null) {
            gfxMonitor.markLevelReached();
        }
        // The load timer starts after the native calls; markLevelLoadCompleted measures from here.
        levelStartMillis = System.currentTimeMillis();
        Logger.logResult(0, "markLevelLoad: " + sceneName);

    }

    private long levelStartMillis = 0;

    /**
     * Only the first completion per open level counts; it sends action 2 and stores the elapsed
     * time.
     */
    @Override
    public void markLevelLoadCompleted() {
        if (!isFeatureAvailable("markLevelLoadCompleted", "MARK_LEVEL_LOAD_COMPLETED")) {
            return;
        }

        if (sceneName == null) {
            Logger.error("MarkLevelloadCompleted:  no current scene marked");
            if (Logger.isDebugEnabled()) {
                Logger.logResult(-1, "MarkLevelloadCompleted:  no current scene marked");
            }
            return;
        }
        if (levelLoaded) {
            Logger.error("MarkLevelloadCompleted:  the current level is loaded, " + sceneName);
            if (Logger.isDebugEnabled()) {
                Logger.logResult(-1, "MarkLevelloadCompleted:  the current level is loaded, " + sceneName);
            }
            return;
        }

        levelLoaded = true;

        String sSceneName = sceneName;
        GPMNativeHelper.levelControl(currentLevelId, 2, 0, sSceneName, "");
        long endLevelLoadMillis = System.currentTimeMillis();
        // Elapsed wall-clock milliseconds cut to int; a start at 1000 and an end at 3500 give
        // 2500.
        int costTime = (int) (endLevelLoadMillis - levelStartMillis);
        sceneLoadTimeMs = costTime;


        Logger.info("scene loaded time: " + sceneName + " " + sceneLoadTimeMs);

        if (Logger.isDebugEnabled()) {
            Logger.logResult(0, "MarkLevelloadCompleted:  " + sceneName);
        }

    }

    private int sceneLoadTimeMs = 0;

    /**
     * Sends the finish action for the current id, clears the scene and the level in the monitor,
     * and leaves levelFinished true until the next load.
     */
    @Override
    public void markLevelFin() {
        if (!isFeatureAvailable("markLevelFin", "MARK_LEVEL_FIN")) {
            return;
        }

        if (sceneName == null) {
            Logger.error("markLevelFin, no scene marked");
            Logger.logResult(-1, "markLevelFin, no scene marked");
            return;
        }
        levelFinished = true;
        levelLoaded = false;
        GPMNativeHelper.levelControl(currentLevelId, 3, 0, sceneName, "");
        Logger.info("markLevelFin, Level : " + sceneName);
        String finishedScene = sceneName;
        // Cleared before the tracker call, so the tracker receives null; later tag calls then fail
        // until another markLevelLoad.
        sceneName = null;
        sceneTracker.setScene(sceneName);
        if (gfxMonitor != null) {
            gfxMonitor.clearLevel();
        }
        Logger.logResult(0, "markLevelFin, sceneName: " + finishedScene);
    }

    /**
     * A null id is ignored; the id is persisted so restoreUserName can replay it at the next init.
     */
    @Override
    public void setOpenId(String openId) {

        if (openId == null) {
            return;
        }
        userName = openId;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", userName);
                    editor.commit();
                }
            }
        }

        GPMNativeHelper.setOpenId(openId);
        if (Logger.isDebugEnabled()) {
            Logger.logResult(0, "setOpenId: " + openId);
        }
    }

    @Override
    public void setQuality(int quality, int fps) {
        this.quality = quality;
        GPMNativeHelper.setQuality(quality, fps);
    }

    /**
     * The step-event recorder is built on first use and shared with linkStepEventSession.
     */
    @Override
    public void postStepEvent(String stepEvent, int eventType, int stepType, int ret, String detail1, String detail2, boolean isTiming, boolean isForcelyUpLoad) {
        if (!isFeatureAvailable("postStepEvent", "POST_STEP_EVENT")) {
            return;
        }

        // 如果之前没有创建step事件监听器，在这里开启
        if (stepEventReporter == null) {
            stepEventReporter = new EventRecorder(context, gameInfo);
        }
        stepEventReporter.recordEvent(stepEvent, eventType, stepType, ret, detail1, detail2);
    }

    @Override
    public void linkStepEventSession(String sessionId) {
        // Gated by the same POST_STEP_EVENT flag as postStepEvent.
        if (!isFeatureAvailable("linkStepEventSession", "POST_STEP_EVENT")) {
            return;
        }

        // 如果之前没有创建step事件监听器，在这里开启
        if (stepEventReporter == null) {
            stepEventReporter = new EventRecorder(context, gameInfo);
        }

        if (stepEventReporter != null) {
            stepEventReporter.recordMarker(sessionId);
        } else {
            Logger.error("linkStepEventSession error, portal is null");
        }
    }

    @Override
    public void postCoordinates(float x, float y, float z, float w, float h, float l) {
        if (!isFeatureAvailable("postCoordinates", "POST_TRACK_STATE")) {
            return;
        }

        GPMNativeHelper.postCoordinates(x, y, z, w, h, l);
    }

    /**
     * The DCLS checks need the strategy and the DEF_DCLS flag but not a finished init; any refusal
     * returns -1.
     */
    @Override
    public int checkDCLSByString(String wifiname, String wifiid, String cellid, String area) {
        if (ccStrategy == null) {
            Logger.error("checkDCLSByString: cc is null");
            return -1;
        }
        if (!ccStrategy.isFeatureEnabled("DEF_DCLS")) {
            Logger.error("checkDCLSByString: disabled by qcc");
            return -1;

        }
        return dclsChecker.evaluate(wifiname, wifiid, cellid, area);
    }

    @Override
    public int checkDCLSByQcc(String network, String level, String dclsConfig) {
        if (ccStrategy == null) {
            Logger.error("checkDCLSByQcc: cc is null");
            return -1;
        }

        if (!ccStrategy.isFeatureEnabled("DEF_DCLS")) {
            Logger.error("checkDCLSByQcc: disabled by qcc");
            return -1;

        }

        if (dclsChecker == null) {
            return -1;
        }
        return dclsChecker.classifyDevice(network, level, dclsConfig);
    }

    @Override
    public int checkDCLSByQccFallback(String wifiname, String wifiid, String cellid) {
        if (ccStrategy == null) {
            Logger.error("checkDCLSByQcc: cc is null");
            return -1;
        }

        if (!ccStrategy.isFeatureEnabled("DEF_DCLS")) {
            Logger.error("checkDCLSByQcc: disabled by qcc");
            return -1;

        }

        if (dclsChecker == null) {
            return -1;
        }
        return dclsChecker.syncConfig(wifiname, wifiid, cellid);
    }

    /**
     * 设置希望的FRAME_RATE
     */

    @Override
    public void setTargetFramerate(int fps) {
        // Passed straight to native code with no init or feature check.
        GPMNativeHelper.setTargetFramerate(fps);
    }

    @Override
    public void setDeviceClass(int deviceLevel) {
        GPMNativeHelper.setDeviceClass(deviceLevel);
    }

    /**
     * Extended tags are not kept in tagStack, so they have no depth limit or duplicate check;
     * begin sends action 15 and end sends 16 with the tag as name.
     */
    @Override
    public void beginExtTag(String extTag) {

        if (!isFeatureAvailable("beginExtTag", "EXT_TAG_FUNC")) {
            return;
        }

        if (sceneName == null) {
            Logger.error("beginExtTag error, there's no scene been marked");
            return;
        }
        if (extTag == null) {
            Logger.error("AddTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(currentLevelId, 15, 0, extTag, "");
        Logger.info("beginExtTag: " + extTag + " in Level " + sceneName);
    }

    @Override
    public void endExtTag(String extTag) {

        if (!isFeatureAvailable("endExtTag", "EXT_TAG_FUNC")) {
            return;
        }

        if (sceneName == null) {
            Logger.error("endExtTag error, there's no scene been marked");
            return;
        }
        if (extTag == null) {
            Logger.error("endExtTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(currentLevelId, 16, 0, extTag, "");

        if (Logger.isDebugEnabled()) {
            Logger.logResult(0, "endTag");
        }
    }

    /**
     * After the scene and null checks, refuses a ninth tag or a tag equal to the top of the stack;
     * A then B then A is allowed, A then A is not.
     */
    @Override
    public void beginTag(String tagName) {

        if (!isFeatureAvailable("beginTag", "TAG_FUNC")) {
            return;
        }

        if (sceneName == null) {
            Logger.error("AddTag ERROR, no current scene marked");
            if (Logger.isDebugEnabled()) {
                Logger.logResult(-1, "beginTagError, no scene marked");
            }
            return;
        }

        if (tagName == null) {
            Logger.error("AddTag ERROR, TagName is null");
            return;
        }
        if (tagStack.size() >= 8) {
            // apm里只支持8个tag
            // apm support 8 tag
            Logger.error("AddTag ERROR, reaches max limit 8, return");
            if (Logger.isDebugEnabled()) {
                Logger.logResult(-1, "AddTag ERROR, reaches max limit 8");
            }
            return;
        }
        if (tagStack.size() != 0 && tagStack.peek().equals(tagName)) {
            Logger.error("AddTag ERROR, equals the last TagName : " + tagName);
            if (Logger.isDebugEnabled()) {
                Logger.logResult(-1, "AddTag ERROR, equals the last TagName : " + tagName);
            }
            return;
        }

        tagStack.push(tagName);
        GPMNativeHelper.levelControl(currentLevelId, 11, 0, tagName, "");
        Logger.info("BeginTag: " + tagName + " in Level " + sceneName);
        if (Logger.isDebugEnabled()) {
            Logger.logResult(0, "BeginTag: " + tagName);
        }
    }

    /**
     * Closes the most recent tag with action 13; it needs no open scene, only a non-empty stack.
     */
    @Override
    public void endTag() {

        if (!isFeatureAvailable("endTag", "TAG_FUNC")) {
            return;
        }

        if (tagStack.size() == 0) {
            Logger.error("EndTag ERROR, there's no tag marked");
            if (Logger.isDebugEnabled()) {
                Logger.logResult(-1, "EndTag ERROR, there's no tag marked");
            }
            return;
        }
        String tagName = tagStack.pop();
        GPMNativeHelper.levelControl(currentLevelId, 13, 0, tagName, "");


        if (Logger.isDebugEnabled()) {
            Logger.logResult(0, "endTag");
        }
    }

    @Override
    public void setVersionName(String versionName) {
        // An empty or null name is only logged; it is still forwarded.
        if (versionName == null || versionName.isEmpty()) {
            Logger.error("VersionName is NULL or is empty");
        }
        GPMNativeHelper.setRevisedVersion(versionName);
    }

    /**
     * May run before init: it records elapsed time once, and a worker reads the process start time
     * (API 25 and up, else 0), waits for init's release, then posts both with versionChanged.
     */
    public static void postStartUpTime() {
        
        if (appStartElapsed != 0)
            return;
        
        appStartElapsed = SystemClock.elapsedRealtime();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    long forkElapsed = 0;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        forkElapsed = android.os.Process.getStartElapsedRealtime();
                    }

                    startUpSemaphore.acquire();
                    GPMNativeHelper.postStartUpTime(appStartElapsed, forkElapsed, versionChanged);

                } catch (Exception e) {
                    Logger.error("post startUpTime error: " + e.getMessage());
                }
            }
        };
        Thread t = new Thread(r);
        t.setName("APM-startUpFinishThread");
        t.start();

    }
    
    /**
     * Created in init; before that, flushResourceMonitor does nothing.
     */
    private WifiInterferenceMonitor resourceMonitor = null;
    @Override
    public void flushResourceMonitor() {
        if (resourceMonitor != null){
            resourceMonitor.scan();
        }
    }
    
    /**
     * Maps fixed codes to text; 0 gives "", and any other code such as 999 gives "unknown error:
     * 999", which is also what init's own -1 and 10003 map to.
     */
    @Override
    public String getErrorMessage(int code) {
        switch (code) {
            case 100:
                return "MarkLevelLoad, AppId is null";
            case 101:
                return "MarkLevelLoad, context is null";
            case 102:
                return "MarkLevelLoad, SceneName is null";
            case 103:
                return "MarkLevelLoad, CC disabled";
            case 104:
                return "MarkLevelLoad, Same scene name";
            case 110:
                return "MarkLevelLoadCompleted, AppId is null";
            case 111:
                return "MarkLevelLoadCompleted, apm disabled";
            case 112:
                return "MarkLevelloadCompleted, no scene set";
            case 113:
                return "MarkLevelloadCompleted, current level is loaded";
            case 120:
                return "MarkLevelFin, appid is null";
            case 121:
                return "MarkLevelFin, apm disabled";
            case 122:
                return "MarkLevelFin, no scene set";
            case 123:
                return "MarkLevelFin, context is null";
            case 130:
                return "InitContext, init more than once";
            case 131:
                return "InitContext, context is null";
            case 132:
                return "InitContext, CC disabled";
            case 133:
                return "InitContext, exception occurred";
            case 0:
                return "";
            default:
                return "unknown error: " + code;
        }
    }
}
