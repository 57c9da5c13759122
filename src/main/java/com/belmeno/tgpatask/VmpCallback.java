package com.belmeno.tgpatask;

/** Receives a local task's results as JSON text, for the game. */
public interface VmpCallback {
    void notifySystemInfo(String json);
}
