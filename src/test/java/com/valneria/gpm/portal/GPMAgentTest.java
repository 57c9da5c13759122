/*
 * Drives GPMAgent through a GameActivity built by Robolectric and checks its effects in three
 * places: the log of native calls kept by GPMNativeHelper, the records gathered by ReportSink, and
 * the files and shared preferences written for the application. Each test begins with the agent
 * singleton cleared and a mark into the native call log, so only its own calls are counted.
 * Settings that cloud control would deliver are written to shared preferences before start() is
 * called. Work done off the test thread is waited for, either by polling or by idling the loopers
 * of the main thread and of the newest "gem-work" thread.
 */
package com.valneria.gpm.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.StartHost;
import com.valneria.gpm.apm.ApmRoutine;
import com.valneria.gpm.apm.CacheConstants;
import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.reflect.TgpaReflector;
import com.valneria.gpm.reporter.ReportSink;
import com.valneria.gpm.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The engine's calls into the performance monitor, after GameActivity has started it. */
@RunWith(RobolectricTestRunner.class)
public class GPMAgentTest {
    /**
     * Robolectric's application, whose files and shared preferences are where the agent's
     * persisted state is checked.
     */
    private Application app;
    /**
     * Set only by start(); tests that never call start() use GPMAgent.getInstance() directly.
     */
    private GPMAgent agent;
    /**
     * Size of the native call log when the test began; calls() returns only entries from this
     * index on, and a test may move it forward to look at later calls alone.
     */
    private int mark;

