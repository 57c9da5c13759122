/*
 * Records the screen through Android MediaProjection and a native encoder, with calls in a fixed
 * order. setRecordListener wraps the caller's listener and registers it with native code.
 * prepareRecordEnv checks disk space and opens the capture-permission screen under request code
 * 111. handleActivityResult turns the granted result into a projection and an output path, and
 * startRecord mirrors the display into a native Surface. Inherited fields such as mediaProjection,
 * outputDir and recordType carry state between these calls, and failures reach the listener as
 * stage 1 with a negative code.
 */
package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.NDKHelper;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;

import app.event.Event;
import app.event.EventBus2;
import app.event.EventRequest;

import java.io.File;

import app.support.RecordPathProvider;

import video.BitRates;
import app.video.VideoResolution;

import org.json.JSONObject;

public class ScreenRecordMgr extends IRecorderProtocol {

    public NDKHelper ndkHelper;

    @Override
    public void startRecord() {

        // The feature switches default to false and 2 when unset, and the resolution level also
        // selects the video format.
        boolean shortVideo = UserSettings.getBoolean(UserSettings.KEY_OPEN_AUDIO, false);
        int videoResolution = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);

        VideoResolution options = new VideoResolution(videoResolution);
        int format = BitRates.forLevel(options.level);

        videoHeight = options.height;
        videoWidth = options.width;
        // Relies on outputDir and mediaProjection set by handleActivityResult. A null surface
        // means the native start failed, so no virtual display is created.
        Surface surface = nativeStartRecord(options.width, options.height, format, outputDir, shortVideo);
        if (null == surface) {
            LogUtil.e("PSR MediaProjectionMgr", "surface is null");
            return;
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenDensity = metrics.densityDpi;

        // From API 34 a projection needs a registered callback before it may create a display.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // The auto-mirror flag copies the screen into the surface at the encoder's size, using the
        // real screen density.
        virtualDisplay = mediaProjection.createVirtualDisplay("NSR_Capture_Screen",
                options.width, options.height, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
    }

    @Override
    public void pauseRecord() {
        nativePauseRecord();
    }

    @Override
    public void resumeRecord() {
        nativeResumeRecord();
    }

    /**
     * nativeStopRecord runs only while a projection exists, so a repeated stop, or a stop before
     * permission was granted, never reaches native code.
     */
    @Override
    public void stopRecord(int type) {
        if (null != virtualDisplay) {
            virtualDisplay.release();
        }
        if (null != mediaProjection) {
            mediaProjection.stop();
            mediaProjection = null;
            nativeStopRecord();
        }
    }

    /**
     * A missing listener is only logged and the method goes on; its results are then dropped. If free space is short, it reports
     * -19 and never opens the permission screen.
     */
    @Override
    public void prepareRecordEnv(int type) {
        if (null == recordListener) {
            LogUtil.e("PSR MediaProjectionMgr", "please setRecordListener first !!!");
        }
        if (!super.isFreeDiskSpaceEnough()) {
            if (null != recordListener) {
                recordListener.onRecordResult(1, -19, "");
            }
            return;
        }

        MediaProjectionManager projectionMgr = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assert null != projectionMgr;
        Intent captureIntent = projectionMgr.createScreenCaptureIntent();
        // Kept here because handleActivityResult and the wrapped listener read it later to build
        // the output path and to decide whether to move the file.
        recordType = type;
        // Both lookups must find an activity that can show the capture dialog; otherwise -17 is
        // reported and nothing is launched.
        ResolveInfo info = activity.getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            dispatchResult(1, -17, "unknown permission deny");
            return;
        }
        ActivityInfo aInfo = captureIntent.resolveActivityInfo(activity.getPackageManager(), 0);
        if (aInfo != null) {
            activity.startActivityForResult(captureIntent, 111);
        } else {
            dispatchResult(1, -17, "cant pull media project permission dialog");
            return;
        }
    }

    @Override
    public void clearAllOnPostRender() {
    }

    @Override
    public void generateMomentVideo(int type, String input) {
        super.generateMomentVideo(type, input);
    }

    @Override
    public void setCaptureTexture(long glThread, int width, int height) {
    }

