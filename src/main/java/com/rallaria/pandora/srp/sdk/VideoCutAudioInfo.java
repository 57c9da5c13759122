/*
 * Describes one cut-and-merge job: the source video and audio, optional header and tail clips, the
 * spans to keep, the playback speed and the output path.
 */
package com.rallaria.pandora.srp.sdk;

/** One cut-and-merge job handed to MMCodecSdk.VideoCutMerge. */
public class VideoCutAudioInfo {
    public int eventID;
    public boolean withCover;
    public String tailVideoPath;
    public String headerVideoPath;
    public String srcVideoPath;
    public String destVideoPath;
    public String srcAudioFilePath;
    public float speed;
    public Timestamp[] timestamps;
    public Timestamp[] actualTimestamps;

    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }
}
