package com.fenvitix.api.cutout;

import android.graphics.Rect;

import com.fenvitix.api.INTLResult;

import java.util.List;

/** Display cutout data (observer 1501): cutout flags, screen and status bar size, safe area and cutout rectangles. */
public class INTLCutoutResult extends INTLResult {
    public boolean hasCutout_;
    public boolean isCutoutHidden_;
    public int screenWidth_;
    public int screenHeight_;
    public int statusBarHeight_;
    public Rect safeArea_;
    public List<Rect> cutoutRects_;

    public INTLCutoutResult(int methodId, int retCode) {
        super(methodId, retCode);
    }

    @Override
    public String toString() {
        return super.toString() + "{hasCutout_=" + hasCutout_ + ", isCutoutHidden_=" + isCutoutHidden_ + ", screen="
                + screenWidth_ + "x" + screenHeight_ + ", statusBarHeight_=" + statusBarHeight_ + ", safeArea_=" + safeArea_
                + ", cutoutRects_=" + cutoutRects_ + "}";
    }
}
