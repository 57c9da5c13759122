/*
 * GemModule sets up performance and event reporting once, then handles calls about levels, frame
 * rate, GPU data, login steps and custom events. It sends that work to a single worker
 * HandlerThread. init must run first, because it creates the worker handler that
 * postSafeInWorkHandler needs; tasks posted before that are dropped without a log. A level starts
 * with markLevelLoad, which finishes any current level and creates a GameCollector. markLevelFin
 * drains the buffered FPS samples, summarizes them through collectFpsSync and releases the
 * collector. Public methods check state on the caller's thread and do their work on the worker
 * thread, so the collector field is shared across threads and is copied into a local before use.
 * The JSON-string variants turn a JSON object into a string map and pass it to the map-based
 * method.
 */
package com.valneria.gpm.gem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.valneria.gpm.gem.module.stat.PeriodicStatReporter;
import com.valneria.gpm.gem.module.connectivity.ConnectivityTester;
import com.valneria.gpm.collector.GameCollector;
import com.valneria.gpm.gem.module.control.GemControlConfig;
import com.valneria.gpm.apm.ApmRoutine;
import com.valneria.gpm.device.DeviceInfo;
import com.valneria.gpm.device.DeviceStatus;
import com.valneria.gpm.device.NetworkTypes;
import com.valneria.gpm.device.NetworkUtil;
import com.valneria.gpm.device.SystemInfo;
import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.lifecycle.ActivityCallback;
import com.valneria.gpm.lifecycle.ActivityCallbackHub;
import com.valneria.gpm.login.LoginEventRecorder;
import com.valneria.gpm.netdelay.NetDelayDetector;
import com.valneria.gpm.portal.PortalChannel;
import com.valneria.gpm.report.GemReportHelper;
import com.valneria.gpm.reporter.ReportSink;
import com.valneria.gpm.template.BaseApmModule;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.util.ChannelUtil;
import com.valneria.gpm.util.MapFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GemModule extends BaseApmModule
{
    /**
     * Set by the first init that gets past the context check and never cleared by the shown code.
     * resetState only resets the logger, so even a forceReset init returns 10001 after a
     * successful start.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Null until init creates the worker thread. Every posted task runs on that one thread in
     * posting order, which keeps level start, level finish and FPS saves from interleaving.
     */
    private Handler workHandler = null;
    private GemReportHelper reportHelper = null;
    private String openId = null;
    private String appId = null;
    private String appKey = null;
    /**
     * Read from the config key "login" in init4Biz. When it is false, step events and their custom
     * params are reported with code 0 and not recorded.
     */
    private boolean loginSwitch = true;
    private PeriodicStatReporter sampler = null;
    private AtomicBoolean timeOutDetecting = new AtomicBoolean(false);
    /**
     * Volatile because the worker thread replaces and clears it while caller threads read it for
     * their null checks.
     */
    private volatile GameCollector gameCollector = null;

    public GemModule(String appId, String appKey, CCStrategyTemplate template, ReportSink reporter, PortalChannel portal, AppConfig appConfig) {
        super(appId, appKey, template, reporter, portal, appConfig);
    }

    /**
     * Returns 0 on success, 10002 without a context, 10001 once already started and 10004 if any
     * step throws. The order matters: workHandler must exist before init4Biz, whose posts are
     * dropped while it is null, and the hub is initialized before a callback is added to it.
     */
    @Override
    public int init(String appId, String appKey, boolean forceReset)
    {
        try {
            if (null == this.context) {
                return 10002;
            }

            if (forceReset) {
                this.resetState();
            }

            if (this.started.get()) {
                return 10001;
            }

            // Marked started before any setup runs, so a later call returns 10001 even when this
            // call ends with 10004.
            this.started.set(true);
            setAppInfo(appId, appKey);
            this.reportHelper = new GemReportHelper(forceReset, this);
            // getCreateTime reads shared preferences through the context, which is known to be
            // non-null here.
            this.reportHelper.reportInit(getCreateTime(), forceReset);

            HandlerThread workThread = new HandlerThread("gem-work");
            workThread.start();
            this.workHandler = new Handler(workThread.getLooper());

            initCollectors();
            ActivityCallbackHub.init(this.context);
            init4Biz();
            ActivityCallbackHub.addCallback(new ActivityCallback() {
                @Override
                public void onActivity(Activity activity) {
                    super.onActivity(activity);
                    DeviceStatus.refresh();
                }
            });

            return 0;
        } catch (Exception e) {
            return 10004;
        }
    }

    @Override
    public void resetState() {
        // Only the logger is reset; started, workHandler and the collector keep their values.
        Logger.reset();
        Logger.setLevel(logLevel);
    }

    @Override
    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public void onResize(int width, int height) {
    }

    @Override
    public void markLevelLoad(final String levelName) {
        // When a collector exists, markLevelFin posts its finish task first, so on the single
        // worker thread the old collector is summarized and cleared before the new level's task
        // runs. The null check inside the task below covers a collector set by an earlier load
        // task that was still queued when this call checked.
        markLevelFin();

        if (null == this.context || null == reportHelper) {
            Logger.report(-1, "Start");
            Logger.warn("[GemModule] markLevelLoad: null == mContext || null == mGemReportHelper");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                if (null != gameCollector) {
                    collectFpsSync();
                    gameCollector.release();
                }
                gameCollector = new GameCollector(context, config, appConfig, reportHelper, levelName, appId, appKey);
                gameCollector.start(reporter);
            }
        });
    }

    /**
     * Runs on the worker thread and reduces every buffered FPS sample to one summary for
     * saveFpsInternal. Samples are drained before the config check, so they are discarded when the
     * collector has no control config. Any Throwable is swallowed.
     */
    private void collectFpsSync() {
        try {
            GameCollector gameCollector = this.gameCollector;
            if (null == gameCollector) {
                Logger.warn("[GemModule] collectFpsSync: null == mGameCollector");
                return;
            }

            GemControlConfig gemControlConfig = gameCollector.getControlConfig();
            List<Float> fpsList = ApmRoutine.drainFpsSamples();
            if (0 == fpsList.size() || null == gemControlConfig) {
                Logger.warn("frames buffer is zero");
                return;
            }

            float sumFps = 0;
            float maxFps = 0;
            // Starts far above any real frame rate so the first sample becomes the minimum, just
            // as maxFps starts at 0. lastFps starts at -1 so the first sample is never compared
            // with a previous one.
            float minFps = 10000000;
            float lastFps = -1;
            int dropFrameCount = 0;
            int bigDropFrameCount = 0;
            int freezeFrameCount = 0;
            int lFps1 = 0;
            int lFps2 = 0;
            int lFps3 = 0;

            StringBuilder fpsStringBuilder = new StringBuilder();

            // Example: samples 60, 48, 45, 45 give sum 198, average 49.5, max 60 and min 45. The
            // change 48 - 60 = -12 is one big drop, and the changes -3 and 0 count as no drop. The
            // string becomes "60.0,48.0,45.0,45.0," with a trailing comma.
            for (Float f : fpsList) {
                sumFps += f;
                if (minFps > f) {
                    minFps = f;
                }

                if (maxFps < f) {
                    maxFps = f;
                }

                // count samples below each of the configured low-FPS thresholds
                if (f < gemControlConfig.lfps1) {
                    lFps1++;
                } else if (f < gemControlConfig.lfps2) {
                    lFps2++;
                } else if (f < gemControlConfig.lfps3) {
                    lFps3++;
                }

                fpsStringBuilder.append(f + ",");
                // classify the change against the previous sample as a big drop, a drop or a freeze
                if (lastFps > 0) {
                    if (f - lastFps < -10) {
                        bigDropFrameCount++;
                    } else if (f - lastFps >= -10 && f - lastFps < -4) {
                        dropFrameCount++;
                    }

                    // The freeze count is independent of the drop checks: a change at most fcntx0
                    // counts. With fcntx0 = 0, the changes -12, -3 and 0 in the example above
                    // would all count.
                    if (f - lastFps <= gemControlConfig.fcntx0) {
                        freezeFrameCount++;
                    }
                }

                lastFps = f;
            }
            float averageFps = sumFps / fpsList.size();

            // The int casts truncate toward zero, so a maximum of 59.9 is passed as 59.
            saveFpsInternal(averageFps, (int)maxFps, (int)minFps, fpsList.size(), bigDropFrameCount, dropFrameCount, freezeFrameCount,
                    lFps1, lFps2, lFps3, fpsStringBuilder.toString());

        } catch (Throwable tr) {
        }
    }

    /**
     * Reads the volatile collector once into a local so a concurrent clear cannot null it between
     * the check and the call. Errors from the collector are swallowed.
     */
    private void saveFpsInternal(float fps, int maxFps, int minFps, int frameCount,
                                 int bigDropFrameCount, int dropFrameCount, int freezeFrameCount,
                                 int lFps1, int lFps2, int lFps3, String fpsJson) {
        try {
            GameCollector gameCollector = this.gameCollector;
            if (null != gameCollector) {
                gameCollector.saveFps(fps, maxFps, minFps, frameCount,
                        bigDropFrameCount, dropFrameCount, freezeFrameCount,
                        lFps1, lFps2, lFps3, fpsJson);
            }
        } catch (Throwable tr) {
        }
    }

    @Override
    public void markLevelFin() {
        // This check runs on the caller's thread. It is repeated inside the task because another
        // queued task may clear the collector before this one runs.
        if (null == gameCollector) {
            Logger.report(-1, "End");
            Logger.warn("[GemModule] markLevelFin: null == mGameCollector");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                if (null != gameCollector) {
                    collectFpsSync();

                    gameCollector.release();
                    // With the field cleared, later saveFps, saveGpuInfo and markLevelFin calls
                    // log and return until a new level is loaded.
                    gameCollector = null;
                }
            }
        });
    }

    @Override
    public void saveFps(final float fps, final int maxFps, final int minFps, final int frameCount, final int bigDropFrameCount,
                        final int dropFrameCount, final int freezeFrameCount, final int lFps1, final int lFps2, final int lFps3,
                        final String fpsJson) {
        // These values arrive already summarized and bypass collectFpsSync. If the collector is
        // cleared before the task runs, saveFpsInternal does nothing.
        if (null == gameCollector) {
            Logger.report(-1, "saveFps");
            Logger.warn("[GemModule] saveFps: null == mGameCollector");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                saveFpsInternal(fps, maxFps, minFps, frameCount, bigDropFrameCount, dropFrameCount, freezeFrameCount,
                        lFps1, lFps2, lFps3, fpsJson);
            }
        });
    }

    @Override
    public void saveGpuInfo(final String gpuJson) {
        // As in saveFps, the check is repeated on the worker thread because the collector may be
        // cleared in between.
        if (null == gameCollector) {
            Logger.report(-1, "saveGpuInfo");
            Logger.warn("[GemModule] saveGpuInfo: null == mGameCollector");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                if (null != gameCollector) {
                    gameCollector.saveGpuInfo(gpuJson);
                }
            }
        });
    }

    @Override
    public void setOpenId(String openId) {
        // The id is kept in memory even without a context. With a context it is also written
        // asynchronously through apply to the preferences that getOpenId reads.
        this.openId = openId;
        if (null == this.context) {
            Logger.warn("[GemModule] setOpenId: null == mContext");
            return;
        }
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("openid", openId).apply();
    }

    @Override
    public String getErrorMessage(int errorCode) {
        // Codes not listed here, such as 10004 from init, fall through to the generic text, for
        // example "unknown: 10004".
        switch (errorCode) {
            case 10001:
                return "duplicate init";
            case 10002:
                return "context is null";
            case 10003:
                return "disabled by cc";
        }
        return "unknown: " + errorCode;

    }

    @Override
    public void reportEvent(String eventName, Map<String, String> eventParams) {
        if (null == this.context || null == reportHelper) {
            Logger.warn("[GemModule] setOpenId: null == mContext || null == mGemReportHelper");
            Logger.report(-1, "ReportEvent");
            return;
        }
        // A null map is replaced by a new one. A non-null map gets the xg and ldns entries put
        // into it directly, overwriting any values the caller had under those keys.
        if (null == eventParams) {
            eventParams = MapFactory.create(2);
        }

        eventParams.put("xg", NetworkTypes.getXg(this.context));
        eventParams.put("ldns", NetworkUtil.getDnsServers(this.context));

        reportHelper.reportEvent(eventName, eventParams);
    }

    @Override
    public void postEvent(String eventName, String msg) {
        try {
            // Each top-level value is turned into text with String.valueOf, so a nested object or
            // array is passed on as its JSON text. Malformed JSON is only logged.
            JSONObject jsonObject = new JSONObject(msg);
            Map<String, String> eventParams = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                eventParams.put(key, String.valueOf(jsonObject.get(key)));
            }
            reportEvent(eventName, eventParams);

        } catch (Throwable tr) {
            Logger.warn("[GemModule] postEvent parse json failed");
        }
    }

    @Override
    public void addCustomParamsInStepEvent(final String category, final Map<String, String> params) {
        // workHandler serves as the initialized check here, so before init the call is reported
        // with -1000 and dropped.
        if (null == workHandler || null == params) {
            Logger.warn("[GemModule] addCustomParamsInStepEvent: null == mWorkHandler || null == eventParams");
            Logger.report(-1000, "SetEvent");
            return;
        }

        if (!loginSwitch) {
            Logger.info("[GemModule] addCustomParamsInStepEvent: mLoginSwitch == false");
            Logger.report(0, "SetEvent");
            return;
        }

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                LoginEventRecorder.addExtraParams(category, params);
            }
        });
    }

    @Override
    public void addCustomParamsInStepEventJson(String category, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            Map<String, String> eventParams = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                eventParams.put(key, String.valueOf(jsonObject.get(key)));
            }

            addCustomParamsInStepEvent(category, eventParams);

        } catch (Throwable tr) {
            Logger.warn("[GemModule] addCustomParamsInStepEvent parse json failed");
        }
    }

    @Override
    public void addCustomParamsInGame(final Map<String, String> eventParams) {
        if (null == this.context || null == reportHelper || null == eventParams) {
            Logger.report(-1000, "Start");
            Logger.warn("[GemModule] addCustomParamsInGame: null == mContext || null == mGemReportHelper || null == eventParams");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // addCustomParams is called on the class rather than on the current collector, and
                // no collector check guards it, so params can be added with no level loaded.
                GameCollector.addCustomParams(eventParams);
            }
        });
    }

    @Override
    public void addCustomParamsInGameJson(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            Map<String, String> eventParams = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                eventParams.put(key, String.valueOf(jsonObject.get(key)));
            }

            addCustomParamsInGame(eventParams);

        } catch (Throwable tr) {
            Logger.warn("[GemModule] addCustomParamsInGame parse json failed");
        }
    }

    @Override
    public void postStepEvent(final String category, final int errorCode, final int status, int interruption,
                              final String msg, String url, final boolean auth, final boolean cost) {
        if (null == workHandler || null == category) {
            Logger.warn("[GemModule] postStepEvent: null == mWorkHandler || null == eventCategory");
            Logger.report(-1, "SetEvent");
            return;
        }

        if (!loginSwitch) {
            Logger.info("[GemModule] postStepEvent: mLoginSwitch == false");
            Logger.report(0, "SetEvent");
            return;
        }

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // A status of 0 is passed as true and any other status as false.
                LoginEventRecorder.postStepEvent(category, errorCode, status == 0, cost, msg, auth);
            }
        });
    }

    /**
     * The flag stops a second test from being queued while one is pending. It is cleared only
     * after runDelayTest has finished.
     */
    @Override
    public void detectInTimeout() {
        if (timeOutDetecting.get()) {
            Logger.report(-1, "DetectInTimeout");
            Logger.warn("[GemModule] detectInTimeout: mIsTimeOutDetecting == true");
            return;
        }
        if (null == workHandler) {
            return;
        }
        // The flag is set only after the handler check, so when init has not run nothing is queued
        // and the flag stays clear.
        timeOutDetecting.set(true);
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                try {
                    NetDelayDetector.runDelayTest();
                    Logger.report(0, "DetectInTimeout");
                } finally {
                    timeOutDetecting.set(false);
                }
            }
        });
    }

    /**
     * Returns the time of the first init in whole seconds since the epoch. It is stored under
     * create_time on first use and reused after that, with -1 meaning no value stored yet. It
     * needs a non-null context.
     */
    private int getCreateTime() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        int createTime = sharedPreferences.getInt("create_time", -1);
        if (-1 == createTime) {
            createTime = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            sharedPreferences.edit().putInt("create_time", createTime).apply();
        }
        return createTime;
    }

    /**
     * Runs synchronously on the calling thread, before init4Biz and before the activity callback
     * that refreshes DeviceStatus is added.
     */
    private void initCollectors() {

        NetworkTypes.init(this.context);
        DeviceStatus.init(this.context);
        DeviceInfo.collectDeviceInfo(this.context, appConfig);
    }

    /**
     * Reads feature switches from config and wires up the business reporters. Login recorder setup
     * and the net delay protocol are posted to the worker thread, while the sampler, the net delay
     * configuration and the connectivity test run on the calling thread. An exception is logged
     * and skips the remaining steps, but init still returns 0.
     */
    private void init4Biz() {
        try {
            loginSwitch = config.getBool("login", true);
            postSafeInWorkHandler(new Runnable() {
                @Override
                public void run() {
                    LoginEventRecorder.setup(workHandler, new LoginEventRecorder.Callback() {
                        @Override
                        public void onReport(String eventName, Map<String, String> data) {
                            // The capacity leaves room for the twelve fields added below. They are
                            // put after putAll, so they replace any values in data under the same
                            // keys.
                            Map<String, String> filledData = MapFactory.create(data.size() + 12);
                            filledData.putAll(data);

                            Logger.debug("[loginInfo] " + data.toString());

                            filledData.put("version", "8.0.22.2.2.15.5");
                            filledData.put("devices", "-1");
                            filledData.put("wifi_rssi", String.valueOf(NetworkTypes.getWifiRssi(context)));
                            filledData.put("gate_delay", "-1");
                            filledData.put("wifi_speed", String.valueOf(NetworkTypes.getWifiSpeed(context)));
                            filledData.put("free_storage", String.valueOf(SystemInfo.getRomFree(context)));
                            filledData.put("total_storage", String.valueOf(SystemInfo.getRomTotal(context)));
                            filledData.put("signal_level", String.valueOf(NetworkTypes.getSignalLevel()));
                            filledData.put("xg", NetworkTypes.getXg(context));
                            filledData.put("totalmem", String.valueOf(SystemInfo.getAvailableMemory(context)));
                            filledData.put("ldns", NetworkUtil.getDnsServers(context));
                            filledData.put("AppChannel", String.valueOf(ChannelUtil.getChannel(context)));
                            // Example: an eventName of login is reported as gsdk_report_login.
                            String eventNameStr = "gsdk_report_" + eventName;
                            if (reportHelper != null) {
                                reportHelper.reportEvent(eventNameStr, filledData);
                            }
                        }
                    });
                }
            });

            // The 60 second interval is replaced right away by mode_freq seconds from config,
            // default 60; for example, 30 gives 30000 ms.
            sampler = new PeriodicStatReporter(workHandler, reportHelper, 60 * 1000L);
            int intervalSecond = config.getInt("mode_freq", 60);
            sampler.setInterval(intervalSecond * 1000L);

            String tcpServer = config.getString("tcp", "", "");
            String udpServer = config.getString("udp", "", "");
            NetDelayDetector.configure(this.context, reportHelper, tcpServer, udpServer);

            this.postSafeInWorkHandler(new Runnable() {
                @Override
                public void run() {
                    // Posted after the login recorder setup, so on the shared queue it runs after
                    // that setup.
                    NetDelayDetector.setProtocol(config.getString("up_protocol", "down", "down"));
                }
            });

            ConnectivityTester connectivityTester = new ConnectivityTester(config, reportHelper);
            connectivityTester.testConnectivity();

        } catch (Exception e) {
            Logger.error("[GemModule] init4Biz: exception:" + e);
        }
    }

    /**
     * Falls back to the value saved by setOpenId, then to UNKNOWN. The result is cached in the
     * field, so an UNKNOWN read while the context was null is still returned on later calls.
     */
    public String getOpenId() {
        if (null == this.openId) {
            if (null == this.context) {
                this.openId = "UNKNOWN";
            } else {
                SharedPreferences sharedPreferences = this.context.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
                this.openId = sharedPreferences.getString("openid", "UNKNOWN");
            }
        }
        return this.openId;
    }

    /**
     * Copies the handler into a local so the check and the post use the same instance. When it is
     * null the task is dropped without a log. Each task is wrapped so a Throwable is logged
     * instead of escaping to the worker thread's looper.
     */
    public void postSafeInWorkHandler(final Runnable task) {
        Handler workHandler = this.workHandler;
        if (null != workHandler) {

            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable tr) {
                        Logger.error("[GemModule] postSafeInWorkHandler: exception:" + tr);
                    }
                }
            });
        }
    }
}
