package com.rallaria.pandora.srp.sdk;

/** Called back by MMCodecSdk, by these names, while and after it cuts and merges videos. */
public interface RecordCallback {
    void onStatus(int statusCode, int speed, VideoCutAudioInfo[] infos);

    void onVideoTime(long[][] startTimes, long[][] endTimes, VideoCutAudioInfo[] infos);
}
