package com.rallaria.pandora.srp.sdk;

/** A time span of a video, in milliseconds. */
public class Timestamp {
    public long startTime;
    public long endTime;

    public Timestamp() {
    }

    public Timestamp(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
