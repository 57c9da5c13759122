/*
 * Tracks the activities whose lifecycle callbacks it receives, keyed by task id and then by each
 * activity's hashCode. It folds them into a state of 3 or 4 that it reports to native code through
 * onStateChanged. Each callback records a code from 1 (created) to 6 (destroyed). A resume
 * re-evaluates at once, while a pause defers evaluation by two seconds and schedules an
 * AppObserverTask on a daemon timer. Recording and evaluation are both synchronized on this
 * object, so main-thread callbacks and timer work do not interleave.
 */
package com.mediatek.magt;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Timer;

class AppObserver implements Application.ActivityLifecycleCallbacks {
    /**
     * The initial value is 3, so an evaluation that also yields 3 reports nothing. The first
     * report can only be a change to 4.
     */
    public int state = 3;
    public long deferUntil = 0;
    public int threadId = 0;
    public final HashMap<Integer, HashMap<Integer, ActivityTaskTracker>> taskMaps = new HashMap<>();
    private final Timer timer = new Timer(true);

    public native void onStateChanged(int packageId, int state);

    public final synchronized void updateState() {
        // While a pause's two-second window is open, calls return without evaluating.
        if (System.currentTimeMillis() >= deferUntil) {
            int newState = 0;
            int packageId = 0;
            for (HashMap<Integer, ActivityTaskTracker> taskList: this.taskMaps.values()) {
                for (ActivityTaskTracker tracker: taskList.values()) {
                    int tempState = ValueConverter.toZeroBased(tracker.state);
                    int activeNum = 1;
                    // Created, started and resumed activities always count as active
                    if (tempState != 0 && tempState != 1 && tempState != 2) {
                        int[] counts = tracker.counters;
                        // For example, a tracker outside states 0-2 with counters {2, 1} counts 0,
                        // while one with {1, 2} still counts 1.
                        if (counts[1] <= counts[0])
                            activeNum = 0;
                    }
                    if(activeNum > 0)
                        packageId = tracker.taskId;
                    newState += activeNum;
                }
            }
            // Any active tracker gives 3 and none gives 4. Native code is told only when the
            // result differs from the stored state.
            newState = (newState > 0)? 3: 4;
            if (this.state != newState) {
                this.state = newState;
                onStateChanged(packageId, ValueConverter.toZeroBased(newState));
            }
        }
    }

    public final synchronized void recordActivityEvent(Activity activity, int state) {
        int taskId = activity.getTaskId();
        int hashId = activity.hashCode();
        // A destroy removes only that activity's tracker. Its task map stays behind and, once
        // empty, adds nothing to the count; no re-evaluation runs.
        if (state == 6){
            if (this.taskMaps.get(taskId) != null){
              this.taskMaps.get(taskId).remove(hashId);
            }
        } else if (!this.taskMaps.containsKey(taskId)){
            HashMap<Integer, ActivityTaskTracker> tempTaskMap = new HashMap<>();
            ActivityTaskTracker tempApp = new ActivityTaskTracker(activity, state);
            tempTaskMap.put(hashId, tempApp);
            this.taskMaps.put(taskId, tempTaskMap);
        } else {
            HashMap<Integer, ActivityTaskTracker> tempTaskMap = this.taskMaps.get(taskId);
            if (!tempTaskMap.containsKey(hashId)){
                tempTaskMap.put(hashId, new ActivityTaskTracker(activity, state));
            } else {
                ActivityTaskTracker tempApp = tempTaskMap.get(hashId);
                tempApp.updateState(state);
            }
        }
        long now = System.currentTimeMillis();
        switch (state) {
            case 0:
                throw null;
            case 3:
                this.deferUntil = now;
                updateState();
                break;
            case 4:
                // After a pause, re-evaluate only once a 2 second grace period has passed
                this.deferUntil = 2000 + now;
                this.timer.schedule(new AppObserverTask(this), 2000);
                break;
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        recordActivityEvent(activity, 1);
    }

    public void onActivityStarted(Activity activity) {
       recordActivityEvent(activity, 2);
    }

    public void onActivityResumed(Activity activity) {
        recordActivityEvent(activity, 3);
        int threadId = 0;
        // Both branches leave this.threadId equal to the value MAGTService.getThreadId() returns
        // on this resume.
        if (this.threadId == 0){
          threadId = MAGTService.getThreadId();
          this.threadId = threadId;
        }else{
          threadId = MAGTService.getThreadId();
          if (this.threadId != threadId){
            this.threadId = threadId;
          }
        }
    }

    public void onActivityPaused(Activity activity) {
        recordActivityEvent(activity, 4);
    }

    public void onActivityStopped(Activity activity) {
        recordActivityEvent(activity, 5);
    }

    public void onActivityDestroyed(Activity activity) {
        recordActivityEvent(activity, 6);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
