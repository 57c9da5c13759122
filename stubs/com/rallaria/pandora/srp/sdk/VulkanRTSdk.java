// Stand-in for the native Vulkan render-target blitter (libVulkanRT): its library is never loaded,
// so Init fails and Vulkan texture capture reports 1003 "CreateVulkanDisplayFail".
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;
import android.view.Surface;

public class VulkanRTSdk {
    private static final VulkanRTSdk instance = new VulkanRTSdk();

    public static VulkanRTSdk getInstance() {
        return instance;
    }

    public void systemLoadLibrary() {
    }

    public boolean isSystemLoadSuccess() {
        return false;
    }

    public void SetAssetManager(AssetManager assets) {
    }

    public boolean Init() {
        return false;
    }

    public void SetCodecSurface(Surface surface) {
    }

    public void SetRTVkImage(long image, int width, int height) {
    }

    public void Render() {
    }

    public void Pause() {
    }

    public void CleanUp() {
    }
}