    @Before
    public void freshAgent() throws Exception {
        // Clears both static fields so that getInstance() in this test creates a new agent instead
        // of returning one left behind by an earlier test.
        for (String name : new String[]{"sInstance", "mApplication"}) {
            Field field = GPMAgent.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        mark = GPMNativeHelper.calls().size();
    }

    /**
     * StartHost.display() runs before the activity is built; setup() drives GameActivity through
     * create, start and resume, and the agent is read only after that.
     */
    private ActivityController<GameActivity> start() {
        StartHost.display();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        agent = GPMAgent.getInstance();
        return controller;
    }

    /** Runs what waits on GEM's work thread (the newest one). */
    private static void idleGem() {
        // Earlier tests can leave gem-work threads alive, and thread ids grow as threads are
        // created, so the highest id is the newest thread. If no such thread exists, newest stays
        // null and the idle call throws, so this needs a running agent that has started a level.
        HandlerThread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "gem-work".equals(thread.getName())
                    && (newest == null || thread.getId() > newest.getId())) {
                newest = (HandlerThread) thread;
            }
        }
        shadowOf(newest.getLooper()).idle();
    }

    private List<String> calls() {
        // The view begins at mark, so calls logged before this test are left out.
        List<String> all = GPMNativeHelper.calls();
        return all.subList(mark, all.size());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), for calls made off the test thread;
     * a failed assertion lists what did arrive.
     */
    private void awaitCall(String call) throws Exception {
        for (int i = 0; i < 100 && !calls().contains(call); i++) {
            Thread.sleep(50);
        }
        assertTrue(call + " in " + calls(), calls().contains(call));
    }

    /**
     * Used for calls whose trailing arguments the test does not pin down, such as the level start
     * call or syncServerTime.
     */
    private boolean hasCallStarting(String prefix) {
        for (String call : calls()) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from the newest record back, so the latest match wins. A null key matches any record
     * of the event. Otherwise optString compares the value as text ("" for a missing key), so a
     * number is matched as "1", and value must not be null.
     */
    private static JSONObject report(String event, String key, String value) throws Exception {
        JSONArray all = ReportSink.getInstance().snapshot();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject record = all.getJSONObject(i);
            if (event.equals(record.optString("event")) && (key == null || value.equals(record.optString(key)))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Same five-second polling window as awaitCall; on failure the message dumps the whole
     * snapshot.
     */
    private static JSONObject awaitReport(String event, String key, String value) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject record = report(event, key, value);
            if (record != null) {
                return record;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no report " + event + " " + key + "=" + value + " in " + ReportSink.getInstance().snapshot());
    }

    /**
     * commit() writes synchronously, so the settings are on disk before start() is called; every
     * test that uses this calls it first.
     */
    private void cloudControl(String json) {
        app.getSharedPreferences(CacheConstants.cacheSpName, Context.MODE_PRIVATE).edit()
                .putString(CacheConstants.preCacheKey, json).commit();
    }

    // J1
    @Test
    public void initStartsBothModulesOnce() throws Exception {
        start();
        assertTrue(calls().contains("setGameActivity(com.evrivel.ue4.GameActivity)"));
        assertTrue(calls().contains("startNativeMonitoring()"));
        assertTrue(app.getFileStreamPath("tri_init").exists());
        assertEquals("8.0.22.2.2.15.5", app.getSharedPreferences("BuglySdkInfos", 0).getString("b563002ef4", ""));
        assertTrue(awaitReport("gsdk_init", "debug", "false").has("create_time"));
        assertTrue(awaitReport("gpm_session", null, null).getString("device_id").length() > 0);
        // A second initContext on a running agent returns 10001, which getErrorMsg maps to
        // "duplicate init".
        assertEquals(10001, agent.initContext(app, "nfsm", "", false, 0));
    }

    @Test
    public void initMaskSkipsApm() throws Exception {
        // With 1 as the last argument, initContext returns 0 and never calls setGameActivity, yet
        // gsdk_init is still reported. Code 104 then has no message, whereas after start() it
        // reads "MarkLevelLoad, Same scene name".
        assertEquals(0, GPMAgent.getInstance().initContext(app, "nfsm", "", false, 1));
        assertFalse(hasCallStarting("setGameActivity"));
        awaitReport("gsdk_init", null, null);
        assertEquals("unknow error: 104", GPMAgent.getInstance().getErrorMsg(104));
    }

    // J2
    @Test
    public void levelSessionIsMarkedAndReported() throws Exception {
        start();
        agent.markLevelLoad("L1");
        // Lets the gem-work thread handle the first load before the same name is loaded again.
        idleGem();
        agent.markLevelLoad("L1");
        idleGem();
        agent.markLevelLoadCompleted();
        agent.markLevelFin();
        List<String> levels = calls();
        // Each count of 1 shows that the repeated load of "L1" produced no second level call.
        assertEquals(1, Collections.frequency(levels, "levelControl(30000,2,0,L1,)"));
        assertTrue(levels.contains("levelControl(30000,3,0,L1,)"));
        assertEquals(1, levels.stream().filter(c -> c.startsWith("levelControl(30000,1,0,L1,")).count());
        assertEquals("nfsm", awaitReport("gsdk_report_game", "level", "L1").getString("app_id"));
        // Moving mark ahead leaves only the calls that follow; with no level open, finishing or
        // completing a load sends no levelControl.
        mark = GPMNativeHelper.calls().size();
        agent.markLevelFin();
        agent.markLevelLoadCompleted();
        assertFalse(hasCallStarting("levelControl("));
    }

    @Test
    public void nullSceneNameIsRejected() {
        start();
        agent.markLevelLoad(null);
        assertFalse(hasCallStarting("levelControl("));
    }

    @Test
    public void levelsMarkWithNetworkSamplingOnly() {
        // With both intervals at 0, markLevelLoad still starts the level.
        cloudControl("{\"pss_intervals\":0,\"battery_intervals\":0}");
        start();
        agent.markLevelLoad("N");
        assertTrue(hasCallStarting("levelControl(30000,1,0,N,"));
        agent.markLevelFin();
    }

    // J3
    @Test
    public void tagsNestInsideALevel() {
        start();
        // Begun before any level exists, so nothing reaches native (checked below).
        agent.beginTag("before");
        agent.markLevelLoad("L");
        // Beginning "a" twice reaches native once, and the two endTag calls produce a single end
        // call.
        agent.beginTag("a");
        agent.beginTag("a");
        // Ext tags use their own codes, 15 and 16, and are closed by name.
        agent.beginExtTag("x");
        agent.endExtTag("x");
        agent.endTag();
        agent.endTag();
        List<String> tags = calls();
        assertFalse(tags.contains("levelControl(30000,11,0,before,)"));
        assertEquals(1, Collections.frequency(tags, "levelControl(30000,11,0,a,)"));
        assertEquals(1, Collections.frequency(tags, "levelControl(30000,13,0,a,)"));
        assertTrue(tags.contains("levelControl(30000,15,0,x,)"));
        assertTrue(tags.contains("levelControl(30000,16,0,x,)"));
        // With "a" closed, t0 to t8 are begun without being ended: t0 through t7, eight tags,
        // reach native, and t8 is dropped.
        for (int i = 0; i < 9; i++) {
            agent.beginTag("t" + i);
        }
        assertTrue(calls().contains("levelControl(30000,11,0,t7,)"));
        assertFalse(calls().contains("levelControl(30000,11,0,t8,)"));
        agent.markLevelFin();
    }

    // J4
    @Test
    public void frameDataGoesIntoTheLevelReport() throws Exception {
        start();
        // Saved before the level starts; the report holds the later value.
        agent.saveGpuInfo("{\"early\":1}");
        agent.markLevelLoad("F");
        idleGem();
        agent.saveFps(58.5f, 90, 3, 1, 0, 0, 0, 0, 16, 10, "F");
        agent.saveGpuInfo("{\"gpu\":\"adreno\"}");
        // Called before markLevelFin so the 58.5 sample is in the level when it is reported.
        ApmRoutine.drainFpsSamples();
        agent.markLevelFin();
        JSONObject level = awaitReport("gsdk_report_game", "level", "F");
        assertEquals("58.5", level.getString("avg_fps"));
        assertEquals("{\"gpu\":\"adreno\"}", level.getString("gpu"));
    }

    // J5
    @Test
    public void settingsReachTheNativeSide() {
        start();
        agent.setOpenId("p1");
        // setQulaity reaches native as setQuality, setVersionIden as setRevisedVersion and
        // setDefinedDeviceClass as setDeviceClass.
        agent.setQulaity(2, 60);
        agent.setVersionIden("v2");
        agent.setDefinedDeviceClass(3);
        agent.setTargetFramerate(90);
        agent.syncServerTime(1000L);
        assertTrue(calls().containsAll(Arrays.asList("setOpenId(p1)", "setQuality(2,60)", "setRevisedVersion(v2)",
                "setDeviceClass(3)", "setTargetFramerate(90)")));
        // Only the first syncServerTime argument is fixed.
        assertTrue(hasCallStarting("syncServerTime(1000,"));
        // The open id is also persisted in two preference files.
        assertEquals("p1", app.getSharedPreferences("apm_cfg", 0).getString("apm_user_name", ""));
        assertEquals("p1", app.getSharedPreferences("tri_cfg", 0).getString("openid", ""));
    }

    @Test
    public void engineMetaInfoKeepsEachValueUnderItsName() {
        // Runs without start(). Vendor, renderer and version come from the sixth, fourth and fifth
        // arguments; 8 is read back as the render-target count, 2048 as graphic memory, and the
        // two 1 values as true flags.
        GPMAgent.getInstance().setEngineMetaInfo(2, "4.27", 3, "Adreno (TM) 640", "OpenGL ES 3.2", "Qualcomm",
                1, 1, 8, 2048);
        EngineMetaInfoHandler.GpuInfo gpu = EngineMetaInfoHandler.getGpuInfo(app, false);
        assertEquals("Qualcomm", gpu.getVendor());
        assertEquals("Adreno (TM) 640", gpu.getRender());
        assertEquals("OpenGL ES 3.2", gpu.getVersion());
        EngineMetaInfoHandler info = EngineMetaInfoHandler.getInstance();
        assertEquals(2048, info.getGraphicMemInfo());
        assertTrue(info.isGraphicMultiThread());
        assertTrue(info.isOpenGLES());
        assertEquals(8, info.getSupportRenderTargetCount());
    }

    // J6
    @Test
    public void customEventsAreReported() throws Exception {
        start();
        agent.setOpenId("p2");
        agent.postEvent("ev_json", "{\"a\":1}");
        agent.postEvent("ev_bad", "{not json");
        Map<String, String> values = new HashMap<>();
        values.put("b", "2");
        agent.postEvent("ev_map", values);
        agent.postEvent(7, "NA");
        agent.addCustomParamsInGame("{\"k\":\"v\"}");
        // The JSON fields are spread into the record as text, so "a" matches "1", next to the open
        // id set above and an xg field.
        JSONObject json = awaitReport("ev_json", "a", "1");
        assertEquals("p2", json.getString("openid"));
        assertTrue(json.has("xg"));
        awaitReport("ev_map", "b", "2");
        // Malformed JSON produces no record.
        assertTrue(report("ev_bad", null, null) == null);
        // Posting "NA" for a numeric event sends null to native.
        assertTrue(calls().contains("postEvent(7,null)"));
        agent.markLevelLoad("C");
        idleGem();
        agent.markLevelFin();
        // Parameters added in game appear as fields of a later level report.
        assertEquals("v", awaitReport("gsdk_report_game", "level", "C").getString("k"));
    }

    // J7
    @Test
    public void stepEventsAreReportedPerFlow() throws Exception {
        // The data directory gets 1,000,000 blocks with 100,000 free, so free_storage must come
        // out below total_storage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 100000, 100000);
        ActivityController<GameActivity> controller = start();
        agent.enableApmStepEvent();
        agent.addCustomParamsInStepEvent("login", "{\"channel\":\"c1\"}");
        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, true);
        // Step 1 is reported under key s1, and the value ends in the status "ok". The pay and shop
        // steps below show the key following the step number (2 gives s2).
        JSONObject login = awaitReport("gsdk_report_login", "s1", "true_ok");
        assertEquals("0", login.getString("isBack"));
        assertEquals("c1", login.getString("channel"));
        assertEquals("NA", login.getString("AppChannel"));
        assertTrue(login.getLong("free_storage") < login.getLong("total_storage"));
        awaitReport("apm_step_event", "category", "login");
        // The 200 ms wait comes before the next step is posted; that step's record carries
        // linked_session s9.
        agent.linkStepEventSession("s9");
        Thread.sleep(200);
        agent.postStepEvent("pay", 1, 0, 0, "a", "", false, false);
        awaitReport("apm_step_event", "linked_session", "s9");
        agent.postStepEvent("shop", 2, 0, 0, "b", "", false, false);
        // Login, posted with true as its last argument, was reported in the foreground with isBack
        // "0". Pay and shop, posted with false, are looked for only after pause, stop and an idle
        // main looper, and pay carries isBack "1".
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", awaitReport("gsdk_report_pay", "s1", "true_a").getString("isBack"));
        awaitReport("gsdk_report_shop", "s2", "true_b");
    }

    @Test
    public void stepEventsOffByCloudControl() throws Exception {
        // With "login" set to false, the generic apm_step_event still arrives, but
        // gsdk_report_login does not.
        cloudControl("{\"login\":false,\"POST_STEP_EVENT\":true}");
        start();
        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, true);
        awaitReport("apm_step_event", "category", "login");
        // An absence cannot be polled for, so a fixed wait gives the report a chance to appear
        // before the check that none did.
        Thread.sleep(300);
        assertTrue(report("gsdk_report_login", null, null) == null);
    }

    // J8
    @Test
    public void networkProbesReachTheLocalServers() throws Exception {
        // Port 0 picks a free port. The acceptor closes each connection at once and ends when
        // accept throws after the try block closes the server.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        server.accept().close();
                    }
                } catch (Exception e) {
                    // server closed
                }
            });
            acceptor.start();
            int port = server.getLocalPort();
            // The TCP probe and domain1 both point at the local server; no domain2 is set.
            cloudControl("{\"tcp\":\"127.0.0.1:" + port + "\",\"up_protocol\":\"tcp\",\"domain\":true,"
                    + "\"domain1\":\"127.0.0.1\",\"port1\":" + port + "}");
            start();
            // d1 ends with the port and true for the reachable domain, while d2 ends with false.
            assertTrue(awaitReport("gsdk_report_con", null, null).getString("d1").endsWith("_" + port + "_true"));
            assertTrue(report("gsdk_report_con", null, null).getString("d2").endsWith("_false"));
            agent.detectInTimeout();
            JSONObject delay = awaitReport("gsdk_report_delay", "protocol", "tcp");
            // Every probe connected, so none is counted lost.
            assertEquals("0", delay.getString("lost"));
        }
        // The device is connected to BSSID …01 at 2437 MHz. In the scan, b shares 2437, c is 5 MHz
        // away and d is 25 MHz away, so same_channel counts only b (the connected access point is
        // excluded), and overlapping counts c but not d.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setBSSID("00:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("00:00:00:00:00:01", 2437), scan("b", 2437),
                scan("c", 2442), scan("d", 2462)));
        agent.scanWifiInfo();
        JSONObject scan = awaitReport("apm_wifi_scan", null, null);
        assertEquals("1", scan.getString("same_channel"));
        assertEquals("1", scan.getString("overlapping"));
    }

    /**
     * Only BSSID and frequency are set; the other fields keep their defaults.
     */
    private static ScanResult scan(String bssid, int frequency) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.frequency = frequency;
        return result;
    }

    @Test
    public void tcpProbeThatCannotConnectCountsAsTheTimeout() throws Exception {
        int closedPort;
        // The port is opened and closed again, so nothing is listening when the probe connects.
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        cloudControl("{\"tcp\":\"127.0.0.1:" + closedPort + "\",\"up_protocol\":\"tcp\"}");
        start();
        agent.detectInTimeout();
        JSONObject delay = awaitReport("gsdk_report_delay", "protocol", "tcp");
        // All 10 probes fail, and max reports 300, the figure a failed probe counts as.
        assertEquals("10", delay.getString("lost"));
        assertEquals("300", delay.getString("max"));
    }

    @Test
    public void udpDelayTestCountsLostProbes() throws Exception {
        // Replies only to the 1st, 3rd, 5th… datagram (even i). Each reply is the probe's first
        // four bytes followed by 'B'.
        try (DatagramSocket echo = new DatagramSocket(0)) {
            Thread responder = new Thread(() -> {
                try {
                    byte[] buffer = new byte[8];
                    for (int i = 0; ; i++) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        echo.receive(packet);
                        if (i % 2 == 1) {
                            continue;
                        }
                        ByteBuffer reply = ByteBuffer.allocate(5).putInt(ByteBuffer.wrap(buffer).getInt()).put((byte) 'B');
                        echo.send(new DatagramPacket(reply.array(), 5, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // socket closed
                }
            });
            responder.start();
            cloudControl("{\"udp\":\"127.0.0.1:" + echo.getLocalPort() + "\"}");
            start();
            agent.detectInTimeout();
            JSONObject delay = awaitReport("gsdk_report_delay", "protocol", "udp");
            // At least 5 are lost because every second probe goes unanswered; more are allowed.
            // max is 300, as in the TCP failure case.
            assertTrue(delay.getString("lost"), delay.getInt("lost") >= 5);
            assertEquals("300", delay.getString("max"));
        }
    }

    // J9
    @Test
    public void deviceClassComesFromTheShippedRules() {
        start();
        // Uses the shipped rules and leaves apm_qcc_preonce behind; adreno 640 is class 3.
        assertEquals(3, agent.checkDCLSByQcc("default", "qualcomm", "adreno (tm) 640"));
        assertTrue(app.getFileStreamPath("apm_qcc_preonce").exists());
        assertEquals(2, agent.checkDCLSByQccSync("default", "arm", "mali-g57 mc2"));
        // Rule text is passed inline here instead of coming from the shipped file.
        assertEquals(1, agent.checkDCLSByString("default", "img", "powervr rogue ge8100",
                "levels 2\nlist p ge\njudge p token gpurender powervr p\nlevel p ge 8300 0\nrule default 1 2 : p\n"));
        // A null vendor gives -1002, a null rule name -7, unparsable text -1008, and a rule name
        // missing from the text -1.
        assertEquals(-1002, agent.checkDCLSByQcc("default", null, "adreno"));
        assertEquals(-7, agent.checkDCLSByQccSync(null, "arm", "mali"));
        assertEquals(-1008, agent.checkDCLSByString("default", "arm", "mali", "levels x"));
        assertEquals(-1, agent.checkDCLSByString("other", "arm", "mali",
                "levels 1\nlist p g\njudge p token gpurender mali p\nrule default 1 : p\n"));
    }

    @Test
    public void deviceClassIsCachedPerDevice() throws Exception {
        start();
        assertEquals(3, agent.checkDCLSByQcc("default", "qualcomm", "adreno (tm) 650"));
        // Replaces the rule file with rules that give 4. The 650, already asked about, keeps its
        // cached 3, while the 640, not asked about before, is judged by the new file.
        try (OutputStream out = app.openFileOutput("apm_qcc_preonce", 0)) {
            out.write("levels 2\nlist p 600\njudge p bucket gpurender adreno p\nlevel p 600 700 0\nrule default 4 5 : p\n"
                    .getBytes("UTF-8"));
        }
        assertEquals(3, agent.checkDCLSByQcc("default", "qualcomm", "adreno (tm) 650"));
        assertEquals(4, agent.checkDCLSByQcc("default", "qualcomm", "adreno (tm) 640"));
    }

    // J10
    @Test
    public void queriesAnswerBeforeAndAfterInit() {
        GPMAgent fresh = GPMAgent.getInstance();
        // Before start(), each query returns its fallback: -1, "" or -1.
        assertEquals(-1, fresh.getApmInfo(1, true));
        assertEquals("", fresh.getSDKDefinedDeviceID());
        assertEquals(-1, fresh.getDiskStorageAvailableSizeInKiB());
        start();
        assertEquals("8.0.22.2.2.15.5", agent.getSDKVersion());
        assertEquals("duplicate init", agent.getErrorMsg(10001));
        assertEquals("MarkLevelLoad, Same scene name", agent.getErrorMsg(104));
        assertEquals("unknow error: 5", agent.getErrorMsg(5));
        assertTrue(agent.getDiskStorageAvailableSizeInKiB() >= 0);
        // Unknown info id 99 gives -2.
        assertEquals(-2, agent.getApmInfo(99, true));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius; 325 is read back by id 5 as 32, the
        // whole part of 32.5.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325));
        assertEquals(32, agent.getApmInfo(5, true));
        assertEquals(app.getSharedPreferences("apm_cfg", 0).getString("device_id", ""), agent.getSDKDefinedDeviceID());
        assertEquals(app, GPMAgent.getApplication());
    }

    // J11
    @Test
    public void splashEndReportsTheStartUpTime() throws Exception {
        Field started = com.valneria.gpm.apm.ApmModule.class.getDeclaredField("appStartElapsed");
        started.setAccessible(true);
        started.set(null, 0L);
        start().get().OnSplashComplete(false);
        // The start-up time may be posted from another thread, so it is polled by prefix, like
        // awaitCall.
        for (int i = 0; i < 100 && !hasCallStarting("postStartUpTime("); i++) {
            Thread.sleep(50);
        }
        assertTrue(calls().toString(), hasCallStarting("postStartUpTime("));
    }

    // J12
    @Test
    public void monitorsSampleOnlyInTheForeground() throws Exception {
        ActivityController<GameActivity> controller = start();
        agent.markLevelLoad("M");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        StartHost.run(16);
        // The native battery call carries level 50, scale 100 and plugged 1 from the sticky
        // broadcast.
        assertTrue(calls().contains("postBatteryInfo(1,0,0,50,100,1,0,0)"));
        // Trim level 80 is forwarded as the second argument.
        app.onTrimMemory(80);
        assertTrue(hasCallStarting("postLowMemoryStatus(1,80,"));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(3);
        StartHost.run(16);
        assertTrue(calls().contains("postThermalStatus(3)"));
        // The refresh rate and PSS values arrive off the test thread.
        awaitCall("postFreshRate(60)");
        assertTrue(hasCallStarting("postPssValue("));
        // After pause and stop, mark is reset, and a new battery level plus another run produce no
        // postBatteryInfo with a first argument of 1.
        controller.pause().stop();
        mark = GPMNativeHelper.calls().size();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40));
        StartHost.run(16);
        assertFalse(hasCallStarting("postBatteryInfo(1,"));
        agent.markLevelFin();
    }

    @Test
    public void nativeMonitorCountsEachFrame() throws Exception {
        // as in a fresh process, the library starts counting on this test's main thread
        Field monitoring = GPMNativeHelper.class.getDeclaredField("monitoring");
        monitoring.setAccessible(true);
        monitoring.set(null, false);
        start();
        StartHost.run(16);
        // Baseline taken after one run(16); passing 960 afterwards yields 60 more counted frames,
        // one for each 16.
        int frames = GPMNativeHelper.getNativeFrames();
        StartHost.run(60 * 16);
        assertEquals(60, GPMNativeHelper.getNativeFrames() - frames);
    }

    // J13
    @Test
    public void verboseSwitchFileTurnsOnFileLogs() throws Exception {
        // A file __apmtmode holding '1' turns on verbose mode when the agent starts.
        try (OutputStream out = app.openFileOutput("__apmtmode", 0)) {
            out.write('1');
        }
        try {
            start();
            assertTrue(calls().contains("enableVerboseMode()"));
            File log = app.getFileStreamPath("gpm_log.txt");
            assertTrue(log.exists() && log.length() > 0);
        } finally {
            // Logger's static file logging would outlive this test, so it is switched off and
            // reset even when an assertion fails.
            Field fileLogging = Logger.class.getDeclaredField("fileLogging");
            fileLogging.setAccessible(true);
            fileLogging.set(null, false);
            Logger.reset();
        }
    }

    // J14
    @Test
    public void tgpaDataIsMissingHere() {
        // In this environment the reflector finds no data and returns "NA".
        assertEquals("NA", TgpaReflector.getTgpaData());
    }
}
