/*
 * Measures UDP round-trip delay by sending a numbered request and waiting for a matching reply on
 * one reusable socket. Each probe takes the next sequence number, so late replies to earlier
 * probes can be told apart and skipped. Any failure reopens the socket and leaves the delay at the
 * timeout.
 */
package com.valneria.gpm.netdelay;

import com.valneria.gpm.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

final class UdpProber extends DelayProber {
    private final AtomicInteger seq = new AtomicInteger(0);
    private DatagramSocket socket = null;

    public UdpProber() {
        this.openSocket();
        Logger.debug("getUdpDelay init, " + this);
    }

    /**
     * Replaces any current socket; if creation fails the socket stays null, and the next probe's
     * failure calls this again.
     */
    private void openSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            this.socket = new DatagramSocket();
            // Default receive limit; each probe sets it to its remaining time before receiving, and
            // a receive timeout ends the probe with the timeout value.
            this.socket.setSoTimeout(300);
        } catch (Exception e) {
            ;
        }

    }

    @Override
    public void release() {
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
                Logger.debug("getUdpDelay release, " + this);
            }
        } catch (Exception e) {
            ;
        }

    }

    @Override
    public short doProbe(InetAddress address, int port, int timeout) {
        short delay = (short)timeout;
        int seq = this.seq.getAndIncrement();

        try {
            // Sends the sequence number with 'A' and waits for the same sequence echoed with 'B'
            Logger.debug("getUdpDelay seq:" + seq + ", sndContent:" + 'A');
            // The request is 5 bytes: the sequence as a big-endian int, then 'A'.
            ByteBuffer buff = ByteBuffer.wrap(new byte[5]);
            buff.putInt(seq);
            buff.put((byte)65);
            DatagramPacket packet = new DatagramPacket(buff.array(), buff.array().length, address, port);
            // Timing starts before the send, so the delay covers the whole round trip.
            long sndSeq = this.nowMillis();
            this.socket.send(packet);
            byte[] msg = new byte[8];
            DatagramPacket rcvMessage = new DatagramPacket(msg, msg.length);
            long start = this.nowMillis();

            // E.g. with timeout 300, a stale reply after 100 ms is skipped, the next wait is 200,
            // and a match 180 ms after sending gives 180.
            for(long spend = 0L; spend < (long)timeout; spend = this.nowMillis() - start) {
                // The loop condition keeps this value at least 1, which matters because 0 would
                // mean waiting forever.
                this.socket.setSoTimeout((int)((long)timeout - spend));
                this.socket.receive(rcvMessage);
                ByteBuffer rcvBuff = ByteBuffer.wrap(rcvMessage.getData());
                int rcvSeq = rcvBuff.getInt();
                char content = (char)rcvBuff.get();
                Logger.debug("getUdpDelay rcvSeq:" + rcvSeq + ", rcvContent:" + content);
                if (rcvSeq == seq && content == 'B') {
                    delay = (short)((int)(this.nowMillis() - sndSeq));
                    break;
                }
            }
        } catch (Throwable e) {
            this.openSocket();
        }

        // Caps the result, since time spent before the receive loop starts can push it past the
        // timeout.
        if (delay > timeout) {
            delay = (short)timeout;
        }

        Logger.debug("getUdpDelay result seq:" + seq + ", delay:" + delay);
        return delay;
    }
}
