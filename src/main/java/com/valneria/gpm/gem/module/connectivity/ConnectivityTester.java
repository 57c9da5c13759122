/*
 * Probes up to six configured host and port pairs and reports all results as one event.
 * testConnectivity needs both collaborators and the template's "domain" flag set. For each index 1
 * to 6 it reads the domainN and portN values. probeSocket then times a name lookup, tries a TCP
 * connect and returns one result string, stored under keys d1 to d6. The event is sent only after
 * all six probes finish, so the call blocks for as long as the lookups and connects take.
 */
package com.valneria.gpm.gem.module.connectivity;

import com.valneria.gpm.report.GemReportHelper;
import com.valneria.gpm.util.MapFactory;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.template.CCStrategyTemplate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;

public final class ConnectivityTester {
    private final CCStrategyTemplate template;
    private final GemReportHelper reporter;

    public ConnectivityTester(CCStrategyTemplate template,
                              GemReportHelper reporter) {
        this.template = template;
        this.reporter = reporter;
    }

    public void testConnectivity() {
        if ((null == template) || (null == reporter)) {
            Logger.info("[ConnectivityTester] testConnectivity: null == mCCStrategyTemplate || null == mGemReportHelper");

            return;
        }

        // When the flag is missing the default false applies, so no probes run and nothing is
        // reported.
        boolean isEnabled = template.getBool("domain", false);
        if (!isEnabled) {
            return;
        }
        Map<String, String> params = MapFactory.newMap(6);
        // The probes run one after another on the calling thread, and each connect can wait up to
        // 3000 ms.
        params.put("d1", getDomainResult("domain1", "port1"));
        params.put("d2", getDomainResult("domain2", "port2"));
        params.put("d3", getDomainResult("domain3", "port3"));
        params.put("d4", getDomainResult("domain4", "port4"));
        params.put("d5", getDomainResult("domain5", "port5"));
        params.put("d6", getDomainResult("domain6", "port6"));
        reporter.reportEvent("gsdk_report_con", params);
    }

    /**
     * Turns the two template keys into a host string and a port number; a missing port key becomes
     * 0.
     */
    private String getDomainResult(String domain, String port) {
        String domainStr = template.getString(domain, "0.0.0.0", "0.0.0.0");
        int portNum = template.getInt(port, 0);

        return probeSocket(domainStr, portNum);
    }

    /**
     * 获取Socket结果
     *
     * @return Socket结果
     */
    private static String probeSocket(String domain, int port) {
        String ip = "-1";
        String hostAddr = "-1";
        long time = -1L;
        boolean isConnected = false;

        // A null or empty host skips the network and reports a port of 0 as -1. Port 0 gives
        // "-1_-1_-1_-1_-1_-1" and port 80 gives "-1_-1_-1_-1_80_-1".
        if ((null == domain) || ((null != domain) && (0 == domain.length()))) {
            port = 0 == port ? -1 : port;

            return new StringBuilder().append("-1").append('_').append("-1")
                    .append('_').append("-1").append('_').append("-1")
                    .append('_').append(port).append('_').append("-1")
                    .toString();
        }

        Socket socket = new Socket();

        hostAddr = resolveHostAddress(domain);

        try {
            // Only the name lookup is timed, so time is the lookup duration in milliseconds and
            // stays -1 if the lookup throws.
            long timeStart = System.currentTimeMillis();
            ip = InetAddress.getByName(domain).getHostAddress();

            long timeEnd = System.currentTimeMillis();

            time = timeEnd - timeStart;
            // Any failure here goes to the catch and leaves isConnected false, such as an unknown
            // host, a port outside 0 to 65535 or a connect past the 3000 ms timeout. time and ip
            // keep whatever was set before the failure.
            SocketAddress socketAddress = new InetSocketAddress(domain, port);
            socket.connect(socketAddress, 3000);
            isConnected = socket.isClosed() || !socket.isConnected() ? false : true;
            socket.close();
        } catch (Exception e) {
            Logger.info(new StringBuilder().append("getSocketConnectivity error:")
                    .append(e.getMessage()).toString());
        } finally {
            try {
                // Closing again in finally also releases the socket on the failure paths.
                socket.close();
            } catch (IOException e) {
                Logger.info(new StringBuilder().append("getSocketConnectivity close socket error:")
                                .append(e.getMessage()).toString());
            }
        }

        return new StringBuilder().append(domain).append('_').append(time)
                .append('_').append(ip).append('_').append(hostAddr)
                .append('_').append(port).append('_').append(isConnected)
                .toString();
    }

    private static String resolveHostAddress(String domain) {
        return "-1";
    }
}
