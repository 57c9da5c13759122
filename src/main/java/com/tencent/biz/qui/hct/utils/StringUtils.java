package com.tencent.biz.qui.hct.utils;

final class StringUtils {
    private StringUtils() {}

    /**
     * Returns a hexadecimal color for the input ARGB color.
     *
     * @param argb ARGB representation of a color.
     */
    public static String hexFromArgb(final int argb) {
        final int red = ColorUtils.redFromArgb(argb);
        final int blue = ColorUtils.blueFromArgb(argb);
        final int green = ColorUtils.greenFromArgb(argb);

        // Alpha is dropped and each channel becomes two lowercase hex digits in RGB order, so
        // 0xFF12AB34 gives "#12ab34".
        return String.format("#%02x%02x%02x", red, green, blue);
    }
}
