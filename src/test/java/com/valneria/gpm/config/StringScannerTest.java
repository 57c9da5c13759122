/*
 * Tests the device-class rule parser and checker. The rules declare three levels, named token
 * lists, judges that match a device field against a list, per-token level lines and a rule that
 * maps levels to values. The tests expect check to return the value of the highest level any of
 * the rule's judges reaches, or -1 for an unknown rule name, and expect parse to refuse malformed
 * rule text.
 */
package com.valneria.gpm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The device-class rules: each judge kind, the highest level winning, and rule errors. */
@RunWith(RobolectricTestRunner.class)
public class StringScannerTest {
    private static final String RULES = "levels 3\n"
            + "list allow pixel\nlist soc sdm mt\nlist adreno 600\n"
            + "judge allow positive model * allow\n"
            + "judge soc series platform * soc\n"
            + "judge adreno bucket gpurender adreno adreno\n"
            + "level allow pixel 0 1 0\n"
            + "level soc sdm 660 845 0\nlevel soc mt 6785 6893 0\n"
            + "level adreno 600 618 640 0\n"
            + "rule default 10 20 30 : allow soc adreno\n";

    private static StringScanner scanner(String rules) {
        StringScanner scanner = new StringScanner();
        // parse reports failure by returning false, so the helper turns a refusal into a test
        // failure.
        if (!scanner.parse(new ByteArrayInputStream(rules.getBytes()))) {
            throw new AssertionError("rules not parsed");
        }
        return scanner;
    }

    private static StringScanner.DeviceProfile device(String model, String platform, String render) {
        StringScanner.DeviceProfile profile = new StringScanner.DeviceProfile();
        profile.model = model;
        profile.platformInfo = platform;
        profile.gpuRender = render;
        return profile;
    }

    @Test
    public void eachJudgeAndTheHighestLevel() {
        StringScanner scanner = scanner(RULES);
        // sdm450 stays under the sdm threshold of 660 and gets the lowest value, 10. The gpu
        // "mali" appears in no list, so it adds nothing.
        assertEquals(10, scanner.check(device("x", "sdm450", "mali"), "default"));
        // sdm730 reaches 660 but not 845, so it gets 20.
        assertEquals(20, scanner.check(device("x", "sdm730", "mali"), "default"));
        // mt6893 reaches the mt threshold of 6893, so it gets 30.
        assertEquals(30, scanner.check(device("x", "mt6893", "mali"), "default"));
        // "pixel" in the model matches the allow list and gives 20, even though the platform and
        // gpu match nothing.
        assertEquals(20, scanner.check(device("pixel 4", "exynos", "mali"), "default"));
        // "adreno (tm) 650" reaches 640, giving 30, which beats the allow judge's 20: the highest
        // level wins.
        assertEquals(30, scanner.check(device("pixel 4", "exynos", "adreno (tm) 650"), "default"));
        // The adreno judge's level beats the low soc level from sdm450.
        assertEquals(30, scanner.check(device("x", "sdm450", "adreno 750"), "default"));
        // No rule is named "other", so the result is -1.
        assertEquals(-1, scanner.check(device("x", "sdm450", "mali"), "other"));
    }

    @Test
    public void brokenRulesAreRefused() {
        // Each input breaks something the valid rules keep: empty text, a rule with one value for
        // two levels, a judge kind the valid rules never use, a level line with one number for two
        // levels, or an unknown line keyword.
        for (String rules : new String[]{"", "levels 2\nrule default 1 : allow\n", "levels 1\nlist a b\njudge a kind model * a\n",
                "levels 2\nlist a b\njudge a token model * a\nlevel a b 1\n", "levels 1\nfoo\n"}) {
            assertFalse(rules, new StringScanner().parse(new ByteArrayInputStream(rules.getBytes())));
        }
    }
}
