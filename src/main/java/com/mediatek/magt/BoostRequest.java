/*
 * A request of five ints, parceled with a size prefix. writeToParcel writes a placeholder, then
 * the fields, then goes back and stores the byte count including the prefix. readFromParcel uses
 * that count to stop early and to skip unknown trailing data.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public class BoostRequest implements Parcelable {
    public int boostType;
    public int boostValue;
    public int targetCpu;
    public int targetFreq;
    public int timeoutMs;

    public final void readFromParcel(android.os.Parcel p) {
        int pos = p.dataPosition();
        int size = p.readInt();
        if (size < 0) return;
        try {
            boostType = p.readInt();
            if (p.dataPosition() - pos >= size) return;

            boostValue = p.readInt();
            if (p.dataPosition() - pos >= size) return;

            targetCpu = p.readInt();
            if (p.dataPosition() - pos >= size) return;

            targetFreq = p.readInt();
            if (p.dataPosition() - pos >= size) return;

            timeoutMs = p.readInt();
            if (p.dataPosition() - pos >= size) return;

        } finally {
            // Jumping to pos + size skips any bytes that a larger writer appended. It runs after
            // every early return as well.
            p.setDataPosition(pos + size);
        }
    }

    @Override
    public final void writeToParcel(android.os.Parcel p, int flags) {
        int pos = p.dataPosition();
        p.writeInt(0);
        p.writeInt(boostType);
        p.writeInt(boostValue);
        p.writeInt(targetCpu);
        p.writeInt(targetFreq);
        p.writeInt(timeoutMs);
        int for_self_size = p.dataPosition();
        p.setDataPosition(pos);
        // With five ints, the stored size is 24: the 4-byte prefix plus 5 × 4.
        p.writeInt(for_self_size - pos);
        p.setDataPosition(for_self_size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BoostRequest> CREATOR = new BoostRequestCreator();
}
