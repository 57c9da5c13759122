/*
 * Holds the pieces of a post (text, link, and local image and video paths), set through a Builder
 * and kept in public final fields. getContent() joins text and link into one string. The two Uri
 * methods turn a path into a Uri via FileUtil using the caller's Context, and return null when no
 * path was given.
 */
package com.zalsabex.sdk.twitter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.FileUtil;

import java.io.File;

public class TwitterPostItem {

    public final String text;
    public final String link;
    public final String imagePath;
    public final String videoPath;

    private TwitterPostItem(Builder builder) {
        link = builder.link;
        text = builder.text;
        imagePath = builder.imagePath;
        videoPath = builder.videoPath;
    }

    /**
     * Text is skipped if null or empty, and the link only if null; a newline goes in only when
     * text came first, so text "hi" with link "x" gives "hi\nx", while link "x" alone gives "x".
     */
    public String getContent() {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            builder.append(text);
        }
        if (link != null) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(link);
        }
        return builder.toString();
    }

    public Uri getImageUri(Context context) {
        // A null or empty path yields null without calling FileUtil; the same rule applies to
        // getVideoUri.
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        } else {
            File imageFile = new File(imagePath);
            return FileUtil.getUriForFile(context, imageFile);
        }
    }

    public Uri getVideoUri(Context context) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        } else {
            File videoFile = new File(videoPath);
            return FileUtil.getUriForFile(context, videoFile);
        }
    }

    public static class Builder {
        private String text;
        private String link;
        private String imagePath;
        private String videoPath;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder link(String link) {
            this.link = link;
            return this;
        }

        public Builder imagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public Builder videoPath(String videoPath) {
            this.videoPath = videoPath;
            return this;
        }

        public TwitterPostItem build() {
            return new TwitterPostItem(this);
        }
    }
}
