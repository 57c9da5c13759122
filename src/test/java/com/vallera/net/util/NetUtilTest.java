/*
 * Tests IP-address validation for both families and a preferences helper whose init clears the
 * values it stored before.
 */
package com.vallera.net.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
    @Test
    public void ipAddresses() {
        // The accepted forms include compressed IPv6 with "::" at the start, at the end or alone,
        // a full eight-group address and an IPv4 tail.
        for (String ok : new String[] {"127.0.0.1", "::1", "::", "fe80::1", "1:2:3:4:5:6:7:8", "::ffff:192.168.1.1", "1::"}) {
            assertTrue(ok, IpAddressUtils.isIpAddress(ok));
        }
        // Each is rejected for one reason: an octet over 255, too few or too many groups, two
        // "::", a lone leading colon, a group over four hex digits, a non-hex digit, a bad IPv4
        // tail, a triple colon, or a host name.
        for (String bad : new String[] {"256.1.1.1", "1.2.3", "1:2:3:4:5:6:7", "1::2::3", ":1::2", "1:2:3:4:5:6:7:8:9",
                "12345::1", "g::1", "::1.2.3.999", "1:::2", "host"}) {
            assertFalse(bad, IpAddressUtils.isIpAddress(bad));
        }
        assertTrue(IpAddressUtils.isIpv4("10.0.0.255"));
        assertFalse(IpAddressUtils.isIpv6("10.0.0.255"));
    }

    @Test
    public void prefsKeepValuesFromInitAndClearOnInit() {
        // Before init the lookup yields an empty string even though a default is given.
        assertEquals("", SPUtils.getString("k", "d"));
        Context context = RuntimeEnvironment.getApplication();
        SPUtils.init(context);
        SPUtils.putString("k", "v");
        assertEquals("v", SPUtils.getString("k"));
        // The value is written straight into the named private preferences file, not only kept in
        // memory.
        assertEquals("v", context.getSharedPreferences("CentauriHTTPSP", Context.MODE_PRIVATE).getString("k", null));
        // A second init clears the stored value, so the default comes back.
        SPUtils.init(context);
        assertEquals("d", SPUtils.getString("k", "d"));
    }
}
