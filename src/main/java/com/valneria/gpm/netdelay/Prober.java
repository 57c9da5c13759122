/*
 * Measures delay to an address and port, reporting each result to a listener.
 */
package com.valneria.gpm.netdelay;

import java.net.InetAddress;

interface Prober {
    void setListener(DelayListener listener);

    short probe(InetAddress address, int port, int timeout);

    void release();
}
