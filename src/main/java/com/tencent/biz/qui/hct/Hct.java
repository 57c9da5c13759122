/*
 * A colour as hue and chroma of the CAM16 appearance model (default viewing conditions: D65 white,
 * adapting luminance of a mid-grey background, average surround) and tone, its CIE L*.
 * from() keeps hue and tone and lowers chroma until the colour fits in sRGB.
 */
package com.tencent.biz.qui.hct;

import com.tencent.biz.qui.hct.utils.ColorUtils;

public final class Hct {
    private static final double[][] XYZ_TO_CAM16RGB = {
        {0.401288, 0.650173, -0.051461},
        {-0.250268, 1.204414, 0.045854},
        {-0.002079, 0.048952, 0.953127},
    };
    /**
     * Used only by linearRgbFromJch to return from cone space to XYZ.
     */
    private static final double[][] CAM16RGB_TO_XYZ = {
        {1.8620678, -1.0112547, 0.1491868},
        {0.3875265, 0.6214474, -0.0089740},
        {-0.0158415, -0.0341229, 1.0499644},
    };
    // Viewing conditions: surround c = 0.69, Nc = F = 1, background L* 50, white D65
    private static final double C = 0.69;
    private static final double NC = 1.0;
    private static final double N;
    private static final double Z;
    private static final double NBB;
    private static final double FL;
    private static final double[] RGB_D = new double[3];
    private static final double AW;

    static {
        // Y of L* 50 is about 18.42, so this is about 11.73.
        double adaptingLuminance = 200.0 / Math.PI * ColorUtils.yFromLstar(50.0) / 100.0;
        // Background relative luminance, about 0.184, which feeds Z and NBB.
        N = ColorUtils.yFromLstar(50.0) / ColorUtils.WHITE_POINT_D65[1];
        Z = 1.48 + Math.sqrt(N);
        NBB = 0.725 / Math.pow(N, 0.2);
        double k = 1.0 / (5.0 * adaptingLuminance + 1.0);
        double k4 = k * k * k * k;
        FL = k4 * adaptingLuminance + 0.1 * (1.0 - k4) * (1.0 - k4) * Math.cbrt(5.0 * adaptingLuminance);
        // Degree of adaptation, clamped into 0 to 1.
        double d = Math.max(0, Math.min(1, 1.0 - (1.0 / 3.6) * Math.exp((-adaptingLuminance - 42.0) / 92.0)));
        double[] rgbW = ColorUtils.multiply(XYZ_TO_CAM16RGB, ColorUtils.WHITE_POINT_D65);
        for (int i = 0; i < 3; i++) {
            // Per-channel gain that moves the white point's cone response toward 100 by the degree
            // d.
            RGB_D[i] = d * (100.0 / rgbW[i]) + 1.0 - d;
        }
        double[] aw = adapt(rgbW);
        // Achromatic response of white. linearRgbFromJch scales lightness by it.
        AW = (2.0 * aw[0] + aw[1] + 0.05 * aw[2]) * NBB;
    }

    private final double hue;
    private final int argb;

    /**
     * Only the hue is derived from the colour; chroma and tone are not kept.
     */
    private Hct(int argb) {
        this.argb = argb;
        double[] xyz = ColorUtils.xyzFromArgb(argb);
        double[] rgbA = adapt(ColorUtils.multiply(XYZ_TO_CAM16RGB, xyz));
        // Opponent red-green (a) and yellow-blue (b) coordinates, whose angle gives the hue.
        double a = rgbA[0] - 12.0 * rgbA[1] / 11.0 + rgbA[2] / 11.0;
        double b = (rgbA[0] + rgbA[1] - 2.0 * rgbA[2]) / 9.0;
        double h = Math.toDegrees(Math.atan2(b, a));
        // atan2 returns -180 to 180, so a negative angle is shifted into 0 to 360: -30 becomes
        // 330.
        this.hue = h < 0 ? h + 360.0 : h;
    }

