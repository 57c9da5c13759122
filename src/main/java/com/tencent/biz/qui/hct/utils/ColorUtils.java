/*
 * Converts colours between packed ARGB, sRGB-encoded channels, linear RGB on a 0..100 scale, CIE
 * XYZ and CIE L*. xyzFromArgb unpacks each channel, linearizes it and multiplies by SRGB_TO_XYZ.
 * The way back is linearRgbFromXyz followed by argbFromLinearRgb, which re-encodes and clamps each
 * channel. lstarFromY and yFromLstar map luminance Y to and from lightness L*, both on 0..100.
 */
package com.tencent.biz.qui.hct.utils;

/** sRGB, linear RGB, CIE XYZ (D65, Y 0..100) and CIE L* conversions used by Hct. */
public final class ColorUtils {
    private static final double[][] SRGB_TO_XYZ = {
        {0.4124564, 0.3575761, 0.1804375},
        {0.2126729, 0.7151522, 0.0721750},
        {0.0193339, 0.1191920, 0.9503041},
    };
    private static final double[][] XYZ_TO_SRGB = {
        {3.2404542, -1.5371385, -0.4985314},
        {-0.9692660, 1.8760108, 0.0415560},
        {0.0556434, -0.2040259, 1.0572252},
    };
    public static final double[] WHITE_POINT_D65 = {95.047, 100.0, 108.883};

    private ColorUtils() {}

    public static int redFromArgb(int argb) {
        return (argb >> 16) & 0xff;
    }

    public static int greenFromArgb(int argb) {
        return (argb >> 8) & 0xff;
    }

    public static int blueFromArgb(int argb) {
        return argb & 0xff;
    }

    /** An sRGB channel (0..255) as linear light, 0..100. */
    public static double linearized(int channel) {
        double c = channel / 255.0;
        // Values at or below the threshold use the linear segment instead of the power curve. For
        // example, channel 255 gives c = 1 and so 100.0, while channel 0 gives 0.
        return 100.0 * (c <= 0.040449936 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
    }

    /** Linear light (0..100) as an sRGB channel, clamped to 0..255. */
    public static int delinearized(double linear) {
        double c = linear / 100.0;
        double v = c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
        // Rounding and then clamping keeps out-of-gamut input (below 0 or above 100) inside a
        // byte. For example, 100 gives v = 1.0 and so 255.
        return (int) Math.max(0, Math.min(255, Math.round(v * 255.0)));
    }

    public static double[] xyzFromArgb(int argb) {
        double[] linear = {linearized(redFromArgb(argb)), linearized(greenFromArgb(argb)), linearized(blueFromArgb(argb))};
        return multiply(SRGB_TO_XYZ, linear);
    }

    /** Linear RGB (0..100 when in gamut) of an XYZ colour. */
    public static double[] linearRgbFromXyz(double[] xyz) {
        return multiply(XYZ_TO_SRGB, xyz);
    }

    public static int argbFromLinearRgb(double[] linear) {
        // Alpha is always set to opaque, and each shifted channel lands in its own byte.
        return 0xff000000 | delinearized(linear[0]) << 16 | delinearized(linear[1]) << 8 | delinearized(linear[2]);
    }

    public static double lstarFromY(double y) {
        double t = y / 100.0;
        // For example, Y = 100 gives t = 1 and L* = 116 − 16 = 100. Below 216/24389 the linear
        // branch is used instead of the cube root.
        return t > 216.0 / 24389.0 ? 116.0 * Math.cbrt(t) - 16.0 : 24389.0 / 27.0 * t;
    }

    public static double yFromLstar(double lstar) {
        double f = (lstar + 16.0) / 116.0;
        // This is the inverse of lstarFromY: L* = 50 gives f ≈ 0.569 and Y ≈ 18.4.
        return 100.0 * (lstar > 8.0 ? f * f * f : lstar * 27.0 / 24389.0);
    }

    public static double[] multiply(double[][] m, double[] v) {
        return new double[] {
            m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
            m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
            m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2],
        };
    }
}
