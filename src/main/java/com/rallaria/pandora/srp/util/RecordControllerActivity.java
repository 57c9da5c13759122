/*
 * Runs one recorder command inside its own activity, using the manager ScreenRecordAssistant
 * holds. A prepare command keeps the activity open so the result of the capture request it starts
 * arrives in onActivityResult and is passed on. Every other path finishes at once, including a
 * missing manager or an unknown code.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

/**
 * A transparent activity that runs a recorder command in its own window (enableActivityLayer):
 * code 1 or 2 prepares a recording of that type, and the capture prompt's answer comes back here;
 * code 103 stops recording (reason 14).
 */
public class RecordControllerActivity extends Activity {
    public static final String EXTRA_CODE = "code";

    /**
     * Same as start, for callers holding an Activity.
     */
    public static void launch(int code, Activity activity) {
        start(code, activity);
    }

    public static void start(int code, Context context) {
        Intent intent = new Intent(context, RecordControllerActivity.class).putExtra(EXTRA_CODE, code);
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IRecorderProtocol recorder = ScreenRecordAssistant.mScreenRecordMgr;
        // A missing extra reads as 0, which matches no command and just finishes.
        int code = getIntent().getIntExtra(EXTRA_CODE, 0);
        if (recorder != null && (code == 1 || code == 2)) {
            recorder.initRecordEnv(this);
            recorder.prepareRecordEnv(code);
            // Returns without finish so the activity stays alive to receive the capture result.
            return;
        }
        if (recorder != null && code == 103) {
            // Other codes, and a null recorder, fall through to finish with no command.
            recorder.stopRecord(14);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IRecorderProtocol recorder = ScreenRecordAssistant.mScreenRecordMgr;
        if (recorder != null) {
            recorder.handleActivityResult(requestCode, resultCode, data);
        }
        // Finishes even when no recorder is present to take the result.
        finish();
    }
}
