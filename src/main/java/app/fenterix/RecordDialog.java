/*
 * Compact floating record panel that owns a RecordView holding its widgets, timers and animation.
 * The constructor builds the view, starts in INIT and subscribes statusListener to "RecordStatus"
 * events 1000 and 1001. Event 1000 moves the panel to PREVIEW and starts the hint countdown; event
 * 1001 returns it to INIT; both hand off to StateUpdateTask. onCreate2 inflates the layout, places
 * the window and binds the widgets into RecordView, marking it ready. onDestroy2 cancels the tick
 * timer and unsubscribes.
 */
package app.fenterix;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import app.config.PrefsStore;
import app.dialog.MovableClickFloatPanel;
import app.event.Event;
import app.event.EventBus2;
import app.event.EventListener;
import app.event.EventRequest;
import app.util.AppContext;
import app.timer.RepeatingTimer;
import com.rallaria.pandora.srp.util.StringUtils;
import app.util.TaskRunner;

public class RecordDialog extends MovableClickFloatPanel {
    public String logTag3 = "PSR RecordDialog";

    /**
     * Static and shared by all instances. StateUpdateTask reloads it from preferences on every
     * INIT run.
     */
    public static boolean redDotOn;

    public static boolean setRedDotOn(boolean redDotOn) {
        RecordDialog.redDotOn = redDotOn;
        return redDotOn;
    }
    public enum RecordState {
        INIT,
        RECORDING,
        ENCODING,
        PREVIEW
    }

    public RecordView recordView;
    public RecordState state;
    /**
     * The state the last complete StateUpdateTask run finished with. The ENCODING branch acts only
     * when this is RECORDING.
     */
    public RecordState lastState;
    public EventListener statusListener;
    /**
     * Counts rounds of handler message 2. It is never reset, so the hint countdown runs its three
     * rounds once per dialog.
     */
    public int hintShownCount = 0;
    /**
     * True means not subscribed. registerStatusListener subscribes only while it is true and
     * clears it; onDestroy2 unsubscribes only while it is false and sets it back. This keeps each
     * subscription paired with exactly one unsubscription.
     */
    public boolean listening = true;
    /**
     * When true, onStart2 reports result 1 with code 1005 to the recorder each time the panel
     * starts.
     */
    public boolean shownNotified = false;

    /**
     * Works like ExpandDialog's handler, except the wheel becomes GONE at 360. The widgets inside
     * recordView are null-checked because they are bound only in onCreate2.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int progress = (Integer) msg.obj;
                    LogUtil.i(logTag3, "progress =" + progress);
                    if (recordView.progressWheel != null) {
                        if (progress >= 360) {
                            recordView.progressWheel.setVisibility(View.GONE);
                        } else {
                            recordView.progressWheel.setVisibility(View.VISIBLE);
                            recordView.progressWheel.setProgress(progress);
                        }
                    }
                    break;
                case 1:
                    boolean isOpenRedDot = (Boolean) msg.obj;
                    LogUtil.i(logTag3, "redDot =" + isOpenRedDot);
                    redDotOn = isOpenRedDot;
                    if (recordView.redDot != null) {
                        recordView.redDot.setVisibility(redDotOn ? View.VISIBLE : View.GONE);
                    }
                    PrefsStore.instance.saveRedDot(redDotOn);
                    break;
                case 2:
                    if (recordView.statusText != null) {
                        // Message 2 keeps the status text visible and reposts itself every second.
                        // For example, counts 0, 1 and 2 show the text and reschedule; at count 3
                        // the text is hidden, about three seconds after the first message.
                        if (hintShownCount < 3) {
                            if (recordView.statusText.getVisibility() != View.VISIBLE) {
                                recordView.showStatusText(true);
                            }
                            hintShownCount++;
                            this.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            recordView.showStatusText(false);
                        }
                    }
                default:
            }
        }

    };

    {
        statusListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (event != null) {
                    int eventId = event.eventId;
                    if (eventId == 1000) {
                        // recordView.dialog is this dialog, so this moves it to PREVIEW.
                        recordView.dialog.state = RecordDialog.RecordState.PREVIEW;
                        TaskRunner.execute(new StateUpdateTask(recordView.dialog));
                        // Starts the status-hint countdown handled by message 2.
                        Message message = Message.obtain();
                        message.what = 2;
                        message.obj = null;
                        RecordDialog.this.handler.sendMessage(message);
                    } else if (eventId == 1001) {
                        RecordDialog.this.state = RecordDialog.RecordState.INIT;
                        TaskRunner.execute(new StateUpdateTask(RecordDialog.this));
                    }
                }
            }
        };
    }

    /**
     * Subscribing in the constructor means status events are tracked from creation, not from the
     * first show.
     */
    public RecordDialog(Context context, RecordView.Callback2 callback) {
        super(context);
        recordView = new RecordView(this, context, callback);
        state = RecordState.INIT;
        lastState = state;
        registerStatusListener();
    }

