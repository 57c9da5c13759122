package com.mediatek.magt;

/** Option states the SDK keeps on its side of the service. */
public final class OptionState {
    /** Option 10, set by setOption(10, value > 0). */
    public static boolean option10Enabled;
}
