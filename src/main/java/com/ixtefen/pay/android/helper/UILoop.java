/*
 * Lazily creates one process-wide object that wraps a Handler on the main looper. Any thread can
 * use it to run Runnables on the UI thread, either immediately or after a delay, or to remove
 * pending ones.
 */
package com.ixtefen.pay.android.helper;

import android.os.Handler;
import android.os.Looper;

public class UILoop {

    private static volatile UILoop INSTANCE;

    /**
     * Get or create the singleton instance.
     */
    public static UILoop getInstance() {

        // Double-checked locking: the volatile field makes other threads see a fully built
        // instance, and the second null check inside the lock stops two racing threads from each
        // creating one.
        if (INSTANCE == null) {
            synchronized (UILoop.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UILoop();
                }
            }
        }
        return INSTANCE;
    }

    private final Handler uiHandler;

    private UILoop() {
        // Handler bound to the main thread.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public void post(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public void delayPost(Runnable runnable, int delayInMillis) {
        uiHandler.postDelayed(runnable, delayInMillis);
    }

    /**
     * Removes only pending posts of this same Runnable instance, so callers must keep the
     * reference they posted.
     */
    public void cancelPost(Runnable runnable) {
        uiHandler.removeCallbacks(runnable);
    }


    public static void enqueue(Runnable runnable) {
        getInstance().post(runnable);
    }

}