    @Override
    public void onCreate2() {
        this.superCalled = true;
        int layoutID = this.context == null ? 0
                : this.context.getResources().getIdentifier("psr_layout_float_record",
                        "layout", this.context.getPackageName());
        final LayoutInflater inflater = LayoutInflater.from(this.container.getContext());
        this.container.removeAllViews();
        inflater.inflate(layoutID, this.container);
        initViews();

        RecordView view = recordView;
        DefaultSettings flags = DefaultSettings.getInstance();
        String xKey = flags.getProperty("x");
        String yKey = flags.getProperty("y");
        // The flags' "x" and "y" properties hold the position ratios themselves, with 0 as the
        // default, as in DefaultSettings.getDefaultManualRecorderPosition. The y ratio is flipped
        // as 1 − ratio before use.
        float ratioX = StringUtils.transStringToSafe(xKey, 0.0f);
        float ratioY = StringUtils.transStringToSafe(yKey, 0.0f);
        PointF point = new PointF(ratioX, 1.0f - ratioY);
        Point pos = loadSavedPosition();

        Context appCtx = view.context.getApplicationContext();
        WindowManager wm = (WindowManager) appCtx.getSystemService("window");
        WindowManager.LayoutParams params = view.dialog.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Without a saved position, ratios in [0, 1] place the panel's center on screen; larger values are pixels
        if (pos.x == -1 || pos.y == -1) {
            int w;
            int h;
            if (point.x < 0.0f) {
                params.x = 0;
            } else if (point.x <= 1.0f) {
                w = view.dialog.container.getMeasuredWidth();
                float centerX = metrics.widthPixels * point.x;
                params.x = (int) (centerX - w / 2);
                if (params.x < 0) {
                    params.x = 0;
                }
            } else {
                params.x = (int) point.x;
            }

            // A negative flipped y, from a stored ratio above 1, puts the panel flush with the
            // bottom edge at heightPixels minus the measured height.
            if (point.y < 0.0f) {
                h = view.dialog.container.getMeasuredHeight();
                params.y = metrics.heightPixels - h;
            } else if (point.y <= 1.0f) {
                h = view.dialog.container.getMeasuredHeight();
                float centerY = metrics.heightPixels * point.y;
                params.y = (int) (centerY - h / 2);
                if (params.y < 0) {
                    params.y = 0;
                }
            } else {
                params.y = (int) point.y;
            }
        } else if (pos.equals(0, 0)) {
            params.x = 0;
            params.y = 0;
        } else {
            params.x = pos.x;
            params.y = pos.y;
        }

        if (UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false)) {
            lockDrag();
        }

        // The widgets are bound into RecordView only here. ready tells StateUpdateTask the view
        // fields are now usable.
        View parent = this.container;
        view.rootLayout = parent.findViewById(AppContext.getId(view.context, "record_layout"));
        // Taps on the root layout go to RecordView.onClick, which acts according to state.
        view.rootLayout.setOnClickListener(view);
        view.progressWheel = parent.findViewById(AppContext.getId(view.context, "pb_progress"));
        view.recordIcon = parent.findViewById(AppContext.getId(view.context, "img_record_start"));
        view.redDot = parent.findViewById(AppContext.getId(view.context, "red_dot"));
        view.encodingProgress = parent.findViewById(AppContext.getId(view.context, "record_encoding_progress_bar"));
        view.statusText = parent.findViewById(AppContext.getId(view.context, "txt_status"));
        view.ready = true;
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        // Cancelling the tick timer stops PeriodicTickListener from touching the view after
        // destruction.
        RepeatingTimer tickTask = recordView.tickTask;
        if (tickTask != null) {
            RepeatingTimer.cancel(tickTask);
        }

        // Still true means never subscribed or already unsubscribed, so there is nothing to
        // remove.
        if (listening) {
            return;
        }
        listening = true;
        EventBus2.unsubscribe(statusListener,
                new EventRequest("RecordStatus", null),
                1000,
                1001);
    }

    @Override
    public void onStart2() {
        super.onStart2();
        if (shownNotified) {
            IRecorderProtocol protocol = recorder;
            if (protocol != null) {
                protocol.dispatchResult(1, 1005, "float record dialog showed");
            }
        }
    }

    @Override
    public void onStop2() {
        this.superCalled = true;
        savePosition();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the panel is not closed by it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Guarded by listening, so calling it again does not subscribe the listener twice.
     */
    public final void registerStatusListener() {
        if (!listening) {
            return;
        }
        listening = false;
        EventBus2.subscribe(statusListener, "RecordStatus",
                1000,
                1001);
    }
}
