/*
 * Applies RecordDialog.state to the compact record view's widgets. First it switches the overall
 * look between recording and idle. Then a per-state branch starts or stops the elapsed-time timer
 * and pulse, shows the encoding tip, or schedules a preview click. Finally it stores the state as
 * lastState, which the next ENCODING run checks.
 */
package app.fenterix;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import app.config.PrefsStore;
import app.util.AppContext;
import app.timer.RepeatingTimer;
import app.util.TaskRunner;

public class StateUpdateTask implements Runnable {
    public final RecordDialog dialog;

    public StateUpdateTask(RecordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        RecordView view = dialog.recordView;
        if (dialog.state != RecordDialog.RecordState.INIT) {
            // The recording flag makes the recording look apply only once while the state stays
            // outside INIT. The idle look waits for ready, which is set at the end of
            // RecordDialog.onCreate2; before that the widgets are null.
            if (!view.recording) {
                view.recording = true;
                view.rootLayout.setBackgroundResource(AppContext.getDrawableId(view.context, "psr_recording_background"));
                view.progressWheel.setVisibility(View.GONE);
                view.recordIcon.setImageResource(AppContext.getDrawableId(view.context, "psr_ic_recording"));
                view.redDot.setVisibility(View.GONE);
                view.encodingProgress.setVisibility(View.GONE);
                view.setStatusHighlight(true);
                view.statusText.setText("");
                view.statusText.setVisibility(View.VISIBLE);
            }
        } else if (view.ready) {
            view.recording = false;
            view.rootLayout.setBackgroundResource(android.R.color.transparent);
            view.progressWheel.setVisibility(View.VISIBLE);
            view.recordIcon.setImageResource(AppContext.getDrawableId(view.context, "psr_ic_record_front"));
            view.recordIcon.setVisibility(View.VISIBLE);
            view.redDot.setVisibility(View.GONE);
            view.encodingProgress.setVisibility(View.GONE);
            view.setStatusHighlight(false);
            view.statusText.setText(AppContext.getString(view.context, "psr_record_warn_finish"));
            view.statusText.setVisibility(View.GONE);
            view.stopPulse();
        }
        switch (dialog.state) {
            case INIT:
                SharedPreferences prefs = PrefsStore.instance.prefs;
                // Missing preferences count as red dot off.
                RecordDialog.setRedDotOn(prefs == null ? false : prefs.getBoolean("is_open_red_dot", false));
                if (view.redDot != null) {
                    view.redDot.setVisibility(RecordDialog.redDotOn ? View.VISIBLE : View.GONE);
                }
                break;

            case RECORDING:
                view.encodingProgress.setVisibility(View.GONE);
                view.recordIcon.setVisibility(View.VISIBLE);
                // The old timer is cancelled before a new one is scheduled, so only one
                // ElapsedTimeListener writes the text. startTime is the base it measures elapsed
                // time from.
                view.cancelTimeout();
                view.startTime = System.currentTimeMillis();
                view.timeoutTask = RepeatingTimer.schedule(1000L, 0L, new ElapsedTimeListener(view));
                // Alpha swings from 1.0 to 0.2 over 1200 ms, reversing without end, until
                // stopPulse or RecordView.onClick stops it.
                if (view.pulseAnimator != null) {
                    view.pulseAnimator.cancel();
                }
                view.pulseAnimator = ObjectAnimator.ofFloat(view.recordIcon, "alpha", 1.0f, 0.2f);
                view.pulseAnimator.setDuration(1200L);
                view.pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                view.pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                view.pulseAnimator.start();
                break;

            case ENCODING:
                // Only a recording that just ended switches to the encoding UI; the last state stays unchanged otherwise
                if (dialog.lastState != RecordDialog.RecordState.RECORDING) {
                    return;
                }
                // Stops the elapsed-time timer so it no longer writes the time over the encoding
                // tip.
                view.cancelTimeout();
                view.encodingProgress.setVisibility(View.GONE);
                view.recordIcon.setVisibility(View.GONE);
                String txt = AppContext.getString(view.context, "psr_encoding_tips");
                view.showStatusText(true);
                // An empty tip string leaves the previous text and highlight in place.
                if (!TextUtils.isEmpty(txt)) {
                    view.statusText.setText(txt);
                    view.setStatusHighlight(false);
                }
                break;

            case PREVIEW:
                view.cancelTimeout();
                view.encodingProgress.setVisibility(View.GONE);
                view.recordIcon.setVisibility(View.VISIBLE);
                // After 100 ms a synthetic tap on the root layout runs RecordView.onClick in
                // PREVIEW, which switches panels through the callback.
                TaskRunner.handler.postDelayed(new ViewClickTask(view), 100L);
                break;

            default:
        }
        dialog.lastState = dialog.state;
    }
}
