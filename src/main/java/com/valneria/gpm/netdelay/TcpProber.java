/*
 * Measures delay as the time a fresh TCP connect takes, capped at the timeout.
 */
package com.valneria.gpm.netdelay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpProber extends DelayProber {
    @Override
    public short doProbe(InetAddress address, int port, int timeout) {
        short delay = 0;
        Socket socket = null;

        try {
            // A new socket is made for each probe, so release has nothing to free.
            socket = new Socket();
            long start = this.nowMillis();
            socket.connect(new InetSocketAddress(address, port), timeout);
            long finish = this.nowMillis();
            // E.g. a 42 ms connect with a 300 ms timeout gives 42; a slower measurement is capped
            // at 300.
            delay = (short)((int)Math.min((long)timeout, finish - start));
        } catch (Throwable e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    ;
                }
            }

            // A failed or timed-out connect reports the full timeout, as UdpProber does.
            return (short) timeout;
        }

        try {
            // The socket is closed after a successful measurement; a close error does not change
            // the result.
            socket.close();
        } catch (IOException e3) {
            ;
        }

        return delay;
    }

    @Override
    public void release() {
    }
}
