/*
 * Accumulates delay samples under a write lock, keeping all samples and those that finished within
 * the timeout in separate lists and sums.
 */
package com.valneria.gpm.netdelay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DelayStats implements DelayListener {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    final ReentrantReadWriteLock.ReadLock readLock;
    final ReentrantReadWriteLock.WriteLock writeLock;
    private int timeoutMs;
    List<Short> delays;
    List<Short> okDelays;
    /**
     * Sums are long so many short samples cannot overflow them.
     */
    long totalDelay;
    long okTotal;

    DelayStats(int timeoutMs) {
        this.readLock = this.lock.readLock();
        this.writeLock = this.lock.writeLock();
        // The shared empty list marks that there are no samples yet; on first use it is replaced
        // by an ArrayList, and the check below compares by identity.
        this.delays = Collections.emptyList();
        this.okDelays = Collections.emptyList();
        this.totalDelay = 0L;
        this.okTotal = 0L;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void onDelay(short delay) {
        // A failed probe (-1) counts as a full timeout
        if (-1 == delay) {
            delay = (short)this.timeoutMs;
        }

        Short tempDelay = delay;

        try {
            this.writeLock.lock();
            if (this.delays == Collections.<Short>emptyList()) {
                this.delays = new ArrayList<>();
            }

            this.delays.add(tempDelay);
            this.totalDelay += delay;
            // With a 300 ms timeout, a failed probe becomes 300 and lands only in delays and
            // totalDelay, while 120 also goes into okDelays and okTotal.
            if (-1 != delay && delay < this.timeoutMs) {
                if (this.okDelays == Collections.<Short>emptyList()) {
                    this.okDelays = new ArrayList<>();
                }

                this.okDelays.add(tempDelay);
                this.okTotal += delay;
            }
        } finally {
            this.writeLock.unlock();
        }

    }
}
