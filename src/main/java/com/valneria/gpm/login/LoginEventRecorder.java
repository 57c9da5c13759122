/*
 * Collects stage events of named login flows and hands each flow's accumulated events to one
 * callback as a flat string map. setup must run first, and postStepEvent throws until it has. A
 * flow is reported when a failure or finishing stage arrives, or, once an activity stops, from the
 * handler thread. Extra parameters added per flow are merged into that flow's next report and then
 * cleared.
 */
package com.valneria.gpm.login;

import android.app.Activity;
import android.os.Handler;

import com.valneria.gpm.lifecycle.ActivityCallback;
import com.valneria.gpm.lifecycle.ActivityCallbackHub;
import com.valneria.gpm.util.MapFactory;
import com.valneria.gpm.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginEventRecorder {
    private static EventStore events = new EventStore();
    private static Map<String, Map<String, String>> extraParams = new ConcurrentHashMap<>();
    private static Callback callback = null;
    private static Handler handler = null;

    public static void setup(Handler handler, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("reportHints can not be null");
        } else {
            LoginEventRecorder.handler = handler;
            LoginEventRecorder.callback = callback;
            LoginEvent.preload();
            ActivityCallback ac = new ActivityCallback() {
                @Override
                public void onActivityStopped(Activity activity) {
                    super.onActivityStopped(activity);

                    try {
                        LoginEventRecorder.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Report pending flows when the app goes to background; stop at the first one still waiting
                                    for (String name : new ArrayList<>(LoginEventRecorder.events.getNames())) {
                                        LoginEvent latest = LoginEventRecorder.events.getLatest(name);
                                        if (latest == null || latest.nextStageNeedAuthorize) {
                                            return;
                                        }

                                        List<LoginEvent> backLoginEvents = LoginEventRecorder.events.drainEvents(name);
                                        LoginEventRecorder.callback.onReport(name, LoginEventRecorder.buildReport(name, backLoginEvents, true));
                                    }
                                } catch (Throwable e) {
                                    Logger.debug("CallRecorder onActivityStopped exception: " + e);
                                }

                            }
                        });
                    } catch (Throwable e) {
                        // Failures to post, such as with a null handler, are ignored so the
                        // lifecycle callback does not throw.
                        ;
                    }

                }
            };
            ActivityCallbackHub.addCallback(ac);
        }
    }

    public static void postStepEvent(String name, int stage, boolean succeeded, boolean finished, String extraMsg, boolean nextStageNeedAuthorize) {
        if (callback == null) {
            throw new IllegalStateException("LoginEventRecorder has not initialized yet");
        } else {
            LoginEvent event = new LoginEvent(name, stage, succeeded, finished, extraMsg, nextStageNeedAuthorize);
            Logger.debug("postStepEvent Record " + event);

            try {
                events.add(name, event);
                if (event.shouldReport()) {
                    if (event.succeeded) {
                        Logger.logCode(3, "SetEvent");
                    } else {
                        Logger.logCode(2, "SetEvent");
                    }

                    // The drained list includes the event just added, so a failure report also
                    // carries every earlier stage of the flow.
                    List<LoginEvent> loginEvents = events.takeEvents(name);
                    callback.onReport(name, buildReport(name, loginEvents, false));
                } else {
                    Logger.logCode(1, "SetEvent");
                }
            } catch (Exception e) {
                // Storage or callback errors end up here and are not rethrown to the caller.
                Logger.error(e, "Record event failed");
            }

        }
    }

    /**
     * The first map given for a name is stored itself, so later putAll calls and the clear after a
     * report act on the caller's map; ConcurrentHashMap rejects a null name or map.
     */
    public static void addExtraParams(String name, Map<String, String> params) {
        if (extraParams != null) {
            Map<String, String> map = extraParams.get(name);
            if (map != null) {
                map.putAll(params);
            } else {
                extraParams.put(name, params);
            }
        }

    }

    /**
     * Builds an isBack entry plus s<stage> and t<stage> per event, e.g. stage 2 succeeding with
     * msg ok after 300 ms gives s2=true_ok and t2=300; a null msg prints as null, and a repeated
     * stage keeps the later event's values.
     */
    private static Map<String, String> buildReport(String name, List<LoginEvent> events, boolean isBack) {
        // An empty list returns before the extras are touched, so they wait for a non-empty
        // report.
        if (events.isEmpty()) {
            return Collections.emptyMap();
        } else {
            int extra = extraParams.get(name) != null ? extraParams.get(name).size() : 0;
            Map<String, String> report = MapFactory.create(1 + 2 * events.size() + extra);
            report.put("isBack", String.valueOf(isBack ? 1 : 0));

            for (LoginEvent event : events) {
                report.put("s" + event.stage, event.succeeded + "_" + event.extraMsg);
                report.put("t" + event.stage, String.valueOf(event.delayFromLastStage));
            }

            Map<String, String> extraMap = extraParams.get(name);
            if (extraMap != null) {
                // Extras go in after the stage keys, so an extra with the same key wins, and they
                // are cleared so each set goes into one report only.
                report.putAll(extraMap);
                extraMap.clear();
            }

            return report;
        }
    }

    public interface Callback {
        void onReport(String eventName, Map<String, String> map);
    }
}
