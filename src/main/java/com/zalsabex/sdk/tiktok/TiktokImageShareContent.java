/*
 * Collects up to TikTokConstants.MAX_FILE_COUNT images into one Parcelable ShareContent. The
 * Builder appends ShareImageContent items built from file paths or resource ids, silently skipping
 * adds once the cap is reached, and build() hands its list to the private constructor. isValid()
 * needs at least one image. Parceling writes the list as a typed list, and the Parcel constructor
 * reads it back with ShareImageContent.CREATOR.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TiktokImageShareContent implements ShareContent {
    private final List<ShareImageContent> imageContents;

    public static final Parcelable.Creator<TiktokImageShareContent> CREATOR = new Parcelable.Creator<TiktokImageShareContent>() {
        public TiktokImageShareContent createFromParcel(Parcel parcel) {
            return new TiktokImageShareContent(parcel);
        }

        public TiktokImageShareContent[] newArray(int size) {
            return new TiktokImageShareContent[size];
        }
    };

    private TiktokImageShareContent(List<ShareImageContent> imageContents) {
        // The builder's list is wrapped, not copied, so images added to the same Builder after
        // build() also appear in the returned content; callers cannot modify it through
        // getImageContents().
        this.imageContents = Collections.unmodifiableList(imageContents);
    }

    @Override
    public boolean isValid() {
        return !imageContents.isEmpty();
    }

    public List<ShareImageContent> getImageContents() {
        return imageContents;
    }

    public static final class Builder {
        List<ShareImageContent> imageContents = new ArrayList<>();

        public Builder addImage(String imagePath) {
            // Empty or null paths and adds past the cap are dropped without error; for example,
            // with 12 images already held, size() < 12 is false and a 13th path is ignored.
            if (!TextUtils.isEmpty(imagePath) && isFileCountNotExceed()) {
                ShareImageContent.Builder shareImageBuilder = new ShareImageContent.Builder();
                shareImageBuilder.setImagePath(imagePath);
                this.imageContents.add(shareImageBuilder.build());
            }
            return this;
        }

        public Builder addImage(int imageRes) {
            if (isFileCountNotExceed()) {
                ShareImageContent.Builder shareImageBuilder = new ShareImageContent.Builder();
                shareImageBuilder.setImageRes(imageRes);
                this.imageContents.add(shareImageBuilder.build());
            }
            return this;
        }

        public boolean isFileCountNotExceed() {
            return imageContents.size() < TikTokConstants.MAX_FILE_COUNT;
        }

        public TiktokImageShareContent build() {
            return new TiktokImageShareContent(imageContents);
        }
    }

    /**
     * Unlike the builder route, this list is a plain ArrayList rather than an unmodifiable view.
     */
    public TiktokImageShareContent(Parcel parcel) {
        imageContents = new ArrayList<>();
        parcel.readTypedList(imageContents, ShareImageContent.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(imageContents);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