    /** Cone responses with chromatic adaptation and the luminance-level compression applied. */
    private static double[] adapt(double[] rgb) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            // The power runs on the magnitude, and signum restores the sign, so negative cone
            // responses stay negative.
            double f = Math.pow(FL * Math.abs(RGB_D[i] * rgb[i]) / 100.0, 0.42);
            out[i] = Math.signum(rgb[i]) * 400.0 * f / (f + 27.13);
        }
        return out;
    }

    private static double eccentricity(double hueDegrees) {
        return 0.25 * (Math.cos(Math.toRadians(hueDegrees) + 2.0) + 3.8);
    }

    /** Linear sRGB of the CAM16 colour with lightness j, chroma and hue. */
    private static double[] linearRgbFromJch(double j, double chroma, double hueDegrees) {
        // Guards the division when lightness is 0, treating chroma as zero there.
        double alpha = j == 0 ? 0 : chroma / Math.sqrt(j / 100.0);
        double t = Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, N), 0.73), 1.0 / 0.9);
        double p1 = 50000.0 / 13.0 * NC * NBB * eccentricity(hueDegrees);
        double p2 = AW * Math.pow(j / 100.0, 1.0 / (C * Z)) / NBB;
        double hr = Math.toRadians(hueDegrees);
        double r = 1403.0 * t * p2 / (1403.0 * p1 + 671.0 * t * Math.cos(hr) + 6588.0 * t * Math.sin(hr));
        double a = r * Math.cos(hr);
        double b = r * Math.sin(hr);
        double[] rgbA = {
            (460.0 * p2 + 451.0 * a + 288.0 * b) / 1403.0,
            (460.0 * p2 - 891.0 * a - 261.0 * b) / 1403.0,
            (460.0 * p2 - 220.0 * a - 6300.0 * b) / 1403.0,
        };
        double[] rgb = new double[3];
        for (int i = 0; i < 3; i++) {
            // The compression approaches 400, so clamping below it keeps the inverse finite.
            double ra = Math.min(Math.abs(rgbA[i]), 399.999);
            rgb[i] = Math.signum(rgbA[i]) * 100.0 / FL * Math.pow(27.13 * ra / (400.0 - ra), 1.0 / 0.42) / RGB_D[i];
        }
        return ColorUtils.linearRgbFromXyz(ColorUtils.multiply(CAM16RGB_TO_XYZ, rgb));
    }

    /** Linear sRGB with the given hue, chroma and tone, or null when no such colour is in gamut. */
    private static double[] solve(double hueDegrees, double chroma, double tone) {
        // Bisects CAM16 lightness until the colour's Y matches the tone. This assumes Y grows with
        // J at a fixed hue and chroma.
        double targetY = ColorUtils.yFromLstar(tone);
        double low = 0;
        double high = 100;
        double[] linear = null;
        // Forty halvings of 0 to 100 narrow J to about 1e-10.
        for (int i = 0; i < 40; i++) {
            double j = (low + high) / 2;
            linear = linearRgbFromJch(j, chroma, hueDegrees);
            // Y from linear sRGB, using the luminance weights of the sRGB primaries.
            double y = 0.2126729 * linear[0] + 0.7151522 * linear[1] + 0.0721750 * linear[2];
            if (y < targetY) {
                low = j;
            } else {
                high = j;
            }
        }
        for (double channel : linear) {
            // The 0.01 margin absorbs round-off. Anything further outside means the chroma does
            // not fit at this hue and tone.
            if (channel < -0.01 || channel > 100.01) {
                return null;
            }
        }
        return linear;
    }

    public static Hct fromInt(int argb) {
        return new Hct(argb);
    }

    public static Hct from(double hue, double chroma, double tone) {
        // Wraps any hue into 0 to 360: -30 gives 330 and 725 gives 5.
        hue = ((hue % 360.0) + 360.0) % 360.0;
        // Tone at or outside 0 or 100, or no chroma, yields the neutral grey of that tone: tone 0
        // gives black.
        if (tone <= 0 || tone >= 100 || chroma <= 0) {
            int grey = ColorUtils.delinearized(ColorUtils.yFromLstar(Math.max(0, Math.min(100, tone))));
            // The same grey in each channel, fully opaque.
            return new Hct(0xff000000 | grey << 16 | grey << 8 | grey);
        }
        double[] best = solve(hue, chroma, tone);
        if (best == null) {
            double low = 0;
            double high = chroma;
            // The zero-chroma grey is the starting answer if no tried chroma fits.
            best = solve(hue, 0, tone);
            // Bisects chroma between 0 and the request, keeping the largest value that fits.
            // Twenty steps on a request of 100 land within about 0.0001.
            for (int i = 0; i < 20; i++) {
                double mid = (low + high) / 2;
                double[] linear = solve(hue, mid, tone);
                if (linear == null) {
                    high = mid;
                } else {
                    low = mid;
                    best = linear;
                }
            }
        }
        return new Hct(ColorUtils.argbFromLinearRgb(best));
    }

    public double getHue() {
        return hue;
    }

    public int toInt() {
        return argb;
    }
}
