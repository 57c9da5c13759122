/*
 * Tests UdpMonitor's UDP round-trip probe against an echo server on the loopback address.
 * startEcho runs a daemon thread that records each probe's payload in received and replies with
 * the sender's address, optionally skipping every second probe. The monitor reports each round as
 * JSON to the callback given to start, and a final report is logged after stop. init runs before
 * each test because the parameter test clears TransceiverManager's context, and close stops the
 * monitor before the echo socket is closed.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UdpMonitorTest {
    private DatagramSocket echo;
    /**
     * Written by the echo thread and read by the test thread; a blocking queue lets the test wait
     * with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** UDP echo on 127.0.0.1 answering "ip:port" of the sender after 2 ms; with dropEverySecond it answers every other probe. */
    private int startEcho(boolean dropEverySecond) throws Exception {
        // Port 0 takes any free port; the real one is returned and put into the task.
        echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                // Serves at most 50 probes; closing the socket ends the thread earlier through the
                // exception.
                for (int n = 0; n < 50; n++) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    echo.receive(packet);
                    received.add(new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1"));
                    // n starts at 0, so n = 1, 3, ... (the 2nd, 4th, ... probes) get no reply;
                    // with count 2 exactly one probe is lost.
                    if (dropEverySecond && n % 2 == 1) {
                        continue;
                    }
                    // The delay makes each measured round trip nonzero; the first test expects
                    // min_rtt of at least 1.
                    Thread.sleep(2);
                    byte[] reply = ("127.0.0.1:" + packet.getPort()).getBytes("US-ASCII");
                    echo.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // socket closed by the test
            }
        });
        // A daemon thread blocked in receive does not keep the JVM running.
        server.setDaemon(true);
        server.start();
        return echo.getLocalPort();
    }

    /**
     * Builds a udp_rtt task; a null argument leaves that key out so missing parameters can be
     * tested, while timeout 1000 and freq 100 are the same for every task.
     */
    private static LocalTaskParam task(String host, String port, String count, String content) {
        LocalTaskParam task = new LocalTaskParam();
        task.cmd = "udp_rtt";
        task.name = "probe";
        task.type = "local";
        if (host != null) task.param.put("host", host);
        if (port != null) task.param.put("port", port);
        if (count != null) task.param.put("count", count);
        if (content != null) task.param.put("content", content);
        task.param.put("timeout", "1000");
        task.param.put("freq", "100");
        return task;
    }

    @Before
    public void init() {
        TransceiverManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        UdpMonitor.getInstance().stop();
        if (echo != null) echo.close();
    }

    @Test
    public void probesReportEachRoundAndAFinalReport() throws Exception {
        int port = startEcho(false);
        BlockingQueue<String> rounds = new LinkedBlockingQueue<>();

        // The assertion below expects the echo server to receive "Hi\n" for this content, not the
        // content string itself.
        int code = UdpMonitor.getInstance().start(task("127.0.0.1", String.valueOf(port), "3", "*#9527#48690a"), rounds::add);

        assertEquals(ErrorCode.SUCCESS.getKey(), code);
        // Waits up to 5 s for the first round; its JSON nests cmd and data under localTaskApi.
        JSONObject api = new JSONObject(rounds.poll(5, TimeUnit.SECONDS)).getJSONObject("localTaskApi");
        JSONObject data = api.getJSONObject("data");
        assertEquals("udp_rtt", api.getString("cmd"));
        assertEquals("127.0.0.1", data.getString("local_ip"));
        assertEquals("3", data.getString("rece_pkg"));
        // 3 probes sent and 3 answered give a loss rate of 0.
        assertEquals("0", data.getString("pkg_loss_rate"));
        assertTrue(Integer.parseInt(data.getString("min_rtt")) >= 1);
        assertEquals("Hi\n", received.poll(1, TimeUnit.SECONDS));

        UdpMonitor.getInstance().stop();
        // The 400 ms wait gives the final report time to be logged with type=localMonitor and
        // executeCode=0.
        Thread.sleep(400);
        assertTrue(ShadowLog.getLogsForTag("TGPA_Transceiver").stream()
                .anyMatch(log -> log.msg.startsWith("localTaskApi") && log.msg.contains("type=localMonitor")
                        && log.msg.contains("executeCode=0")));
    }

    @Test
    public void lostProbeCountsAsLossAndLeavesMinimumRtt() throws Exception {
        int port = startEcho(true);
        BlockingQueue<String> rounds = new LinkedBlockingQueue<>();

        UdpMonitor.getInstance().start(task("127.0.0.1", String.valueOf(port), "2", "ping"), rounds::add);

        JSONObject data = new JSONObject(rounds.poll(5, TimeUnit.SECONDS)).getJSONObject("localTaskApi").getJSONObject("data");
        // raw_info holds one RTT per probe separated by spaces; the unanswered second probe shows
        // as "0", and min_rtt equals the first, so the lost probe's 0 is not taken as the minimum.
        String[] raw = data.getString("raw_info").split(" ");
        assertEquals("0", raw[1]);
        assertEquals(raw[0], data.getString("min_rtt"));
        // 1 reply out of 2 probes gives 50 percent loss and 1 received packet.
        assertEquals("50", data.getString("pkg_loss_rate"));
        assertEquals("1", data.getString("rece_pkg"));
    }

    @Test
    public void parameterChecksAnswerTheirCodes() {
        int invalid = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        UdpMonitor monitor = UdpMonitor.getInstance();
        // Each call alters one field of an otherwise valid task: host "a.b", ports 0, 65536 and
        // missing, counts 0 and 201, one-character content and 60001-character content are each
        // rejected.
        assertEquals(invalid, monitor.start(task("a.b", "9", "1", "ping"), json -> { }));
        assertEquals(invalid, monitor.start(task("127.0.0.1", "0", "1", "ping"), json -> { }));
        assertEquals(invalid, monitor.start(task("127.0.0.1", "65536", "1", "ping"), json -> { }));
        assertEquals(invalid, monitor.start(task("127.0.0.1", null, "1", "ping"), json -> { }));
        assertEquals(invalid, monitor.start(task("127.0.0.1", "9", "0", "ping"), json -> { }));
        assertEquals(invalid, monitor.start(task("127.0.0.1", "9", "201", "ping"), json -> { }));
        assertEquals(invalid, monitor.start(task("127.0.0.1", "9", "1", "p"), json -> { }));
        assertEquals(invalid, monitor.start(task("127.0.0.1", "9", "1", new String(new char[60001]).replace('\0', 'x')), json -> { }));
        // A valid task with a null callback gets NO_CALLBACK instead.
        assertEquals(ErrorCode.NO_CALLBACK.getKey(), monitor.start(task("127.0.0.1", "9", "1", "ping"), null));
        // With TransceiverManager's appContext cleared, even a valid task gets
        // ERROR_DATA_INIT_INVALID.
        ReflectionHelpers.setField(TransceiverManager.getInstance(), "appContext", null);
        assertEquals(ErrorCode.ERROR_DATA_INIT_INVALID.getKey(), monitor.start(task("127.0.0.1", "9", "1", "ping"), json -> { }));
    }
}
