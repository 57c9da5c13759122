package com.fenvitix.api.cutout;

/** The game's receiver of display cutout data. */
public interface INTLCutoutObserver {
    void onCutoutNotify(INTLCutoutResult result);
}
