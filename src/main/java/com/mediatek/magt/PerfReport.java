/*
 * Carries fourteen status ints between this process and the service as one length-prefixed Parcel
 * record, alongside workload fields that are filled locally. writeToParcel reserves a size slot,
 * writes the ints, then goes back and stores the byte count, which includes the slot itself.
 * readFromParcel uses that count to read only the fields the sender wrote and to end exactly at
 * the record's end. Records shorter or longer than fourteen ints therefore still parse without
 * disturbing what follows in the parcel.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One performance report from the service: fourteen ints, in the order the codecs and the parcel
 * carry them. The workload fields after them are filled on this side only and never travel.
 */
public class PerfReport implements Parcelable {
    public int frameId;
    public int targetFps;
    public int powerState;
    public int cpuStatus;
    public int cpuTarget;
    public int cpuPerf;
    public int cpuLoad;
    public int gpuStatus;
    public int gpuTarget;
    public int gpuPerf;
    public int gpuLoad;
    public int thermalTarget;
    public int thermalStatus;
    public int thermalBudget;

    public int fps;
    public int cpuLoading;
    public int gpuLoading;
    public int frameTime;
    public int cpuFreq;
    public int gpuFreq;
    public int cpuTemperature;
    public int gpuTemperature;
    public int cpuCapacity;
    public int gpuCapacity;
    public int workloadLevel;
    public int cpuAdvice;
    public int gpuAdvice;

    public PerfReport() {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors or other special objects.
        return 0;
    }

    /** Same length-prefixed layout as SystemIndex: a size, then the fourteen ints. */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int pos = parcel.dataPosition();
        // Placeholder for the size. It is patched below once the record's end position is known.
        parcel.writeInt(0);
        for (int v : new int[] {frameId, targetFps, powerState, cpuStatus, cpuTarget, cpuPerf, cpuLoad,
                gpuStatus, gpuTarget, gpuPerf, gpuLoad, thermalTarget, thermalStatus, thermalBudget}) {
            parcel.writeInt(v);
        }
        int newpos = parcel.dataPosition();
        parcel.setDataPosition(pos);
        // The size counts the slot itself: 4 + 14 × 4 = 60 bytes. The position is then moved back
        // to the end so later writes follow the record.
        parcel.writeInt(newpos - pos);
        parcel.setDataPosition(newpos);
    }

    /** Reads the fields the length covers, keeps the rest, and ends at the record's end. */
    public final void readFromParcel(Parcel parcel) {
        int pos = parcel.dataPosition();
        // Reading the size moves the position 4 bytes past pos. That is why next() measures
        // consumed bytes from pos and not from here.
        int length = parcel.readInt();
        // A negative size reads nothing and leaves every field untouched. The position stays just
        // past the size int.
        if (length < 0) {
            return;
        }
        try {
            // Each next() compares the bytes consumed since pos with length. A 32-byte record
            // (size plus seven ints) fills frameId through cpuLoad. The other seven fields keep
            // the values they held before.
            frameId = next(parcel, pos, length, frameId);
            targetFps = next(parcel, pos, length, targetFps);
            powerState = next(parcel, pos, length, powerState);
            cpuStatus = next(parcel, pos, length, cpuStatus);
            cpuTarget = next(parcel, pos, length, cpuTarget);
            cpuPerf = next(parcel, pos, length, cpuPerf);
            cpuLoad = next(parcel, pos, length, cpuLoad);
            gpuStatus = next(parcel, pos, length, gpuStatus);
            gpuTarget = next(parcel, pos, length, gpuTarget);
            gpuPerf = next(parcel, pos, length, gpuPerf);
            gpuLoad = next(parcel, pos, length, gpuLoad);
            thermalTarget = next(parcel, pos, length, thermalTarget);
            thermalStatus = next(parcel, pos, length, thermalStatus);
            thermalBudget = next(parcel, pos, length, thermalBudget);
        } finally {
            // Runs even if a read throws. It also skips any ints a longer record carries beyond
            // the fourteen, so the next reader starts at the following record.
            parcel.setDataPosition(pos + length);
        }
    }

    private static int next(Parcel parcel, int pos, int length, int old) {
        // Returns the old value once the record is used up, so a reused instance keeps stale
        // values in fields a short record leaves out.
        return parcel.dataPosition() - pos < length ? parcel.readInt() : old;
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<PerfReport> CREATOR = new PerfReportCreator();
}
