/*
 * Fans Android activity lifecycle events out to a shared list of ActivityCallback listeners. init
 * registers one ActivityLifecycleCallbacks with the Application, and addCallback accepts listeners
 * only once that has succeeded. Each lifecycle event then calls the matching method on every
 * non-null listener, in insertion order. The listener list and the registered flag share a single
 * static lock, which both adders and event dispatch hold.
 */
package com.valneria.gpm.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.valneria.gpm.common.ApplicationHelper;
import com.valneria.gpm.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Callbacks for Activity
 */
public final class ActivityCallbackHub {

    /**
     * Starts as the shared immutable empty list and is replaced by an ArrayList on the first
     * accepted add.
     */
    private static List<ActivityCallback> callbacks = Collections.emptyList();
    /**
     * Set to true only when registerCallbacks finds an Application; addCallback checks it before
     * storing anything.
     */
    private static boolean registered = false;

    /**
     * Init must be called before adding callbacks
     *
     * @param ctx Context
     */
    public static void init(Context ctx) {
        // ActivityLifecycleCallbacks require API level 14
        if (Build.VERSION.SDK_INT < 14) {
            // On older releases registered stays false, so every addCallback returns false.
            return;
        }

        synchronized (lock) {
            registerCallbacks(ctx);
        }
    }

    /**
     * Add an ActivityCallback
     *
     * @param callback ActivityCallback instance
     * @return true if callback has been added and init has been called
     * otherwise false
     */
    public static boolean addCallback(ActivityCallback callback) {
        // Before a successful init the callback is dropped, not queued, and false is returned; the
        // caller has to add it again after init.
        synchronized (lock) {
            if (registered) {
                // Collections.emptyList rejects add, so the list is swapped for a mutable one
                // first. After the swap the list holds at least one entry and nothing removes it,
                // so the swap happens once.
                if (callbacks.isEmpty()) {
                    callbacks = new ArrayList<ActivityCallback>();
                }

                // Duplicates and null are accepted; dispatch skips null entries.
                callbacks.add(callback);
            }

            return registered;
        }
    }

    private static void registerCallbacks(Context ctx) {
        // If no Application can be resolved, nothing is registered and registered keeps its
        // earlier value.
        Application app = ApplicationHelper.getApplication(ctx);
        if (app != null) {
            registered = true;
            // Each event logs the activity and then walks the list under the lock. An addCallback
            // from another thread therefore waits until the loop ends, and the list never changes
            // in the middle of an iteration.
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Logger.debug(activity + ".onCreate");

                    // Listeners run while the lock is held, so a slow listener delays other events
                    // and pending adds.
                    synchronized (lock) {
                        for (ActivityCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onCreate(activity, savedInstanceState);
                            }
                        }
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Logger.debug(activity + ".onStart");

                    synchronized (lock) {
                        for (ActivityCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onStart(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Logger.debug(activity + ".onResume");

                    synchronized (lock) {
                        for (ActivityCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onResume(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Logger.debug(activity + ".onPause");

                    synchronized (lock) {
                        for (ActivityCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onPause(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Logger.debug(activity + ".onStop");

                    synchronized (lock) {
                        for (ActivityCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onStop(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    Logger.debug(activity + ".onSaveInstanceState");

                    synchronized (lock) {
                        for (ActivityCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onSaveInstanceState(activity, outState);
                            }
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Logger.debug(activity + ".onDestroy");

                    synchronized (lock) {
                        for (ActivityCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onDestroy(activity);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Initialized with the class before any method can run, so its place after the methods does
     * not matter.
     */
    private static final Object lock = new Object();
}
