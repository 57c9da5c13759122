/*
 * Expanded floating panel that replaces the compact record button and offers back, record,
 * video-manager and UI-visibility controls. onCreate2 inflates the layout by resource name, binds
 * the views, restores the red-dot flag from preferences and applies the current UI-visibility
 * state. onClick routes each tap either to RecorderController or to the recorder protocol. A tap
 * on record subscribes recordStatusListener to "RecordStatus" events 1002 and 1003. Event 1002
 * dismisses this panel and shows RecordDialog in RECORDING; event 1003 dismisses it and switches
 * panels. onDestroy2 saves the red dot and unsubscribes the listener.
 */
package app.fenterix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;
import app.config.PrefsStore;
import app.controller.RecorderController;
import app.dialog.MovableClickFloatPanel;
import app.event.Event;
import app.event.EventBus2;
import app.event.EventListener;
import app.event.EventRequest;
import app.util.AppContext;
import app.util.TaskRunner;

public class ExpandDialog extends MovableClickFloatPanel implements View.OnClickListener {

    public ImageView recordButton;
    public ProgressWheel progressWheel;
    public ProgressBar recordLoading;
    public ImageView redDot;
    public ImageView uiControlButton;
    public TextView uiControlText;

    public Context hostContext;
    /**
     * Static, so every instance shares one value. onCreate2 reloads it from preferences, and
     * handler message 1 and onDestroy2 write it back.
     */
    public static boolean redDotShown;

    public String logTag2 = "PSR ExpandDialog";
    public EventListener recordStatusListener;
    /**
     * updateUiVisibility copies this into RecorderController.uiVisible, so a panel created later
     * (see RecordView.onClick) starts with the same state.
     */
    public boolean uiVisible = true;

