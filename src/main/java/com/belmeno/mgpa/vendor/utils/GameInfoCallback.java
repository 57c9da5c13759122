package com.belmeno.mgpa.vendor.utils;

/** Receives the events a vendor service sends. */
public interface GameInfoCallback {
    void onCallback(int code, String data);
}
