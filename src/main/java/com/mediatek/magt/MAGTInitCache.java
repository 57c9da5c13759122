package com.mediatek.magt;

/**
 * The identity record of this app (package, signature, death listener, license, feature flags),
 * parcelled to the service as a SystemInit.
 */
public class MAGTInitCache extends SystemInit {
}