    @Override
    public void onPostRender() {
    }

    @Override
    public void setShareRenderContext() {
    }

    /**
     * Every status is first dispatched as a RecordStatus event with its what code and then passed
     * on to the caller's listener.
     */
    @Override
    public void setRecordListener(OnRecordListener listener) {
        recordListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int stage, int what, String info) {
                Event.Priority mode = Event.Priority.NORMAL;
                EventBus2.post(new EventRequest("RecordStatus", null), what, mode, new Object[0]);
                if (stage == 2 && what == 1000) {
                    String dstFile = info;
                    if (recordType == 2) {
                        // For type 2 the finished file leaves its TMP folder, so a/TMP/b.mp4
                        // becomes a/b.mp4. A failed rename is only logged, and the new path is
                        // still reported.
                        dstFile = info.replace("TMP" + File.separator, ""); // Remove the 'TMP' directory
                        Logger.log("fromFile:" + info + " <<< toFile:" + dstFile, 0);
                        if (!(new File(info)).renameTo(new File(dstFile))) {
                            Logger.log("fail to modify file", 1);
                        }
                    }
                    try {
                        // On success the caller gets JSON with type and dest instead of the bare
                        // path; if building the JSON throws, info stays the original path.
                        EventBus2.post(new EventRequest("RecordStatus", null), 1000, mode, new Object[]{dstFile});
                        JSONObject obj = new JSONObject();
                        obj.put("type", recordType);
                        obj.put("dest", dstFile);
                        info = obj.toString();
                    } catch (Exception e) {
                        Logger.log(e.getMessage(), 1);
                    }
                }
                listener.onRecordResult(stage, what, info);
            }
        };
        nativeSetListener(recordListener);
    }

    /**
     *  构造函数，需要 activity 传入
     */

    public ScreenRecordMgr(Activity activity) {
        super(activity);
        // The NDKHelper is created before the load check, so it exists even when the native paths
        // are never set.
        ndkHelper = new NDKHelper(activity);
        this.activity = activity;
        if (!NDKHelper.isLoaded()) {
            LogUtil.e("PSR MediaProjectionMgr", "load so error");
            return;
        }
        File extFileDir = activity.getExternalFilesDir("GameJoyRecorder");
        // A missing or uncreatable external directory is only logged. The internal files path
        // stands in for it only when getExternalFilesDir returns null.
        if (null == extFileDir || (!extFileDir.exists() && !extFileDir.mkdir())) {
            LogUtil.e("PSR MediaProjectionMgr", "make sure android.permission.XXX_EXTERNAL_STORAGE declared in AndroidManifest.xml");
        }
        String dir = activity.getFilesDir().getAbsolutePath();
        String extDir = dir;
        if (null != extFileDir) {
            extDir = extFileDir.getAbsolutePath();
        }
        LogUtil.i("PSR MediaProjectionMgr", "fileDir : " + dir + ", extFileDir : " + extDir);
        ndkHelper.nativeSetSystemPath(activity, dir, extDir);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a missing listener, falls through to the error log below.
        if (null != recordListener && 111 == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                recordListener.onRecordResult(1, -15, "user cancel permission request");
                return;
            }
            try {
                MediaProjectionManager projectionMgr = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                assert null != projectionMgr;
                // Any earlier projection is stopped before the new one replaces it.
                if (null != mediaProjection) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
                mediaProjection = projectionMgr.getMediaProjection(resultCode, data);
                // The path depends on recordType, so prepareRecordEnv must have run first.
                // Failures here are reported as -911.
                outputDir = RecordPathProvider.createVideoPath(recordType, true);
            } catch (Exception e) {
                LogUtil.e("PSR MediaProjectionMgr", e.getMessage());
                recordListener.onRecordResult(1, -911, e.getMessage());
            }
        } else {
            LogUtil.e("PSR MediaProjectionMgr", "please setRecordListener first !!!");
        }
    }

    public final native Surface nativeStartRecord(int width, int height, int format, String outputDir, boolean shortVideo);

    public final native void nativePauseRecord();

    public final native void nativeResumeRecord();

    public final native void nativeStopRecord();

    public final native void nativeSetListener(OnRecordListener listener);

}
