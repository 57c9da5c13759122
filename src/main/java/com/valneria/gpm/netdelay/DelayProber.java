/*
 * Base for probers: probe delegates measuring to doProbe and passes the result to an optional
 * listener before returning it.
 */
package com.valneria.gpm.netdelay;

import java.net.InetAddress;

abstract class DelayProber implements Prober {
    private DelayListener listener;

    public DelayProber() {
    }

    /**
     * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes.
     */
    protected long nowMillis() {
        return System.nanoTime() / 1000000L;
    }

    @Override
    public void setListener(DelayListener listener) {
        this.listener = listener;
    }

    @Override
    public short probe(InetAddress address, int port, int timeout) {
        short delay = this.doProbe(address, port, timeout);
        if (this.listener != null) {
            this.listener.onDelay(delay);
        }

        return delay;
    }

    protected abstract short doProbe(InetAddress address, int port, int timeout);
}
