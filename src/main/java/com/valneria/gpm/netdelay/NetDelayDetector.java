/*
 * Runs a short delay test against one configured server and reports the result. configure must
 * come first, because until it sets the reporter every test is skipped; setProtocol may change the
 * protocol at any time. runDelayTest picks the protocol and server, then sends PROBES probes
 * through a prober whose listener is a DelayStats. summary turns those stats into the reported
 * fields.
 */
package com.valneria.gpm.netdelay;

import android.content.Context;

import com.valneria.gpm.report.GemReportHelper;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.util.MapFactory;

import java.net.InetAddress;
import java.util.Map;

/**
 * The in-game delay test: PROBES probes to the cloud-control "host:port" server of the protocol
 * ("tcp", "udp", or "down": UDP when a UDP server is set, else TCP), reported as
 * "gsdk_report_delay" with the average, maximum, minimum and the count of probes lost.
 */
public class NetDelayDetector {
    static final int PROBES = 10;
    /**
     * Each probe is given this wait, and the same value is handed to DelayStats.
     */
    static final int TIMEOUT_MS = 300;

    private static GemReportHelper reporter;
    private static String tcpServer = "";
    private static String udpServer = "";
    /**
     * volatile, so a protocol set by setProtocol on one thread is seen by a test run on another;
     * "down" is the starting choice.
     */
    private static volatile String protocol = "down";

    public static void configure(Context context, GemReportHelper reportHelper, String tcp, String udp) {
        reporter = reportHelper;
        // Null becomes "" and blanks are trimmed, so runDelayTest can call lastIndexOf on either
        // server without a null check.
        tcpServer = tcp == null ? "" : tcp.trim();
        udpServer = udp == null ? "" : udp.trim();
    }

    public static void setProtocol(String name) {
        protocol = name;
    }

    public static void runDelayTest() {
        boolean udp = "udp".equals(protocol) || (!"tcp".equals(protocol) && udpServer.length() > 0);
        String server = udp ? udpServer : tcpServer;
        // The last colon separates the port. No colon (-1) or nothing before it (0) means there is
        // no host, so the test is skipped, as it is without a reporter, before any prober exists.
        int colon = server.lastIndexOf(':');
        if (colon <= 0 || reporter == null) {
            Logger.info("delay test skipped: no " + (udp ? "udp" : "tcp") + " server");
            return;
        }
        // Created before the try so the finally releases it whatever fails below.
        Prober prober = udp ? new UdpProber() : new TcpProber();
        try {
            // A host that does not resolve or a port that is not a number throws; the catch logs
            // it and nothing is reported.
            InetAddress address = InetAddress.getByName(server.substring(0, colon));
            int port = Integer.parseInt(server.substring(colon + 1));
            DelayStats stats = new DelayStats(TIMEOUT_MS);
            prober.setListener(stats);
            for (int i = 0; i < PROBES; i++) {
                prober.probe(address, port, TIMEOUT_MS);
            }
            reporter.reportEvent("gsdk_report_delay", summary(stats, udp ? "udp" : "tcp", server));
        } catch (Exception e) {
            Logger.warn("delay test failed: " + e.getMessage());
        } finally {
            prober.release();
        }
    }

    static Map<String, String> summary(DelayStats stats, String protocolName, String server) {
        Map<String, String> result = MapFactory.newMap(6);
        // The read lock is held while delays, okDelays and totalDelay are read, so all numbers
        // come from one state of the stats.
        stats.readLock.lock();
        try {
            int max = 0;
            // With no delays, min starts at 0 instead of MAX_VALUE, so an empty test reports 0 for
            // avg, max and min.
            int min = stats.delays.isEmpty() ? 0 : Integer.MAX_VALUE;
            for (short delay : stats.delays) {
                max = Math.max(max, delay);
                min = Math.min(min, delay);
            }
            result.put("protocol", protocolName);
            result.put("server", server);
            // avg is totalDelay over the count of recorded delays: e.g. delays 20, 30 and 40 with
            // total 90 give 30.
            result.put("avg", String.valueOf(stats.delays.isEmpty() ? 0 : stats.totalDelay / stats.delays.size()));
            result.put("max", String.valueOf(max));
            result.put("min", String.valueOf(min));
            // lost counts the recorded delays that are not in okDelays: e.g. 10 recorded with 8 ok
            // gives 2.
            result.put("lost", String.valueOf(stats.delays.size() - stats.okDelays.size()));
        } finally {
            stats.readLock.unlock();
        }
        return result;
    }
}
