package com.mediatek.magt;

import java.util.TimerTask;

/**
 * Runs every 100 ms while the workload advice feature (start flag 0x40) is on: takes a fresh
 * performance report as the advice, and its result as the advice value, which a reader consumes.
 */
public final class WorkloadAdviceTask extends TimerTask {
    /** The task last created, read by MAGTServiceAPI. */
    public static WorkloadAdviceTask instance;

    public final Object lock = new Object();
    public final PerfReport advice = new PerfReport();
    public int result = -1;
    public final MAGTService owner;

    public WorkloadAdviceTask(MAGTService owner) {
        this.owner = owner;
        instance = this;
    }

    @Override
    public final void run() {
        synchronized (lock) {
            result = owner.getPerfReport(advice);
        }
    }
}
