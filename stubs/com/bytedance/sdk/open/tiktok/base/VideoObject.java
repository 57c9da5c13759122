// Stand-in for TikTok's OpenSDK (com.bytedance.sdk.open.tiktok), which no registry serves: the videos of a share, as Uri strings.
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

public class VideoObject {
    public ArrayList<String> mVideoPaths;
}