    /**
     * Main-looper handler, so messages sent from any thread update views on the UI thread. Message
     * 0 must carry an Integer progress and message 1 a Boolean red-dot flag; the casts throw if
     * the types differ.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int progress = (Integer) msg.obj;
                    LogUtil.i(logTag2, "progress =" + progress);
                    if (progressWheel != null) {
                        // A value of 360 or more counts as finished and hides the wheel. For
                        // example, 359 still shows the wheel at that progress, while 360 hides it.
                        if (progress >= 360) {
                            progressWheel.setVisibility(View.INVISIBLE);
                        } else {
                            progressWheel.setVisibility(View.VISIBLE);
                            progressWheel.setProgress(progress);
                        }
                    }
                    break;
                case 1:
                    boolean isOpenRedDot = (Boolean) msg.obj;
                    LogUtil.i(logTag2, "redDot =" + isOpenRedDot);
                    redDotShown = isOpenRedDot;
                    if (redDotShown) {
                        // redDot is not null-checked here, so message 1 can only be handled once
                        // onCreate2 has bound the view.
                        redDot.setVisibility(View.VISIBLE);
                    } else {
                        redDot.setVisibility(View.GONE);
                    }
                    PrefsStore.instance.saveRedDot(redDotShown);
                    break;
                default:
            }
        }
    };

    {
        // Subscribed only from the record button in onClick, and unsubscribed in onDestroy2.
        recordStatusListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (event != null) {
                    int eventId = event.eventId;
                    if (eventId == 1002) {
                        runOnMainThread(dismissTask);
                        RecorderController controller = RecorderController.getInstance();
                        // ensureRecordDialog makes sure controller.recordDialog exists before it
                        // is shown and used.
                        controller.ensureRecordDialog(hostContext);
                        RecordDialog recordDialog = controller.recordDialog;
                        recordDialog.runOnMainThread(recordDialog.showTask);
                        recordDialog = controller.recordDialog;
                        // The state is set to RECORDING before StateUpdateTask runs, so its
                        // RECORDING branch starts the elapsed-time timer and the pulse animation.
                        recordDialog.state = RecordDialog.RecordState.RECORDING;
                        TaskRunner.execute(new StateUpdateTask(recordDialog));
                    } else if (eventId == 1003) {
                        runOnMainThread(dismissTask);
                        RecorderController.getInstance().switchPanel(hostContext, false);
                    }
                }
            }
        };
    }

    public static boolean setRedDotShown(boolean redDotShown) {
        ExpandDialog.redDotShown = redDotShown;
        return redDotShown;
    }

    public ExpandDialog(Context context) {
        super(context);
        this.hostContext = context;
    }

    @Override
    public void onCreate2() {
        superCalled = true;
        // The layout is looked up by name at runtime, and a null context gives id 0. Removing the
        // old views first keeps a repeated onCreate2 from stacking a second copy of the layout.
        int layoutID = context == null ? 0
                : context.getResources().getIdentifier("psr_layout_float_record_expand",
                        "layout", context.getPackageName());
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(layoutID, container);
        initViews();

        int back_btn = AppContext.getId(context, "ic_back");
        View backButton = container.findViewById(back_btn);
        // The back, record and video-manager buttons are not null-checked, so the layout must
        // contain them. The UI-control button and text are optional and are checked here and in
        // updateUiVisibility.
        backButton.setOnClickListener(this);

        int viewId = AppContext.getId(context, "btn_record");
        recordButton = container.findViewById(viewId);
        recordButton.setOnClickListener(this);

        int video_manager = AppContext.getId(context, "btn_videomanager");
        ImageView videoManagerButton = container.findViewById(video_manager);
        videoManagerButton.setOnClickListener(this);

        int loadingViewId = AppContext.getId(context, "record_loading_icon");
        recordLoading = container.findViewById(loadingViewId);

        int progressId = AppContext.getId(context, "pb_progress");
        progressWheel = container.findViewById(progressId);

        int reddotId = AppContext.getId(context, "red_dot");
        redDot = container.findViewById(reddotId);
        SharedPreferences prefs = PrefsStore.instance.prefs;
        // Missing preferences count as red dot off.
        redDotShown = prefs == null ? false : prefs.getBoolean("is_open_red_dot", false);
        if (redDotShown) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }

        // UI 显隐控制
        int uiControlId = AppContext.getId(context, "btn_ui_control");
        uiControlButton = container.findViewById(uiControlId);
        if (uiControlButton != null) {
            uiControlButton.setOnClickListener(this);
        }
        uiControlText = container.findViewById(AppContext.getId(context, "text_ui_control"));

        // Each creation resets the loading indicator to hidden and makes the record button
        // clickable again.
        recordLoading.setVisibility(View.GONE);
        recordButton.setClickable(true);

        // Turns on outside-touch reporting for the window and marks the panel to dismiss on such
        // touches. The check limits this to the first time it runs.
        if (dismissOnTouchOutside != true) {
            getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            dismissOnTouchOutside = true;
        }

        // When feature switch 100005 is on, the panel cannot be dragged.
        if (UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false)) {
            lockDrag();
        }

        // Reapplies a visibility value set before creation (for example from RecordView), now that
        // the button and text exist.
        updateUiVisibility(uiVisible);
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        PrefsStore.instance.saveRedDot(redDotShown);

        // Removes the listener from the same event ids that onClick subscribes it to.
        EventBus2.unsubscribe(recordStatusListener,
                new EventRequest("RecordStatus", null),
                1002,
                1003);
    }

    @Override
    public void onStop2() {
        this.superCalled = true;
        savePosition();
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        // Every button except the UI toggle is disabled for 500 ms to absorb double taps. The
        // toggle stays responsive, so each tap flips the state.
        if (viewId != AppContext.getId(context, "btn_ui_control")) {
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
        }
        if (viewId == AppContext.getId(context, "ic_back")) {
            runOnMainThread(dismissTask);
            RecorderController controller = RecorderController.getInstance();
            controller.switchPanel(hostContext, false);
        } else if (viewId == AppContext.getId(context, "btn_record")) {
            // Subscribing before the recording starts means status events sent during start-up are
            // already caught.
            EventBus2.subscribe(recordStatusListener, "RecordStatus",
                    1002,
                    1003);
            // Feature switch 100023 chooses between starting through RecordControllerActivity with
            // code 2 and calling prepareRecordEnv(2) directly.
            if (UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, false)) {
                RecordControllerActivity.start(2, hostContext);
            } else {
                recorder.prepareRecordEnv(2);
            }
        } else if (viewId == AppContext.getId(context, "btn_videomanager")) {
            recorder.dispatchResult(4, 0, "");
        } else if (viewId == AppContext.getId(context, "btn_ui_control")) {
            // The local state is updated first, then result 7 reports "1" for visible or "0" for
            // hidden to the recorder.
            boolean nextVisible = !uiVisible;
            updateUiVisibility(nextVisible);
            recorder.dispatchResult(7, 0, nextVisible ? "1" : "0");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it never reaches the base panel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When the UI is visible, the control offers hiding (hide icon and text), and the reverse when
     * it is hidden. The state is also stored in RecorderController so it survives re-creating the
     * panel.
     */
    public void updateUiVisibility(boolean visible) {
        if (visible) {
            if (uiControlButton != null) {
                uiControlButton.setImageResource(AppContext.getDrawableId(hostContext, "psr_ic_hide_ui"));
            }
            if (uiControlText != null) {
                uiControlText.setText(AppContext.getString(hostContext, "psr_title_float_window_hide_ui"));
            }
        } else {
            if (uiControlButton != null) {
                uiControlButton.setImageResource(AppContext.getDrawableId(hostContext, "psr_ic_show_ui"));
            }
            if (uiControlText != null) {
                uiControlText.setText(AppContext.getString(hostContext, "psr_title_float_window_show_ui"));
            }
        }
        uiVisible = visible;
        RecorderController.getInstance().uiVisible = uiVisible;
    }
}
