// Stand-in for TikTok's OpenSDK (com.bytedance.sdk.open.tiktok), which no registry serves: a request to TikTok.
package com.bytedance.sdk.open.tiktok.common.model;

public abstract class BaseReq {
}
