package com.mediatek.magt;

/** Outcome of a license decode: only a license marked valid is handed out. */
public final class LicenseResult {
    public boolean valid = false;
}
