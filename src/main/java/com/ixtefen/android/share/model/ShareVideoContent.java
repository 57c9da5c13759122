/*
 * Parcelable video payload holding either a file path or a raw resource id; the main constructor
 * is private, so instances come only from Builder or unparceling. ShareUtils.getVideoUri uses the
 * path when non-empty and otherwise copies the raw resource to a file.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ShareVideoContent implements ShareContent {
  private final String filePath;
  private final int rawVideoRes;

  private ShareVideoContent(String filePath, int rawVideoRes) {
    this.filePath = filePath;
    this.rawVideoRes = rawVideoRes;
  }

  /**
   * Reads the path and then the id, mirroring writeToParcel's order; both sides must change
   * together.
   */
  protected ShareVideoContent(Parcel in) {
    filePath = in.readString();
    rawVideoRes = in.readInt();
  }

  @Override
  public boolean isValid() {
    // Valid only for a non-empty path or a positive id, so a negative id with no path gives false,
    // whereas getVideoUri would still try any nonzero id.
    return !TextUtils.isEmpty(filePath) || rawVideoRes > 0;
  }

  public String getFilePath() {
    return filePath;
  }

  public int getRawVideoRes() {
    return rawVideoRes;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(filePath);
    dest.writeInt(rawVideoRes);
  }

  public static final Parcelable.Creator<ShareVideoContent> CREATOR = new Parcelable.Creator<ShareVideoContent>() {
    @Override
    public ShareVideoContent createFromParcel(Parcel in) {
      return new ShareVideoContent(in);
    }

    @Override
    public ShareVideoContent[] newArray(int size) {
      return new ShareVideoContent[size];
    }
  };

  public static final class Builder {
    private String videoPath;
    /**
     * Zero means no raw resource; an unset videoPath stays null in the built object.
     */
    private int rawVideoRes = 0;

    public Builder setRawVideoRes(int rawVideoRes) {
      this.rawVideoRes = rawVideoRes;
      return this;
    }

    public Builder setVideoPath(String videoPath) {
      this.videoPath = videoPath;
      return this;
    }

    public ShareVideoContent build() {
      return new ShareVideoContent(videoPath, rawVideoRes);
    }
  }
}
