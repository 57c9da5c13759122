/*
 * Covers the assistant's static entry points: initialising against an activity, the result
 * listener and how it moves RecordState, lifecycle reactions, stored settings, runtime
 * permissions, URI helpers, info calls and logging. Most tests start from initWithListener, which
 * collects each report as "id,code,info" in order. Reports here arrive before the calls return, so
 * lists are checked without waiting. Static state such as RecordState, the settings cache and
 * FileProvider's roots is reset by hand wherever a test changes it.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.common.RecordState;
import app.controller.RecorderController;
import app.fenterix.PermissionRequestTask;
import app.fenterix.RuntimePermissionDialog;
import app.log.core.Logger2;
import app.recorder.ScreenRecorder;
import app.screen.record.service.RecordService;
import app.support.RecordPathProvider;
import app.util.TaskRunner;
import app.video.VideoResolution;
import com.evrivel.ue4.GameActivity;
import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The engine's entry points: init, listener, lifecycle, settings, permissions, URIs, info, and the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordAssistantTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Builds and resumes an activity, clears the static path root, initialises the assistant on
     * the activity and installs the collecting listener. It returns the controller so tests can
     * drive the lifecycle.
     */
    private ActivityController<Activity> initWithListener() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        RecordPathProvider.rootDir = null;
        ScreenRecordAssistant.initScreenRecord(controller.get());
        ScreenRecordAssistant.setScreenRecordListener((id, code, info) -> events.add(id + "," + code + "," + info));
        return controller;
    }

    /**
     * The settings cache and FileProvider's roots (this test's files folder) live for the process:
     * later tests start from the defaults and their own folder.
     */
    @After
    public void forgetSettingsAndFileProviderRoots() {
        ReflectionHelpers.<android.util.SparseArray<?>>getStaticField(UserSettings.class, "mUserSettingCache").clear();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Launching the game activity is enough to initialise: the assistant and RecorderController
     * share one ScreenRecorder, and TaskRunner keeps the game activity.
     */
    @Test
    public void gameStartInitialisesTheRecorder() {
        com.evrivel.ue4.StartHost.display();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(ScreenRecordAssistant.mScreenRecordMgr instanceof ScreenRecorder);
        assertSame(ScreenRecordAssistant.mScreenRecordMgr, RecorderController.recorder);
        assertSame(game, TaskRunner.activity);
    }

    /**
     * Results drive RecordState: 1002 gives 102, which isRecording counts as recording; -18 gives
     * 103; -15 returns to 100. The listener receives each result unchanged.
     */
    @Test
    public void listenerKeepsRecordStateAndLifecycleStopsRecording() {
        ActivityController<Activity> controller = initWithListener();
        RecordService.recordListener.onRecordResult(1, 1002, "{}");
        assertEquals(102, RecordState.state);
        assertTrue(ScreenRecordAssistant.isRecording());
        RecordService.recordListener.onRecordResult(2, -18, "short");
        assertEquals(103, RecordState.state);
        RecordService.recordListener.onRecordResult(1, -15, "cancel");
        assertEquals(100, RecordState.state);
        assertEquals("[1,1002,{}, 2,-18,short, 1,-15,cancel]", events.toString());

        events.clear();
        // With the dialog kept in the background, pausing and stopping while recording reports id
        // 5 with codes 3 and 4. It also stops recording, which returns the state to 100. The flag
        // is cleared afterwards.
        RecordState.state = 102;
        ScreenRecordAssistant.keepRecordDialogOnBackground(true);
        controller.pause().stop();
        assertEquals("[5,3,onActivityPaused, 5,4,onActivityStopped]", events.toString());
        assertEquals(100, RecordState.state);
        ScreenRecordAssistant.keepRecordDialogOnBackground(false);
    }

    /** The engine's listener (a native function pointer): its native callback is the host's. */
    @Test
    public void engineListenerRoute() {
        ScreenRecordAssistant.initScreenRecord(Robolectric.buildActivity(Activity.class).setup().get());
        // The listener here is a plain long, yet results still update RecordState; the state is
        // reset because it is static.
        ScreenRecordAssistant.setScreenRecordListener(4660L);
        RecordService.recordListener.onRecordResult(1, 1002, "{}");
        assertEquals(102, RecordState.state);
        RecordState.reset();
    }

    /**
     * Six gated calls produce five reports. The refused calls return false, 0 or -1000, and no
     * record dialog is created.
     */
    @Test
    public void licenceGateRefusesEveryGatedCall() {
        initWithListener();
        RecorderController.get().recordDialog = null;
        assertFalse(ScreenRecordAssistant.startRecorder());
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        assertEquals(0, ScreenRecordAssistant.getFreeDiskSpace());
        assertEquals(-1000, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        ScreenRecordAssistant.requestSDKPermission(9, "RECORD_AUDIO");
        ScreenRecordAssistant.convertUri(10, "content://x/1", "a", "b");
        assertEquals("[1,-1000,auth fail, 6,-1000,auth fail, 6,-1000,auth fail, 9,-1000,auth fail, 10,-1000,auth fail]", events.toString());
        assertNull(RecorderController.get().recordDialog);
    }

    @Test
    public void settingsAreStoredUnderTheirKeysAndReadByTheRecorder() {
        // Out-of-range values are ignored: frame rate 200 leaves 60 in place, and bitrate 500
        // leaves 6000000.
        ScreenRecordAssistant.enableInGameAudio(true);
        ScreenRecordAssistant.setVideoQuality(3);
        ScreenRecordAssistant.setFrameRate(60);
        ScreenRecordAssistant.setFrameRate(200);
        ScreenRecordAssistant.setVideoBitrate(3, 6000000);
        ScreenRecordAssistant.setVideoBitrate(3, 500);
        ScreenRecordAssistant.setCoverSize(0, 720);
        ScreenRecordAssistant.setCoverSize(320, 180);
        ScreenRecordAssistant.enableBgmMix(true);
        ScreenRecordAssistant.enableHighPerformance(false);
        ScreenRecordAssistant.enableMediaKeyProfile(true);
        ScreenRecordAssistant.setUseScreenMaxSize(false);
        assertTrue(UserSettings.getBoolean(100008, false));
        assertTrue(UserSettings.getBoolean(100029, false));
        assertEquals(3, UserSettings.getInt(100001, 0));
        assertEquals(60, UserSettings.getInt(100025, 0));
        assertEquals(6000000, UserSettings.getInt(101203, 0));
        assertEquals(320, UserSettings.getInt(100016, 0));
        assertEquals(180, UserSettings.getInt(100017, 0));
        assertTrue(UserSettings.getBoolean(100004, false));
        assertFalse(UserSettings.getBoolean(100021, true));
        // Quality 3 maps to 1920x1080. After setScreenResolution(1600, 900), the same quality
        // resolves to width 1600.
        int[] size = ScreenRecordAssistant.getVideoQuality();
        assertEquals(1920, size[0]);
        assertEquals(1080, size[1]);
        ScreenRecordAssistant.setScreenResolution(1600, 900);
        assertEquals(1600, new VideoResolution(3).width);
        UserSettings.put(101204, 0);
    }

    /**
     * The first request is denied through onRequestPermissionsResult with code 112; the callback
     * sees false, and no permission dialog is left. After the permission is granted, a new request
     * answers true without any result call.
     */
    @Test
    public void permissionResultsReachTheCallback() {
        Activity activity = initWithListener().get();
        List<String> results = new ArrayList<>();
        String permission = "android.permission.RECORD_AUDIO";
        new PermissionRequestTask(activity, (p, granted) -> results.add(p + "=" + granted), permission).run();
        assertEquals(PermissionRequestTask.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        ScreenRecordAssistant.onRequestPermissionsResult(112, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(RuntimePermissionDialog.instance);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        new PermissionRequestTask(activity, (p, granted) -> results.add(p + "=" + granted), permission).run();
        assertEquals("[" + permission + "=false, " + permission + "=true]", results.toString());
        // a result with no request waiting is ignored
        ScreenRecordAssistant.onRequestPermissionsResult(112, new String[0], new int[0]);
        assertEquals(2, results.size());
    }

    @Test
    public void urisGiveFilePathsDescriptorsAndSharedUris() throws Exception {
        Activity activity = initWithListener().get();
        File video = new File(RecordPathProvider.getPath(2, false), "clip.mp4");
        video.createNewFile();
        // A file URI maps straight back to its path.
        assertEquals(video.getPath(), ScreenRecordAssistant.getFilePathFromUri(Uri.fromFile(video).toString()));
        // the system's part: the manifest's file provider is installed
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.ixtefen.game.nfsm.msdk.fileprovider";
        provider.grantUriPermissions = true;
        // Shared URIs name the file through the root psr_records, followed by folder type 2 and
        // the file name.
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        Uri shared = FileProvider.getUriForFile(activity, "com.ixtefen.game.nfsm.msdk.fileprovider", video);
        assertEquals("content://com.ixtefen.game.nfsm.msdk.fileprovider/psr_records/2/clip.mp4", shared.toString());
        // A URI to no file gives -1. An existing one gives an open descriptor above 2, since 0 to
        // 2 are the standard streams.
        assertEquals(-1, ScreenRecordAssistant.getFdFromUri(shared + "-missing"));
        assertTrue(ScreenRecordAssistant.getFdFromUri(shared.toString()) > 2);
    }

    @Test
    public void infoCallsAndLogLevels() throws Exception {
        initWithListener();
        assertEquals("6.9.3", ScreenRecordAssistant.getSDKVersion());
        assertEquals("6.9.3", new JSONObject(ScreenRecordAssistant.getDeviceInfo()).getString("SdkVersion"));
        File folder = new File(RecordPathProvider.getPath(5, false));
        assertTrue(new File(folder, "old.mp4").createNewFile());
        // cleanWorkFolders(3) deletes the whole type-5 folder, not just its files.
        ScreenRecordAssistant.cleanWorkFolders(3);
        assertFalse(folder.exists());

        ShadowLog.clear();
        // After the clear, the calls made at ERROR level leave exactly one line under the
        // assistant's tag.
        ScreenRecordAssistant.setLoggerLevel(Log.ERROR);
        ScreenRecordAssistant.getSDKVersion();
        ScreenRecordAssistant.setFrameRate(30);
        ScreenRecordAssistant.setLoggerLevel(Log.VERBOSE);
        assertEquals(1, ShadowLog.getLogsForTag("PSR ScreenRecordAssistant").size());
        // Logger2 writes under its configured tag at ERROR level, with the given tag placed at the
        // front of the message.
        Logger2.error("CTIPay", "refused");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(Logger2.getConfig().getTag()).get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg.startsWith("CTIPay | "));
    }
}
