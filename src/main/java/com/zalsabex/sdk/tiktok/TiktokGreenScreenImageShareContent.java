/*
 * Wraps a single ShareImageContent so it can travel as a Parcelable ShareContent. The Builder
 * turns a file path or a resource id into that image, build() hands it to the constructor, and
 * isValid() reports whether an image was set. Parceling delegates to ShareImageContent:
 * writeToParcel writes the wrapped image and the Parcel constructor reads it back through
 * ShareImageContent.CREATOR, so both sides must stay in step.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

public class TiktokGreenScreenImageShareContent implements ShareContent {
    private final ShareImageContent imageContent;

    public static final Parcelable.Creator<TiktokGreenScreenImageShareContent> CREATOR = new Parcelable.Creator<TiktokGreenScreenImageShareContent>() {
        public TiktokGreenScreenImageShareContent createFromParcel(Parcel parcel) {
            return new TiktokGreenScreenImageShareContent(parcel);
        }

        public TiktokGreenScreenImageShareContent[] newArray(int size) {
            return new TiktokGreenScreenImageShareContent[size];
        }
    };

    public TiktokGreenScreenImageShareContent(ShareImageContent imageContent) {
        this.imageContent = imageContent;
    }

    @Override
    public boolean isValid() {
        // Valid only when the Builder received a non-empty path or a resource id before build().
        return imageContent != null;
    }

    public ShareImageContent getImageContent() {
        return imageContent;
    }

    public static final class Builder {

        private ShareImageContent imageContent = null;

        /**
         * Each call replaces the image built by an earlier setter, so the last accepted call wins;
         * a null or empty path is ignored and keeps whatever was set before.
         */
        public Builder setImagePath(String imagePath) {
            if (!TextUtils.isEmpty(imagePath)) {
                ShareImageContent.Builder shareImageBuilder = new ShareImageContent.Builder();
                shareImageBuilder.setImagePath(imagePath);
                imageContent = shareImageBuilder.build();
            }
            return this;
        }

        /**
         * Unlike setImagePath, any int is accepted here and always replaces the current image.
         */
        public Builder setImageRes(int imageRes) {
            ShareImageContent.Builder shareImageBuilder = new ShareImageContent.Builder();
            shareImageBuilder.setImageRes(imageRes);
            imageContent = shareImageBuilder.build();

            return this;
        }

        public TiktokGreenScreenImageShareContent build() {
            return new TiktokGreenScreenImageShareContent(imageContent);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        this.imageContent.writeToParcel(parcel, i);
    }

    public TiktokGreenScreenImageShareContent(Parcel parcel) {
        this.imageContent = ShareImageContent.CREATOR.createFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
