/*
 * Exercises the native-library recorder that initScreenRecord picks when high performance is
 * enabled first, plus the native log call, the message filter and the forwarding of record results
 * to PxNative. The first test walks the recorder from its environment checks and the
 * screen-capture prompt through startRecord to the native finish callback. It fakes the finished
 * file and its metadata along the way.
 */
package com.rallaria.pandora.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;

import app.common.RecordState;
import app.screen.record.service.RecordService;
import app.support.RecordPathProvider;
import com.pixui.PxNative;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.UnitySendMessageFilter;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.NDKHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The native high-performance recorder (its library is the host's), the native log, the Unity filter and PixUI delivery. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordMgrTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Turns off key 100021, the flag that enableHighPerformance(true) sets, so tests that run
     * later in the process initialise the non-native recorder again.
     */
    @After
    public void tearDown() {
        UserSettings.put(100021, false);
    }

    @Test
    public void nativeRecorderAsksPermissionAndReportsTheMovedFile() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecordPathProvider.rootDir = null;
        // Enabled before init, so init picks ScreenRecordMgr and loads the native library.
        ScreenRecordAssistant.enableHighPerformance(true);
        ScreenRecordAssistant.initScreenRecord(host);
        assertTrue(NDKHelper.isLoaded());
        ScreenRecordMgr mgr = (ScreenRecordMgr) ScreenRecordAssistant.mScreenRecordMgr;

        // no listener and no prompt activity: nothing is reported, nothing throws
        mgr.prepareRecordEnv(2);
        ScreenRecordAssistant.setScreenRecordListener((id, code, info) -> events.add(id + "," + code + "," + info));
        // With an impossible free-space minimum the check fails and reports -19 with empty info.
        // The report goes under id 1, not the caller's id 2. The minimum is lowered again right
        // after.
        mgr.setMinAvailableSpaceMB(Integer.MAX_VALUE);
        mgr.prepareRecordEnv(2);
        mgr.setMinAvailableSpaceMB(0);
        assertEquals("[1,-19,]", events.toString());

        // Registering the capture prompt's activity lets prepareRecordEnv start it for result with
        // request code 111.
        Intent prompt = host.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(prompt.getComponent());
        mgr.prepareRecordEnv(2);
        assertEquals(111, shadowOf(host).getNextStartedActivityForResult().requestCode);
        // The cancelled result comes first and changes nothing that is asserted. The OK result,
        // even with an empty intent, places outputDir in folder 2's TMP subfolder.
        ScreenRecordAssistant.onActivityResult(111, Activity.RESULT_CANCELED, null);
        ScreenRecordAssistant.onActivityResult(111, Activity.RESULT_OK, new Intent());
        assertTrue(mgr.outputDir.contains("/2/TMP/"));
        mgr.startRecord();

        // the native encoder finishes the file and calls the listener it was given
        File tmp = new File(mgr.outputDir);
        // Creates the file the native encoder would write, then gives its final path (without
        // TMP/) a 4000 ms duration and a 100x50 frame.
        assertTrue(tmp.createNewFile());
        String dest = tmp.getPath().replace("TMP/", "");
        ShadowMediaMetadataRetriever.addMetadata(dest, 9, "4000");
        ShadowMediaMetadataRetriever.addFrame(dest, 0, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        events.clear();
        // Result 1000 moves the file out of TMP and sets state 103. It reports JSON with the path,
        // type 2, a duration of 4.0, an rts field and a cover named after its size.
        mgr.recordListener.onRecordResult(2, 1000, tmp.getPath());
        assertEquals(103, RecordState.state);
        assertFalse(tmp.exists());
        assertTrue(new File(dest).exists());
        JSONObject info = new JSONObject(events.get(0).substring("2,1000,".length()));
        assertEquals(dest, info.getString("path"));
        assertEquals(2, info.getInt("type"));
        assertEquals(4.0, info.getDouble("duration"), 0);
        assertTrue(info.has("rts"));
        assertTrue(info.getString("cover").endsWith("_100x50.png"));
        mgr.stopRecord(14);
        RecordState.reset();
    }

    @Test
    public void nativeLogUnityFilterAndPixUiMessages() throws Exception {
        Logger.log("sent to the native log", 0);
        // messages are held back only for the "codm" build
        UnitySendMessageFilter.setCurSignal(UnitySendMessageFilter.SIG_ENQUEUE);
        // Returns false even though the enqueue signal is set, so the message is not held back in
        // this build.
        assertFalse(UnitySendMessageFilter.dealMsgWithSignal("{}"));
        UnitySendMessageFilter.setCurSignal(UnitySendMessageFilter.SIG_NONE);

        ScreenRecordAssistant.initScreenRecord(Robolectric.buildActivity(Activity.class).setup().get());
        // From here on, record results go to PxNative.messages as "id,code,info". The list is
        // static, so it is cleared first.
        ScreenRecordAssistant.setScreenRecordListenerForPixUI();
        PxNative.messages.clear();
        RecordService.recordListener.onRecordResult(1, -15, "cancel");
        assertEquals("[1,-15,cancel]", PxNative.messages.toString());
    }
}
