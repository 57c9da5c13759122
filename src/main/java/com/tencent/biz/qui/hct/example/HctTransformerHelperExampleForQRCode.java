/*
 * Builds three ARGB colors for a QR code from one base color, keeping only its HCT hue, which is
 * shifted and given a fixed chroma and tone for each color.
 */
package com.tencent.biz.qui.hct.example;

import com.tencent.biz.qui.hct.Hct;

import java.util.Arrays;
import java.util.List;

/**
 * @Note
 * 这是使用 HCT 的例子，根据基础颜色生成二维码使用的颜色。
 */

public class HctTransformerHelperExampleForQRCode {
    public static List<Integer> getColorsFromBaseColor(int baseColor) {
        Hct baseHct = Hct.fromInt(baseColor);
        double baseHue = baseHct.getHue();
        double h1 = baseHue - 50;
        double h2 = baseHue + 60;
        // The base color's own chroma and tone are dropped. Only its hue carries into the three
        // results.
        int argb1 = Hct.from(baseHue, 50, 75).toInt();
        int argb2 = Hct.from(h1, 50, 85).toInt();
        int argb3 = Hct.from(h2, 40, 80).toInt();
        return Arrays.asList(argb1, argb2, argb3);
    }
}
