/*
 * Checks the QR-code colour helper and the HCT conversions it relies on. Three colours derived
 * from a base colour must land on fixed hue offsets and tones. Known colours, out-of-gamut chroma
 * and grey edges must convert as expected. Tone is measured as L* from the Y of XYZ.
 */
package com.tencent.biz.qui.hct.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.biz.qui.hct.Hct;
import com.tencent.biz.qui.hct.utils.ColorUtils;

import java.util.List;

import org.junit.Test;

public class HctTransformerHelperExampleForQRCodeTest {
    private static double tone(int argb) {
        return ColorUtils.lstarFromY(ColorUtils.xyzFromArgb(argb)[1]);
    }

    /**
     * Gives the shortest angle between two hues, from 0 to 180. For 350 and 10: (340 + 540) % 360
     * = 160, and 160 - 180 = -20, so the result is 20.
     */
    private static double hueDistance(double a, double b) {
        return Math.abs(((a - b) % 360 + 540) % 360 - 180);
    }

    @Test
    public void threeColoursAroundTheBaseHueAtTheirTones() {
        double baseHue = Hct.fromInt(0xff4285f4).getHue();

        List<Integer> colors = HctTransformerHelperExampleForQRCode.getColorsFromBaseColor(0xff4285f4);

        // Pairs of expected hue and tone, checked to within 1.5 degrees and 0.5 tone.
        double[][] expected = {{baseHue, 75}, {baseHue - 50, 85}, {baseHue + 60, 80}};
        for (int i = 0; i < 3; i++) {
            int argb = colors.get(i);
            assertEquals(0xff, argb >>> 24);
            assertEquals("hue of colour " + i, 0, hueDistance(Hct.fromInt(argb).getHue(), expected[i][0]), 1.5);
            assertEquals("tone of colour " + i, expected[i][1], tone(argb), 0.5);
        }
    }

    @Test
    public void knownColoursAndGamutAndGreyEdges() {
        // CAM16 hue of sRGB red under the default viewing conditions, and red back from its hue, chroma and tone
        assertEquals(27.4, Hct.fromInt(0xffff0000).getHue(), 0.1);
        int red = Hct.from(27.41, 113.4, 53.24).toInt();
        assertTrue(Integer.toHexString(red), ColorUtils.redFromArgb(red) > 0xf0 && ColorUtils.greenFromArgb(red) < 0x20
                && ColorUtils.blueFromArgb(red) < 0x20);
        // a chroma no sRGB colour reaches keeps hue and tone
        int vivid = Hct.from(-90, 150, 50).toInt();
        // A hue of -90 is the same as 270.
        assertEquals(0, hueDistance(Hct.fromInt(vivid).getHue(), 270), 1.5);
        assertEquals(50, tone(vivid), 0.5);
        // Zero chroma gives grey 0x77 at tone 50, and tone 100 gives white whatever the chroma.
        assertEquals(0xff777777, Hct.from(120, 0, 50).toInt());
        assertEquals(0xffffffff, Hct.from(120, 40, 100).toInt());
    }
}
