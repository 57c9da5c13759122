/*
 * Network probing helpers. pingGateway looks up the DHCP gateway when the network type is 4 and
 * times one ping to it through the system ping binary. getDnsServers returns the DNS servers as a
 * comma-separated string, and the API level decides the source: a reflective read of system
 * properties or the active network's LinkProperties. Results are signalled by value rather than by
 * exceptions: -1 for failure, -5 on an emulator, otherwise whole milliseconds.
 */
package com.valneria.gpm.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.valneria.gpm.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;

public class NetworkUtil {
    public static int pingGateway(Context context) {
        if (context == null) {
            return -1;
        }

        int type = NetworkTypes.getNetworkType(context);
        // Only type 4, as reported by NetworkTypes, goes on to the gateway ping; every other type
        // falls through and returns -1.
        if (type == 4) {
            int delay = -1;

            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // When getDhcpInfo returns null, delay stays -1.
            if (dhcpInfo != null) {
                // The gateway is packed into an int whose lowest byte is the first octet; intToIp
                // unpacks it.
                String gatewayIp = intToIp(dhcpInfo.gateway);
                delay = ping(gatewayIp);
                Logger.debug("ping gateway, ip: " + gatewayIp + ", delay: " + delay);
            }

            return delay;
        }

        Logger.debug("ping gateway fail, not wifi");

        return -1;
    }

    private static String intToIp(int i) {
        StringBuilder sb = new StringBuilder();

        sb.append(i & 0xFF);
        sb.append(".");
        sb.append((i >> 8) & 0xFF);
        sb.append(".");
        sb.append((i >> 16) & 0xFF);
        sb.append(".");
        sb.append((i >> 24) & 0xFF);

        return sb.toString();
    }

    /**
     * Returns -5 on an emulator without starting a process, and -1 when ping exits non-zero or
     * anything throws. If ping succeeds but prints nothing, it returns 1000; otherwise it returns
     * the parsed time in whole milliseconds.
     */
    public static int ping(String url) {
        if (DeviceInfo.isEmulator()) {
            Logger.debug("Emulator not support ping");
            return -5; //-5代表是模拟器
        }

        int time = 1000;
        String ip = url;

        InputStream insteam = null;
        BufferedReader bufferReader = null;
        Process pingProcess = null;
        try {
            String line =  null;
            // Passing an argument array runs ping directly, with no shell, so the address is a
            // single argument. -c 1 sends one probe and -w 1 gives the run a one-second deadline.
            String arguments[]={"/system/bin/ping","-c","1","-w","1", ip};
            pingProcess = Runtime.getRuntime().exec(arguments);
            // waitFor blocks the calling thread until ping exits; a non-zero exit status returns
            // -1 without reading any output.
            int status = pingProcess.waitFor();
            if (status == 0) {
                insteam = pingProcess.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(insteam, "GBK"));
                // keep only the last line of the output, which holds the round-trip summary
                String current;
                while ((current = bufferReader.readLine()) != null){
                    line = current;
                }
                Logger.debug("ping gateway res: " + line);
                if (null != line) {
                    // Take a summary line such as "rtt min/avg/max/mdev = 12.3/14.0/15.1/0.4 ms".
                    // The text between "=" and "ms" is "12.3/14.0/15.1/0.4", the part before the
                    // first "/" is "12.3", and the int cast truncates that to 12.
                    int start = line.indexOf("=");
                    int end = line.indexOf("ms");
                    line = line.substring(start + 1, end).trim();
                    int secondPoint = line.indexOf("/");
                    line = line.substring(0, secondPoint).trim();
                    Float value = Float.valueOf(line);
                    time = (int)value.floatValue();
                }
            }
            else {
                return -1;
            }
        }
        catch(Exception e) {
            Logger.warn("getPingTime error:" + e.getMessage());
            return -1;
        }
        finally {
            // Runs on every exit path, including the early returns. Each close has its own try, so
            // one failure does not skip the others, and destroy ends the process if it is still
            // alive.
            try {
                if (insteam != null)
                    insteam.close();
            }
            catch (Exception e){
                Logger.debug("ping insteam,e:"+e.getMessage());
            }
            try {
                if (bufferReader != null)
                    bufferReader.close();
            }
            catch (Exception e){
                Logger.debug("bufferReader,e:"+e.getMessage());
            }
            if (pingProcess != null) {
                pingProcess.destroy();
            }
        }
        return time;
    }


    /**
     * getActiveNetwork needs API 23 (M), so older releases fall back to reading system properties
     * by reflection.
     */
    public static String getDnsServers(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return getDnsServersReflect();
        }else {
            return getDnsServersFromLinkProperties(context);
        }
    }

    /**
     * Reads net.dns1 to net.dns4 through SystemProperties.get by reflection and joins the
     * non-empty values with commas. Any Throwable is swallowed and the text gathered so far is
     * returned, which is empty if nothing was read.
     */
    public static String getDnsServersReflect()
    {
        StringBuilder dns = new StringBuilder();
        try
        {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", new Class[] { String.class });
            String dnsPrePort = "net.dns";

            for (String val : new String[] { dnsPrePort + "1", dnsPrePort + "2", dnsPrePort + "3", dnsPrePort + "4" }) {
                String dnsServer = (String)get.invoke(null, new Object[] { val });
                if (!TextUtils.isEmpty(dnsServer))
                {
                    dns.append(dnsServer);
                    dns.append(",");
                }
            }
            if (dns.length() > 0)
            {
                // Drops the trailing comma, so "a,b," becomes "a,b".
                dns.setLength(dns.length() - 1);
            }
        }
        catch (Throwable localThrowable){ }
        return dns.toString();
    }

    public static String getDnsServersFromLinkProperties(Context context){
        StringBuilder sb = new StringBuilder();

        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, or no link properties for the active network, the result
        // is an empty string.
        if (cm == null) {
            return sb.toString();
        }

        LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
        if (linkProperties == null) {
            return sb.toString();
        }

        for (InetAddress dns: linkProperties.getDnsServers()) {
            sb.append(dns.getHostAddress());
            sb.append(",");
        }

        if (sb.length() > 0)
        {
            // Same trailing-comma trim as in the reflective path.
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }
}
