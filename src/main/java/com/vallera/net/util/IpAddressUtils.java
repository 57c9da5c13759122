/*
 * Checks whether a string is an IPv4 or IPv6 address. IPv4 is matched whole against Android's
 * Patterns.IP_ADDRESS. IPv6 is checked by hand: the string is split on colons, the list is
 * adjusted around a single "::", and each group must be up to four hex digits, except that the
 * last group may be an IPv4 tail. isIpAddress accepts either form.
 */
package com.vallera.net.util;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * IP地址工具类
 */
public class IpAddressUtils {

    private static final Pattern IP_PATTERN;

    static {
        String ip = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}"
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        IP_PATTERN = Pattern.compile(ip);
    }

    /**
     * 判断IP地址是否为IPv4地址
     *
     * @param address IP地址
     * @return true表示IPv4地址
     */
    public static boolean isIpv4(String address) {
        return Patterns.IP_ADDRESS.matcher(address).matches();
    }

    /**
     * 判断IP地址是否合法
     *
     * @param address IP地址
     * @return true表示IP地址是合法的
     */
    public static boolean isIpAddress(String address) {
        return isIpv4(address) || isIpv6(address);
    }

    /**
     * 验证IPv6地址的正确性
     *
     * @param ipv6Address IPv6地址
     * @return true表示是正确的IPv6地址，反之不是
     */
    public static boolean isIpv6(String ipv6Address) {
        // 是否包含双冒号
        boolean haveDoubleQuestionMark = ipv6Address.contains("::");
        // 双冒号只能出现一次，也可以不出现
        if (haveDoubleQuestionMark
                && (ipv6Address.indexOf("::") != ipv6Address.lastIndexOf("::"))) {
            return false;
        }

        // 只有一个单冒号并且在地址的开头，这时地址不正确
        if (ipv6Address.startsWith(":") && !ipv6Address.startsWith("::")) {
            return false;
        }

        // 只有一个单冒号并且在地址的结尾
        if (ipv6Address.endsWith(":") && !ipv6Address.endsWith("::")) {
            return false;
        }

        // IPv6只有8段
        String[] ipSegment = ipv6Address.split(":");
        // split drops trailing empty strings, so the list is fixed up here. "1::" splits to [1]
        // and gains an empty item. "::1" splits to ["", "", 1] and loses its first item. Either
        // way, one empty item is left to stand for the gap.
        if (haveDoubleQuestionMark) {
            // 处理考虑类似::1的地址
            List<String> ipSegmentList = new ArrayList<String>(
                    Arrays.asList(ipSegment));
            if (ipv6Address.endsWith("::")) {
                ipSegmentList.add("");
            } else if (ipv6Address.startsWith("::") && !ipSegmentList.isEmpty()) {
                ipSegmentList.remove(0);
            }
            ipSegment = ipSegmentList.toArray(new String[ipSegmentList.size()]);
        }

        // IP6 地址最多只有8个分段
        if (ipSegment.length > 8) {
            return false;
        }

        // 已计入的分段数
        int segmentCount = 0;
        // 连续空分段的个数
        int emptySegment = 0;
        for (int i = 0; i < ipSegment.length; i++) {
            String item = ipSegment[i];
            // An empty item marks the "::" gap and is counted as one group by the increment at the
            // end of the loop.
            if (item.length() == 0) {
                // 连续的双冒号
                emptySegment++;
                if (emptySegment > 1) {
                    return false;
                }
            } else if (i == ipSegment.length - 1 && item.contains(".")) {
                // IPv6带有IPv4地址段，算作2段，占用4个字节
                if (!isIpv4(item)) {
                    return false;
                }
                segmentCount += 2;
                emptySegment = 0;
                continue;
            } else {
                emptySegment = 0;
                if (item.length() > 4) {
                    return false;
                }

                try {
                    int segment = Integer.parseInt(item, 16);
                    if (segment < 0 || segment > 65535) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            segmentCount++;
        }

        // At most eight groups are allowed, and fewer than eight only when "::" stands for the
        // rest.
        return segmentCount <= 8 && (segmentCount >= 8 || haveDoubleQuestionMark);
    }
}
