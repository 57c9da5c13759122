/*
 * A two-int config parceled in the same size-prefixed layout as BoostRequest. A reader that meets
 * a shorter size keeps the default value of any field it doesn't reach.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public class GameConfig implements Parcelable {
    public int configId;
    public int configValue;

    public final void readFromParcel(android.os.Parcel p) {
        int pos = p.dataPosition();
        int size = p.readInt();
        // A negative size returns with the position just past the size int and no field read.
        if (size < 0) return;
        try {
            configId = p.readInt();
            if (p.dataPosition() - pos >= size) return;

            configValue = p.readInt();
            if (p.dataPosition() - pos >= size) return;

        } finally {
            p.setDataPosition(pos + size);
        }
    }

    @Override
    public final void writeToParcel(android.os.Parcel p, int flags) {
        int pos = p.dataPosition();
        p.writeInt(0);
        p.writeInt(configId);
        p.writeInt(configValue);
        int for_self_size = p.dataPosition();
        p.setDataPosition(pos);
        // The stored size here is 12: the 4-byte prefix plus two ints.
        p.writeInt(for_self_size - pos);
        p.setDataPosition(for_self_size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GameConfig> CREATOR = new GameConfigCreator();
}
