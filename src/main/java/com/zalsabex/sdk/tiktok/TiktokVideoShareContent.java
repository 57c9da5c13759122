/*
 * Gathers up to MAX_FILE_COUNT videos into one Parcelable ShareContent. The Builder collects
 * ShareVideoContent items from file paths or raw resource ids, build() wraps the list in an
 * unmodifiable view, and isValid() needs at least one video. writeToParcel and the Parcel
 * constructor round-trip the list with writeTypedList and readTypedList using
 * ShareVideoContent.CREATOR.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TiktokVideoShareContent implements ShareContent {
    private final List<ShareVideoContent> videoContents;

    public static final Parcelable.Creator<TiktokVideoShareContent> CREATOR = new Parcelable.Creator<TiktokVideoShareContent>() {
        public TiktokVideoShareContent createFromParcel(Parcel parcel) {
            return new TiktokVideoShareContent(parcel);
        }

        public TiktokVideoShareContent[] newArray(int size) {
            return new TiktokVideoShareContent[size];
        }
    };

    public TiktokVideoShareContent(List<ShareVideoContent> videoContents) {
        // A view over the caller's list, not a copy: later additions through the Builder that
        // built it are visible here.
        this.videoContents = Collections.unmodifiableList(videoContents);
    }
    @Override
    public boolean isValid() {
        return !videoContents.isEmpty();
    }

    public List<ShareVideoContent> getVideoContents() {
        return videoContents;
    }

    public static final class Builder {
        /**
         * Presizing to the cap only sets the initial capacity; the limit itself is enforced by
         * isFileCountNotExceed().
         */
        List<ShareVideoContent> videoContents = new ArrayList<>(TikTokConstants.MAX_FILE_COUNT);

        public Builder addVideo(String videoPath) {
            // Null or empty paths are skipped, and once 12 videos are held every further add
            // returns without change.
            if (!TextUtils.isEmpty(videoPath) && isFileCountNotExceed()) {
                ShareVideoContent.Builder shareVideoBuilder = new ShareVideoContent.Builder();
                shareVideoBuilder.setVideoPath(videoPath);
                videoContents.add(shareVideoBuilder.build());
            }
            return this;
        }

        public Builder addVideo(int rawId) {
            if (isFileCountNotExceed()) {
                ShareVideoContent.Builder shareVideoBuilder = new ShareVideoContent.Builder();
                shareVideoBuilder.setRawVideoRes(rawId);
                videoContents.add(shareVideoBuilder.build());
            }
            return this;
        }

        /**
         * True while fewer than MAX_FILE_COUNT videos are held, so sizes 0 through 11 allow one
         * more.
         */
        public boolean isFileCountNotExceed() {
            return videoContents.size() < TikTokConstants.MAX_FILE_COUNT;
        }

        public TiktokVideoShareContent build() {
            return new TiktokVideoShareContent(videoContents);
        }
    }

    public TiktokVideoShareContent(Parcel parcel) {
        videoContents = new ArrayList<>();
        parcel.readTypedList(videoContents, ShareVideoContent.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(videoContents);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
