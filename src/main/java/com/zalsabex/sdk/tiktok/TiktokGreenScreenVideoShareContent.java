/*
 * Wraps one ShareVideoContent as a Parcelable ShareContent. Builder.setVideo takes either a file
 * path or a raw resource id and builds the video, build() passes it to the constructor, and
 * isValid() is true only when a video was set. writeToParcel writes the wrapped video itself and
 * the Parcel constructor reads it with ShareVideoContent.CREATOR, so the two must stay matched.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareVideoContent;

public class TiktokGreenScreenVideoShareContent implements ShareContent {
    private final ShareVideoContent videoContent;

    public static final Parcelable.Creator<TiktokGreenScreenVideoShareContent> CREATOR = new Parcelable.Creator<TiktokGreenScreenVideoShareContent>() {
        public TiktokGreenScreenVideoShareContent createFromParcel(Parcel parcel) {
            return new TiktokGreenScreenVideoShareContent(parcel);
        }

        public TiktokGreenScreenVideoShareContent[] newArray(int size) {
            return new TiktokGreenScreenVideoShareContent[size];
        }
    };

    public TiktokGreenScreenVideoShareContent(ShareVideoContent videoContent) {
        this.videoContent = videoContent;
    }

    /**
     * Reads exactly what writeToParcel wrote, with no extra header, so anything added to the
     * parcel format must be added on both sides in the same order.
     */
    public TiktokGreenScreenVideoShareContent(Parcel parcel) {
        this.videoContent = ShareVideoContent.CREATOR.createFromParcel(parcel);
    }

    public ShareVideoContent getVideoContent() {
        return videoContent;
    }

    @Override
    public boolean isValid() {
        return videoContent != null;
    }

    public static final class Builder {

        private ShareVideoContent videoContent = null;

        /**
         * A null or empty path leaves the current video unchanged; otherwise it replaces any video
         * set earlier, so the last accepted call wins.
         */
        public Builder setVideo(String videoPath) {
            if (!TextUtils.isEmpty(videoPath)) {
                ShareVideoContent.Builder shareVideoBuilder = new ShareVideoContent.Builder();
                shareVideoBuilder.setVideoPath(videoPath);
                videoContent = shareVideoBuilder.build();
            }
            return this;
        }

        /**
         * Overload for raw resources; the id is not checked and always replaces the current video.
         */
        public Builder setVideo(int rawId) {
            ShareVideoContent.Builder shareVideoBuilder = new ShareVideoContent.Builder();
            shareVideoBuilder.setRawVideoRes(rawId);
            videoContent = shareVideoBuilder.build();
            return this;
        }

        public TiktokGreenScreenVideoShareContent build() {
            return new TiktokGreenScreenVideoShareContent(videoContent);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        this.videoContent.writeToParcel(parcel, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
