package com.zalsabex.sdk.tiktok;

public class TikTokConstants {
    /**
     * Builders silently drop files added once a list already holds this many.
     */
    public static final int MAX_FILE_COUNT = 12;//tiktok shares maximum 12 videos or images
    private TikTokConstants() {

    }
}
