/*
 * Carries one detected code's format name and corner coordinates through a Parcel. writeToParcel
 * writes the name and then the float array, and createFromParcel reads them back in that same
 * order, so the two must change together.
 */
package com.tencent.scanlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A code seen in a camera frame: its format and corner points (x0, y0, x1, y1, ...). */
public class DetectCode implements Parcelable {
    public final String typeName;
    public final float[] points;

    public DetectCode(String typeName, float[] points) {
        this.typeName = typeName;
        // Stores the caller's array itself, so any later change to that array shows here.
        this.points = points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeName);
        dest.writeFloatArray(points);
    }

    public static final Creator<DetectCode> CREATOR = new Creator<DetectCode>() {
        @Override
        public DetectCode createFromParcel(Parcel source) {
            return new DetectCode(source.readString(), source.createFloatArray());
        }

        @Override
        public DetectCode[] newArray(int size) {
            return new DetectCode[size];
        }
    };
}
