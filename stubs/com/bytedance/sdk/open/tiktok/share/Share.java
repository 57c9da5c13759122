// Stand-in for TikTok's OpenSDK (com.bytedance.sdk.open.tiktok), which no registry serves: a share request (media, the caller's entry activity that
// gets the answer, the format) and its answer.
package com.bytedance.sdk.open.tiktok.share;

import com.bytedance.sdk.open.tiktok.base.MediaContent;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

public final class Share {
    private Share() {
    }

    public enum Format {
        DEFAULT, GREEN_SCREEN
    }

    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public String mCallerLocalEntry;
        public Format mShareFormat = Format.DEFAULT;
    }

    public static class Response extends BaseResp {
    }
}
