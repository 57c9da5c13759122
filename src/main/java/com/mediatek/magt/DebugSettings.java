package com.mediatek.magt;

import android.os.Trace;

/** A named trace section and counter, written to the system trace. */
public final class DebugSettings {
    public final String name;

    public DebugSettings(String name) {
        this.name = name;
    }

    public final void begin() {
        Trace.beginSection(name);
    }

    public final void end() {
        Trace.endSection();
    }

    public final void setCounter(long value) {
        Trace.setCounter(name, value);
    }
}
