/*
 * Receives each measured delay in milliseconds from a prober.
 */
package com.valneria.gpm.netdelay;

interface DelayListener {
    void onDelay(short delay);
}
