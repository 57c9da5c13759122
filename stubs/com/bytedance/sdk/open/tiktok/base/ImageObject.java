// Stand-in for TikTok's OpenSDK (com.bytedance.sdk.open.tiktok), which no registry serves: the images of a share, as Uri strings.
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

public class ImageObject {
    public ArrayList<String> mImagePaths;

    public ImageObject(ArrayList<String> imagePaths) {
        mImagePaths = imagePaths;
    }
}
