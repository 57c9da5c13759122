/*
 * Parcelable image payload naming either a file path or a drawable resource id, assembled through
 * Builder. ShareUtils.getImageUri prefers the path and falls back to the resource.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.text.TextUtils;

public class ShareImageContent implements ShareContent {
  private final String filePath;
  private final int imageRes;

  public ShareImageContent(String filePath, int imageRes) {
    this.filePath = filePath;
    this.imageRes = imageRes;
  }

  /**
   * Reads the path and then the id, the same order writeToParcel writes them; changing either side
   * alone breaks unparceling.
   */
  protected ShareImageContent(Parcel in) {
    filePath = in.readString();
    imageRes = in.readInt();
  }

  @Override
  public boolean isValid() {
    // Valid when the path is non-empty or the id is nonzero, so a negative id counts; e.g. null
    // path with id 0 gives false.
    return !TextUtils.isEmpty(filePath) || imageRes != 0;
  }

  public String getFilePath() {
    return filePath;
  }

  public int getImageRes() {
    return imageRes;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(filePath);
    dest.writeInt(imageRes);
  }

  public static final Creator<ShareImageContent> CREATOR = new Creator<ShareImageContent>() {
    @Override
    public ShareImageContent createFromParcel(Parcel in) {
      return new ShareImageContent(in);
    }

    @Override
    public ShareImageContent[] newArray(int size) {
      return new ShareImageContent[size];
    }
  };

  public static final class Builder {
    private String imagePath;
    /**
     * Zero means no resource; if setImagePath is never called, build passes a null path.
     */
    private int imageRes = 0;

    public Builder setImageRes(int imageRes) {
      this.imageRes = imageRes;
      return this;
    }

    public Builder setImagePath(String imagePath) {
      this.imagePath = imagePath;
      return this;
    }

    public ShareImageContent build() {
      return new ShareImageContent(imagePath, imageRes);
    }
  }
}
