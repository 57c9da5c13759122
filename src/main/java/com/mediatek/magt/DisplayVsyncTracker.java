package com.mediatek.magt;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.Display;

/**
 * Follows the default display's vsync through Choreographer frame callbacks on the main looper
 * while enabled, and keeps the next four vsync times for getTimeToNextVSync.
 */
public final class DisplayVsyncTracker implements Choreographer.FrameCallback {
    public static DisplayVsyncTracker instance;

    public final Object lock = new Object();
    /** The frame the callbacks fill and the SDK reads; current is the same settled frame. */
    public final VsyncFrame pending = new VsyncFrame();
    public VsyncFrame current = pending;
    public Display display;
    public float refreshRate;
    public volatile boolean enabled;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public final void attach(Context context) {
        instance = this;
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        display = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
        refreshRate = display == null ? 60f : display.getRefreshRate();
        pending.dirty = true;
        update();
    }

    public final void start() {
        enabled = true;
        handler.post(() -> Choreographer.getInstance().postFrameCallback(this));
    }

    public final void stop() {
        enabled = false;
        handler.post(() -> Choreographer.getInstance().removeFrameCallback(this));
    }

    /** Applies a changed target or refresh rate: a new frame time, and options to push again. */
    public final void update() {
        synchronized (lock) {
            if (!pending.dirty) {
                return;
            }
            pending.frameTime = Math.round(1e9 / refreshRate);
            pending.optionsPending = true;
            pending.dirty = false;
        }
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        synchronized (lock) {
            long period = pending.frameTime;
            pending.vsync0 = frameTimeNanos;
            pending.vsync1 = frameTimeNanos + period;
            pending.vsync2 = frameTimeNanos + 2 * period;
            pending.vsync3 = frameTimeNanos + 3 * period;
            pending.phase = 0;
            pending.active = true;
        }
        if (enabled) {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
