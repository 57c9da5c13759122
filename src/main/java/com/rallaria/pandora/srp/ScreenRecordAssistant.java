/*
 * Acts as the static entry point a game host calls to drive screen recording. initScreenRecord
 * stores the main activity, picks an IRecorderProtocol implementation and registers lifecycle
 * callbacks that pause, resume or stop recording. Most setters only write values into
 * FeatureSwitch keys instead of calling the recorder. Start, stop and close requests go either
 * straight to the manager or through RecordControllerActivity, chosen by mEnableActivityLayer.
 * Results come back through one OnRecordListener wrapper that updates RecordState and rewrites
 * finished-video JSON before handing events to the host. Nearly every call needs initScreenRecord
 * first, and the listener can only be installed after it.
 */
package com.rallaria.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.common.EventQueue;
import app.common.RecordCallback2;
import app.common.RecordState;
import app.common.VideoInfo;

import com.pixui.PxNative;
import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.PXAuthSdk;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

import app.util.AppContext;

import app.video.VideoResolution;

import app.capture.encoder.ScreenCapture;
import app.fenterix.ExpandDialog;
import app.fenterix.PermissionRequestTask;
import app.fenterix.RecordDialog;
import app.fenterix.RecordView;
import app.fenterix.RuntimePermissionDialog;
import app.fenterix.StartRecordTask;
import app.recorder.ScreenRecorder;


import app.controller.RecorderController;

import app.support.PermissionCallback;
import app.support.RecordPathProvider;
import app.util.TaskRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class ScreenRecordAssistant {
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";
    /**
     * Callback value that makes setScreenRecordListener(long) send events by reflection instead of
     * through nativeOnRecordResult.
     */
    private static final long INVALID_FUNCTION_POINTER = -1;
    private static final String TAG = "PSR ScreenRecordAssistant";
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    /**
     * Shared with RecorderController during init, and used by almost every method here, so it
     * stays null until initScreenRecord has run.
     */
    public static IRecorderProtocol mScreenRecordMgr = null;
    private static OnRecordListener mSRListener = null;
    private static Activity mMainActivity = null;
    private static Application.ActivityLifecycleCallbacks mLifecycleCallbacks = null;
    /**
     * When false, checkActivity stops forwarding lifecycle events (event 5) to the listener, and
     * onActivityStarted instead re-shows the recorder dialog if it was open.
     */
    private static boolean mIsActivityLifeCycleEnable = true;
    private static boolean mKeepRecordDialogOnActivityStopped = false;
    private static boolean mIsReadyStartRecorder = false;
    private static boolean mIsActivityResultReady = false;
    private static boolean mEnableActivityLayer = false;
    /**
     * Guards the FeatureFlags pause/resume path so pauseRecord and resumeRecord alternate: a
     * second pause without a resume in between does nothing.
     */
    private static boolean isResume = true;
    private static long mLastFrameTime = 0;

    /**
     * Tracks how recording was last requested: startRecorder sets 1 and showRecorderDialog sets 2.
     * The lifecycle callbacks use it to choose between stopping the recorder and closing the
     * dialog.
     */
    private static int mCurType = 6;
    /**
     * Build values cached by getDeviceInfo on its first call; null (or 0 for mSDKInt) means not
     * yet read.
     */
    private static String mModelName;
    private static int mSDKInt;
    private static String mManufacture;
    private static String mBrand;

    /**
     * Must run before the other calls, since they return early or fail without mMainActivity or
     * mScreenRecordMgr. The listener is cleared here, so setScreenRecordListener has to be called
     * again after every init.
     */
    static public void initScreenRecord(Activity mainActivity) {
        if (mainActivity == null) {
            throw new NullPointerException("gameActivity must not be NULL");
        } else {
            mSRListener = null; // reinitialize OnRecordListener
        }

        mMainActivity = mainActivity;
        TaskRunner.activity = mainActivity;
        AppContext.context = mainActivity.getApplicationContext();
        LogUtil.i(TAG, "init screen record with v6.9.3 20251024");

        // The manager type is fixed at init, which is why enableHighPerformance has to come first.
        // For example, with key 100021 set to true on API 29, ScreenRecordMgr is used; on API 26,
        // or with the switch false, ScreenRecorder is used.
        boolean isHighPerformanceMode = UserSettings.getBoolean(UserSettings.KEY_HIGH_PERFORMANCE, false);
        if (isHighPerformanceMode && Build.VERSION.SDK_INT > 26) {
            mScreenRecordMgr = new ScreenRecordMgr(mainActivity);
        } else {
            mScreenRecordMgr = new ScreenRecorder(mainActivity);
        }

        boolean isInitSuccess = PXAuthSdk.getInstance().verifyAuth();
        if (!isInitSuccess) {
            LogUtil.e(TAG, "init auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(6, -1000, "int auth fail");
            }
        }

        // Callbacks fire for every activity in the application, so each one first calls
        // checkActivity. That filters out activities other than the one passed to init and
        // forwards status 1 to 4 as event 5.
        if (mLifecycleCallbacks != null) {
            mainActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (!checkActivity(activity, 1, "onActivityStarted")) {
                    return;
                }

                // Re-opens the floating dialog at (-1, -1) only when the dialog had been shown and
                // lifecycle broadcasting is off, so the host is not also told about the restart.
                if (mCurType == 2
                        && !mIsActivityLifeCycleEnable) {
                    LogUtil.e(TAG, "OnActivityStarted");
                    showRecorderDialog(-1, -1);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!checkActivity(activity, 2, "onActivityResumed")) {
                    return;
                }
                // When FeatureFlags is enabled, the activity pausing pauses recording instead of
                // stopping it. This branch undoes that pause and clears isResume's paused state.
                if (DefaultSettings.getInstance().getSupportInterrupt() && !isResume) {
                    LogUtil.e(TAG, "onActivityResumed");
                    isResume = true;

                    // notify screen record lib
                    mScreenRecordMgr.resumeRecord();

                    RecorderController rc = RecorderController.get();
                    RecordDialog rd = rc.recordDialog;
                    if (rd != null) {
                        RecordView rview = rd.recordView;
                        // Shifts the dialog timer's start forward by the time spent paused, so the
                        // shown duration leaves out the pause. For example, lastStamp 10,000 ms
                        // and a resume at 13,000 ms move startTime forward by 3,000, and lastStamp
                        // goes back to the -1 "not paused" marker.
                        if (rview.lastStamp != -1) {
                            rview.startTime += System.currentTimeMillis() - rview.lastStamp;
                            rview.lastStamp = -1;
                        }
                    }
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (!checkActivity(activity, 3, "onActivityPaused")) {
                    return;
                }

                // Any activity result collected earlier is treated as stale once the activity
                // pauses, so mIsActivityResultReady is only true between onActivityResult and the
                // next pause.
                mIsActivityResultReady = false;
                if (DefaultSettings.getInstance().getSupportInterrupt() && isResume) {
                    LogUtil.e(TAG, "onActivityPaused");
                    isResume = false;

                    // notify screen record lib
                    mScreenRecordMgr.pauseRecord();

                    RecorderController rc = RecorderController.get();
                    RecordDialog rd = rc.recordDialog;
                    if (rd != null) {
                        RecordView rview = rd.recordView;
                        // record pause time point
                        if (rview.lastStamp == -1) {
                            rview.lastStamp = System.currentTimeMillis();
                        }
                    }
                }

            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (!checkActivity(activity, 4, "onActivityStopped")) {
                    return;
                }
                // Stopping only applies when FeatureFlags is disabled; with it enabled, the
                // pause/resume pair above handles going to background instead.
                if (!DefaultSettings.getInstance().getSupportInterrupt()) {
                    LogUtil.e(TAG, "onActivityStopped mCurType: " + mCurType);
                    // Reason 15 is passed on to stopRecord. A direct recording (type 1), or any
                    // type when keepRecordDialogOnBackground(true) was set, is stopped. A
                    // dialog-only session (type 2) is closed, which only stops if the controller
                    // is ready.
                    if (mKeepRecordDialogOnActivityStopped
                        || mCurType == 1) {
                        stopRecorder(15);
                    } else if (mCurType == 2) {
                        closeRecorderDialog(15);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            private boolean checkActivity(Activity activity, int status, String callbackFuncName) {
                if (activity == mainActivity) {
                    if (mSRListener != null && mIsActivityLifeCycleEnable) {
                        mSRListener.onRecordResult(5, status, callbackFuncName);
                    }
                    return true;
                }
                return false;
            }
        };
        mainActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);

        // Creates the controller singleton before handing it the manager, so the later UI calls
        // find the same recorder.
        RecorderController.get();
        IRecorderProtocol recorder = mScreenRecordMgr;
        RecorderController.recorder = recorder;

        try {
            Context context = TaskRunner.activity;
            if (context != null) {
                // The console is shown only when a debug config file exists in the app's external
                // cache folder. If getExternalCacheDir returns null, the resulting exception is
                // caught and only logged, so init still finishes.
                String strCfgPath = context.getExternalCacheDir().getAbsolutePath() + "/GameJoyRecorder/pixrecord_debug.cfg";
                File cfgFile = new File(strCfgPath);
                if (cfgFile.exists()) {
                    RecorderController.get().showConsole(context);
                }
            }
        } catch (Exception e) {
            LogUtil.e("PSR SrpUIManager", "e : " + e.getMessage());
        }
    }

    /**
     * Returns true once the start request has been dispatched, not once recording runs.
     * RecordState.state reaches 102 (what isRecording checks) only when the listener later gets
     * event 1 with error code 1002. Auth failure reports event 1 with -1000 and returns false.
     */
    static public boolean startRecorder() {
        LogUtil.e(TAG, "StartRecorder");

        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(1, -1000, "auth fail");
            }
            LogUtil.e(TAG, "auth fail");
            return false;
        }
        if (null == mMainActivity) {
            return false;
        }
        if (RecordState.canStart()) {

            mCurType = 1;
            // With the activity layer on, start (1) and stop (103) go through
            // RecordControllerActivity instead of calling the manager directly.
            if (mEnableActivityLayer) {
                RecordControllerActivity.launch(1, mMainActivity);
            } else {
                mScreenRecordMgr.prepareRecordEnv(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Resets RecordState before asking the recorder to stop, so canStart is true again even before
     * the stop event arrives. Uses reason 14 as the default reason.
     */
    static public void stopRecorder() {
        LogUtil.e(TAG, "StopRecorder");
        if (mMainActivity == null) {
            return;
        }
        RecordState.reset();
        if (mEnableActivityLayer) {
            RecordControllerActivity.launch(103, mMainActivity);
        } else {
            mScreenRecordMgr.stopRecord(14);
        }

    }

    static public void stopRecorder(int reason) {
        LogUtil.e(TAG, "StopRecorder, reason:" + reason);
        if (mMainActivity == null) {
            return;
        }
        RecordState.reset();
        if (mEnableActivityLayer) {
            RecordControllerActivity.launch(103, mMainActivity);
        } else {
            mScreenRecordMgr.stopRecord(reason);
        }

    }

    static public void enableInGameAudio(boolean enable) {
        LogUtil.e(TAG, "EnableInGameAudio enable: " + enable);
        UserSettings.put(UserSettings.KEY_OPEN_AUDIO, enable);
    }

    static public void setVideoQuality(int qualityFlag) {
        LogUtil.e(TAG, "SetVideoQuality qualityFlag: " + qualityFlag);
        UserSettings.put(UserSettings.KEY_QUALITY_FLAG, qualityFlag);
    }

    /**
     * Both sides must be positive or nothing is stored; for example (0, 720) leaves the earlier
     * cover size in place.
     */
    static public void setCoverSize(int pixelWidth, int pixelHeight) {
        LogUtil.e(TAG, "setCoverSize width: " + pixelWidth + " height: " + pixelHeight);
        if (pixelWidth > 0 && pixelHeight > 0) {
            UserSettings.put(UserSettings.KEY_COVER_HEIGHT, pixelHeight);
            UserSettings.put(UserSettings.KEY_COVER_WIDTH, pixelWidth);
        }
    }

    static public void enableBgmMix(boolean enable) {
        UserSettings.put(UserSettings.KEY_BGM_MIX_ENABLE, enable);
    }

    // this function must be called before init srp
    static public void enableHighPerformance(boolean enable) {
        UserSettings.put(UserSettings.KEY_HIGH_PERFORMANCE, enable);
    }

    static public void setAutoProfileLevel(boolean enable) {
        UserSettings.put(UserSettings.KEY_AUTO_PROFILE_LEVEL, enable);
    }

    static public void enableMediaKeyProfile(boolean enable) {
        LogUtil.i(TAG, "EnableMediaKeyProfile:" + enable);
        UserSettings.put(UserSettings.KEY_SET_KEYPROFILE, enable);
    }

    static public void enableMediaPermissionCache(boolean enable) {
        LogUtil.i(TAG, "EnableMediaPermissionCache " + enable);
        UserSettings.put(UserSettings.KEY_REUSE_PROJECTION_PERM, enable);
    }

    static public void enableCodecHighProfile(boolean enable) {
        LogUtil.i(TAG, "EnableCodecHighProfile " + enable);
        UserSettings.put(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT, enable);
    }

    /**
     * Besides storing the switch, this sets the static field that startRecorder, stopRecorder and
     * closeRecorderDialog read, so it takes effect on the next of those calls.
     */
    static public void enableActivityLayer(boolean enable) {
        LogUtil.i(TAG, "EnableActivityLayer:" + enable);
        UserSettings.put(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, enable);
        mEnableActivityLayer = enable;
    }

    /**
     * Bitrate is stored per scene under key 101200 plus sceneType. For example, setVideoBitrate(1,
     * 8000000) writes 8,000,000 to key 101201. Values outside 1,000,000 to 20,000,000 inclusive
     * are logged and dropped.
     */
    static public void setVideoBitrate(int sceneType, int bitrate) {
        LogUtil.i(TAG, "SetVideoBitrate type: " + sceneType + " bitrate: " + bitrate);
        if (bitrate > 20000000 || bitrate < 1000000) {
            LogUtil.e(TAG, "bitrate is must less than 20000000 or more than 1000000");
            return;
        }
        LogUtil.i(TAG, "setVideoBitrate type:" + sceneType + (",quality:") + bitrate);
        UserSettings.put(UserSettings.KEY_CST_BITRATE + sceneType, bitrate);
    }

    /**
     * Accepts 25 to 120 inclusive; for example, 60 is stored under 100025 and 24 is rejected with
     * a log only.
     */
    static public void setFrameRate(int frameRate) {
        LogUtil.i(TAG, "SetFrameRate frameRate: " + frameRate);
        if (frameRate > 120 || frameRate < 25) {
            LogUtil.e(TAG, "bitrate is must less than 120 or more than 25");
            return;
        }
        LogUtil.i(TAG, "setFrameRate frameRate:" + frameRate);
        UserSettings.put(UserSettings.KEY_CODEC_FRAME_RATE, frameRate);
    }

    public static void setScreenResolution(int width, int height) {
        LogUtil.i(TAG, "SetScreenResolution width: " + width + " height: " + height);
        if (width > 0 && height > 0) {
            UserSettings.put(101204, width);
            UserSettings.put(101205, height);
        }
    }

    /**
     * Ignored while RecordState is in the recording state 102, so orientation can only change
     * between recordings.
     */
    public static void setVideoOrientation(int orientation) {
        if (!isRecording()) {
            LogUtil.i(TAG, "setVideoOrientation:" + orientation);
            UserSettings.put(UserSettings.KEY_ORIENTATION_SUPPORT, orientation);
        }
    }

    public static void setSystemAudioEnable(boolean enable) {
        LogUtil.i(TAG, "SetSystemAudioEnable " + enable);
        UserSettings.put(UserSettings.KEY_SYSTEM_AUDIO, enable);
    }

    /**
     * Only checks that p0 < p1 < p2 <= total and logs when the order fails; for example, (10, 2,
     * 5, 8) passes silently and (10, 5, 2, 8) is logged. Nothing is stored either way.
     */
    public static void setAutoDetectedTimestamp(int total, int p0, int p1, int p2) {
        if (p0 < p1 && p1 < p2 && p2 <= total)
            return;

        LogUtil.e(TAG, "no meet the requirement : duration >= thirdFT > secondFT > firstFT");
    }

    /**
     * Silently does nothing before init, because the value is passed to the manager instead of
     * being kept in UserSettings.
     */
    public static void setMinAvailableSpaceMB(int mb) {
        LogUtil.i(TAG, "SetMinAvailableSpaceMB " + mb);
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setMinAvailableSpaceMB(mb);
        }
    }

    /**
     * Delegates to the two-argument setVideoQuality, so resolutionId must lie in 10 to 4096 and
     * lands under key 101100 plus sceneType.
     */
    public static void setVideoResolution(int sceneType, int resolutionId) {
        LogUtil.i(TAG, "SetVideoResolution type: " + sceneType + " resolution: " + resolutionId);
        setVideoQuality(sceneType, resolutionId);
    }

    public static void setUseScreenMaxSize(boolean isToUse) {
        LogUtil.i(TAG, "SetUseScreenMaxSize" + isToUse);
        UserSettings.put(UserSettings.KEY_USE_SCREEN_MAX_SIZE, isToUse);
    }

    public static void setLifeCycleBroadcastEnable(boolean isEnable) {
        LogUtil.i(TAG, "SetLifeCycleBroadcastEnable " + isEnable);
        mIsActivityLifeCycleEnable = isEnable;
    }

    /**
     * Sets mCurType to 2 only after auth, init and RecordState.canStart all pass. That value is
     * what later makes onActivityStopped close the dialog instead of stopping a recording. Auth
     * failure is reported as event 6 with -1000.
     */
    public static void showRecorderDialog(float relativeX, float relativeY) {
        LogUtil.e(TAG, "ShowRecorderDialog x: " + relativeX + " y: " + relativeY);

        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(6, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        if (!RecordState.canStart()) {
            return;
        }
        if (mMainActivity == null) {
            return;
        }

        mCurType = 2; //pre-start
        RecorderController.get().show(mMainActivity, true, relativeX, relativeY);
    }

    /**
     * RecordState is reset whenever init has run, but the stop request is sent only if the
     * controller reports ready. If it is not ready, the state is cleared without any stop call.
     */
    public static void closeRecorderDialog() {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity != null) {
            RecordState.reset();
            if (RecorderController.get().isReady()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                } else {
                    mScreenRecordMgr.stopRecord(14);
                }
            }
        }
    }

    public static void closeRecorderDialog(int reason) {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity != null) {
            RecordState.reset();
            if (RecorderController.get().isReady()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                } else {
                    mScreenRecordMgr.stopRecord(reason);
                }
            }
        }
    }

    public static void keepRecordDialogOnBackground(boolean isKeep) {
        mKeepRecordDialogOnActivityStopped = isKeep;
    }

    /**
     * Shares generatePandoraJson with getVideoMd5; here the last argument is true, and this path
     * also requires auth, reporting -1000 on the caller's eventId.
     */
    public static void generateVideoCover(int eventId, String videoPathJson) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -1000, "auth fail");
            }
            return;
        }

        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventId, videoPathJson, true);
        }
    }

    /**
     * The texture handle is written directly into UserSettings.values as a long, next to its
     * size. The log fires only when no texture was stored before and the new one is non-zero. The
     * live recorder is updated only while recording; otherwise the values just stay in
     * UserSettings.
     */
    public static void setCaptureTexture(long nativeTexture, int width, int height) {
        long old = UserSettings.getLong(UserSettings.KEY_CAPTEXTURE_TEXTURE_ID, 0L);
        if (old == 0 && old != nativeTexture) {
            LogUtil.i(TAG, "setCaptureTexture: textureId=" + nativeTexture + " width=" + width + " height=" + height);
        }
        UserSettings.put(UserSettings.KEY_CAPTEXTURE_TEXTURE_ID, nativeTexture);
        UserSettings.put(103204, width);
        UserSettings.put(103205, height);
        if (isRecording()) {
            mScreenRecordMgr.setCaptureTexture(nativeTexture, width, height);
        }
    }

    public static void setCaptureTextureFlipY(boolean flipY) {
        LogUtil.i(TAG, "setCaptureTextureFlipY:" + flipY);
        UserSettings.put(103207, flipY);
    }

    /**
     * Maps the caller's 0 or 1 to the stored values 12 or 13; any other input is ignored and
     * leaves the previous value.
     */
    public static void setGameUseColorSpace(int colorspace) {
        LogUtil.i(TAG, "setGameUseColorSpace:" + colorspace);
        int cs;
        if (colorspace == 0) {
            cs = 12;
        } else if (colorspace == 1) {
            cs = 13;
        } else {
            return;
        }
        UserSettings.put(103206, cs);
    }

    /**
     * Maps 1 to 10 and 0 to 11, the reverse of their order; any other input returns without
     * writing.
     */
    public static void setGameUseRenderAPI(int rpi) {
        LogUtil.i(TAG, "setGameUseRenderAPI:" + rpi);
        int gras;
        if (rpi == 1) {
            gras = 10;
        } else if (rpi == 0) {
            gras = 11;
        } else {
            return;
        }
        UserSettings.put(103202, gras);
    }

    public static void setCaptureTextureFormat(int format) {
        LogUtil.i(TAG, "setCaptureTextureFormat:" + format);
        int f;
        if (format == 0) {
            f = 16;
        } else if (format == 1) {
            f = 17;
        } else {
            return;
        }
        UserSettings.put(103208, f);
    }

    /**
     * Clamps to the range 0.1 to 1.0 before storing; for example, 0.05 becomes 0.1 and 1.5 becomes
     * 1.0.
     */
    public static void setCoverCompression(float quality) {
        LogUtil.e(TAG, "setCoverCompression compression: " + quality);
        if (quality < 0.1f) {
            quality = 0.1f;
        } else if (quality > 1.0f) {
            quality = 1.0f;
        }
        UserSettings.put(103209, quality);
    }

    /**
     * Changing the capture source is refused while recording and before init; getCaptureSource
     * then reports 0 when there is no manager.
     */
    public static void setCaptureSource(int captureSource) {
        LogUtil.i(TAG, "setCaptureSource:" + captureSource);
        if (mScreenRecordMgr != null && !isRecording()) {
            mScreenRecordMgr.setCaptureSource(captureSource);
        }
    }

    public static int getCaptureSource() {
        if (mScreenRecordMgr != null) {
            return mScreenRecordMgr.getCaptureSource();
        }
        return 0;
    }

    /**
     * The switch is written before the early return, so a repeated call still stores true. Only
     * dialogs that exist and are not destroyed are locked; a dialog created later has to read
     * rc.locked or the switch itself.
     */
    public static void lockRecorderPosition() {
        LogUtil.e(TAG, "LockRecorderPosition");
        UserSettings.put(UserSettings.KEY_LOCK_POSITION, true);

        RecorderController rc = RecorderController.get();

        if (rc.locked) {
            return;
        }

        rc.locked = true;
        RecordDialog rd = rc.recordDialog;
        if (rd != null && !rd.destroyed) {
            rd.lockDrag();
        }
        ExpandDialog ed = rc.expandDialog;
        if (ed != null && !ed.destroyed) {
            ed.lockDrag();
        }
    }

    /**
     * Only clears the flags; the dialogs are not told to redraw or re-enable dragging here.
     */
    public static void unLockRecorderPosition() {
        LogUtil.e(TAG, "UnLockRecorderPosition");
        UserSettings.put(UserSettings.KEY_LOCK_POSITION, false);

        RecorderController rc = RecorderController.get();
        rc.locked = false;

        RecordDialog rd = rc.recordDialog;
        if (rd != null && !rd.destroyed && rd.dragLocked) {
            rd.dragLocked = false;
        }
        ExpandDialog ed = rc.expandDialog;

        if (ed != null && !ed.destroyed && ed.dragLocked) {
            ed.dragLocked = false;
        }
    }

    /**
     * Returns the relative center of the visible floating UI, preferring the record dialog over
     * the expand dialog, for example {"x":0.5, "y":0.25}. When no dialog is live, or init has not
     * run, both coordinates are -1.
     */
    public static String getRecorderDialogPositionPercent() {
        String json = "{\"x\":-1, \"y\": -1}";
        if (mMainActivity != null) {
            RecorderController rc = RecorderController.get();
            RecordDialog rd = rc.recordDialog;
            PointF pt;
            if (rd != null && !rd.destroyed) {
                pt = rd.getRelativeCenter();
            } else {
                ExpandDialog ed = rc.expandDialog;
                if (ed != null && !ed.destroyed) {
                    pt = ed.getRelativeCenter();
                } else {
                    pt = new PointF(-1, -1);
                }
            }
            json = "{\"x\":" + pt.x + ", \"y\":" + pt.y + "}";
        }
        return json;
    }

    public static boolean isUIControlStatus() {
        boolean isControlUI = false;

        RecorderController rc = RecorderController.get();
        isControlUI = rc.uiVisible;

        LogUtil.e(TAG, "isUIControlStatus isControlUI = " + isControlUI);
        return isControlUI;
    }

    public static boolean isRecorderDialogShow() {
        LogUtil.e(TAG, "IsRecorderDialogShow");

        RecorderController rc = RecorderController.get();
        RecordDialog rd = rc.recordDialog;
        if (rd != null && !rd.destroyed) {
            return true;
        }
        ExpandDialog ed = rc.expandDialog;
        if (ed != null && !ed.destroyed) {
            return true;
        }
        return false;
    }

    /**
     * 102 is set only by the listener wrapper when event 1 arrives with error code 1002; event 2
     * moves it to 103 and other event-1 codes to 100.
     */
    public static boolean isRecording() {
        if (RecordState.state == 102) {
            return true;
        }
        return false;
    }

    /**
     * All four folders are deleted inside one try block, so an exception on one folder skips the
     * rest and is only logged.
     */
    public static void cleanWorkFolders(int eventId) {
        LogUtil.e(TAG, "cleanWorkFolders");

        try {
            String[] paths = {RecordPathProvider.getPath(2, false), RecordPathProvider.getPath(1, false),
                    RecordPathProvider.getPath(5, false), RecordPathProvider.getPath(7, false)};
            for (String path : paths) {
                File dir = new File(path);
                RecordPathProvider.delete(dir, true);
            }

        } catch (Exception e) {
            LogUtil.e(RecordPathProvider.logTag, "cleanWorkFolders failed: " + e.getMessage());
        }
    }

    /**
     * Reads the quality written by setVideoQuality(int), defaulting to 2, and turns it into a
     * {width, height} pair through VideoResolution.
     */
    public static int[] getVideoQuality() {

        int type = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
        VideoResolution resolution = new VideoResolution(type);
        return new int[]{resolution.width, resolution.height};
    }

    /**
     * Writes a static flag on ScreenCapture, so it applies to every capture without needing init.
     */
    public static void setScreenDrawFrameStatus(boolean stopRealTimeScreenDraw) {
        LogUtil.i(TAG, "setScreenDrawFrameStatus " + stopRealTimeScreenDraw);
        ScreenCapture.dropFrames = stopRealTimeScreenDraw;
    }

    public static void showConsole() {
        RecorderController rc = RecorderController.get();
        rc.showConsole(mMainActivity);
    }

    /**
     * The same level goes to both the Java logger and the codec SDK, so the two logs stay in step.
     */
    public static void setLoggerLevel(int enumLevel) {
        LogUtil.setTraceLevel(enumLevel);
        MMCodecSdk.getInstance().SetLogLevel(enumLevel);
    }

    public static void setShareRenderContext() {
        LogUtil.i(TAG, "setShareRenderContext");
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setShareRenderContext();
        }
    }

    public static void enableVariableIsRecording(boolean enable) {
        MMCodecSdk.getInstance().EnableVariableIsRecording(enable);
    }

    public static void setWwiseListenerStatus(boolean isListenerAttach) {
        MMCodecSdk.getInstance().SetWwiseListenerStatus(isListenerAttach);
    }

    /**
     * The clip result is reported with eventId -1, unlike clipVideo, which passes the caller's id
     * through to generateMomentVideo.
     */
    public static void generateMomentsVideo(String videoEditJson) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(3, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(-1, videoEditJson);
        }
    }

    public static void clearAllOnPostRender() {
        LogUtil.i(TAG, "clearAllOnPostRender");
        mScreenRecordMgr.clearAllOnPostRender();
    }

    public static void onPostRender() {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.onPostRender();
        }
    }

    public static void pxaLogout() {
        PXAuthSdk.getInstance().verifyDestroy();
    }

    public static String pxaGetSdkVersion() {
        String version = PXAuthSdk.getInstance().getSDKVersion();
        LogUtil.i(TAG, "pxaGetSdkVersion version:" + version);
        return version;
    }

    public static int pxaSetSecretKey(String key) {
        int ret = PXAuthSdk.getInstance().setSecretKey(key);

        LogUtil.i(TAG, "pxaSetSecretKey ret:" + ret);

        return ret;
    }

    /**
     * Returns 0 when granted, -17 when denied or before init, and -1000 on auth failure. The name
     * is given without the platform prefix, for example "CAMERA" checks
     * "android.permission.CAMERA". From API 29, WRITE_EXTERNAL_STORAGE always reports 0 without a
     * check.
     */
    public static int checkSDKPermission(String permission) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            return -1000;
        }

        if (mMainActivity == null) {
            return -17;
        }

        if (Build.VERSION.SDK_INT >= 29 && "WRITE_EXTERNAL_STORAGE".equals(permission)) {
            return 0;
        }

        boolean allow = AppContext.hasPermission(mMainActivity, "android.permission." + permission);
        if (allow) {
            return 0;
        }
        return -17;
    }

    /**
     * The request runs as a PermissionRequestTask on TaskRunner, and the answer arrives
     * asynchronously through the callback. A grant reports 0 and a refusal -17, with a text built
     * from resultFormat where %s becomes true or false.
     */
    public static void requestSDKPermission(int eventID, final String permission) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }

        final String resultFormat = "{\"permission\" :\"" + permission + "\", \"isGrant\": %s }";
        if (null != ScreenRecordAssistant.mMainActivity) {
            Activity activity = ScreenRecordAssistant.mMainActivity;
            TaskRunner.execute(new PermissionRequestTask(activity,
                    new PermissionCallback() {
                        @Override
                        public void onResult(String permission, boolean isGrant) {
                            if (mSRListener == null) {
                                return;
                            }
                            mSRListener.onRecordResult(eventID,
                                    isGrant ? 0 : -17,
                                    String.format(resultFormat, isGrant));
                        }
                    },
                    ANDROID_PERMISSION_PREFIX + permission));
        }
    }

    public static String getSDKVersion() {
        LogUtil.e(TAG, "getSDKVersion:6.9.3");
        return "6.9.3";
    }

    public static void setVideoQuality(int sceneType, int quality) {
        LogUtil.i(TAG, "SetVideoQuality type: " + sceneType + " quality: " + quality);
        if (quality > 4096 || quality < 10) {
            LogUtil.e(TAG, "quality is must less than 4096 or more than 10");
            return;
        }
        LogUtil.i(TAG, "setVideoQuality type:" + sceneType + (",quality:") + quality);
        UserSettings.put(UserSettings.KEY_CST_QUALITY + sceneType, quality);
    }

    public static void getVideoInfo(int eventId, String videoPathJson) {
        LogUtil.e(TAG, "GetVideoInfo eventID: " + eventId + " videoPathJson: " + videoPathJson);
        getVideoInfo(eventId, videoPathJson, true);
    }

    public static void getVideoInfo(int eventId, String videoPathJson, boolean strict) {
        IRecorderProtocol p = mScreenRecordMgr;
        if (p != null) {
            p.generateVideoInfoJson(eventId, videoPathJson, strict);
        }
    }

    public static void getVideoMd5(int eventId, String videoPathJson) {
        LogUtil.e(TAG, "GetVideoMd5 eventID: " + eventId + " videoPathJson: " + videoPathJson);
        IRecorderProtocol mgr = mScreenRecordMgr;
        if (mgr != null) {
            mgr.generatePandoraJson(eventId, videoPathJson, false);
        }
    }

    public static void clipVideo(int eventId, String videoEditJson) {
        LogUtil.e(TAG, "clipVideo eventID: " + eventId + " videoEditJson: " + videoEditJson);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -1000, "auth fail");
            }
            return;
        }

        IRecorderProtocol mgr = mScreenRecordMgr;
        if (mgr != null) {
            mgr.generateMomentVideo(eventId, videoEditJson);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mScreenRecordMgr != null) {
            mIsActivityResultReady = Activity.RESULT_OK == resultCode;
            mScreenRecordMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The host activity must forward its permission results here so the dialog's callback gets
     * them. Only the first entry is reported; with empty arrays the callback gets "permission not
     * found" and false. The dialog is dismissed whenever an instance exists, even when it has no
     * callback.
     */
    public static void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

        RuntimePermissionDialog instance = RuntimePermissionDialog.instance;
        if (instance == null) {
            return;
        }

        LogUtil.w("PSR RuntimePermissionDialog", "onRequestPermissionsResult is called");

        PermissionCallback cb = instance.callback;
        if (cb != null) {
            String permission = "permission not found";
            boolean isGrant = false;
            if (permissions.length > 0 && grantResults.length > 0) {
                permission = permissions[0];
                isGrant = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            cb.onResult(permission, isGrant);
        }
        instance.dismiss(instance.pending);
    }

    public static void setAlbumName(String albumName) {
    }

    public static void onRecorderTrigger(boolean isOnResult) {
    }

    /**
     * detachFd hands ownership of the descriptor to the caller, who must close it; the
     * ParcelFileDescriptor no longer does. Any failure, including a bad URI or a missing file, is
     * swallowed and returns -1.
     */
    public static int getFdFromUri(String uri) {
        Context context = ScreenRecordAssistant.mMainActivity;
        if (context == null) {
            LogUtil.e(TAG, "please initial first");
            return -1;
        }
        int pfd = -1;
        try {
            Uri u = Uri.parse(uri);
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(u, "r");
            pfd = parcelFileDescriptor.detachFd();
            LogUtil.i("PSR GalleryUtils", "pfd : " + pfd);
        } catch (Exception e) {}
        return pfd;
    }

    /**
     * Returns "" before init and null when the URI cannot be resolved. A file URI returns its path
     * directly; content URIs are resolved by document provider authority, and anything else goes
     * to a plain data-column query.
     */
    public static String getFilePathFromUri(String uriString) {
        Activity activity = ScreenRecordAssistant.mMainActivity;
        if (activity == null) {
            LogUtil.e(TAG, "please initial first");
            return "";
        }
        try {
            Uri uri = Uri.parse(uriString);
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            if ("content".equals(uri.getScheme())) {
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // A document id such as "primary:DCIM/a.mp4" becomes the external storage root
                    // plus "/DCIM/a.mp4". Non-primary volumes fall through to null.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // The downloads id must be numeric; a non-numeric id throws
                    // NumberFormatException, which is caught, and the method returns null.
                    String documentId = DocumentsContract.getDocumentId(uri);
                    return AppContext.getDataColumn(activity,
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    Long.parseLong(documentId)), null, null);
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // An id like "video:42" selects the video collection and queries it with _id =
                    // 42. An unknown type leaves contentUri null for getDataColumn.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    return AppContext.getDataColumn(activity, contentUri, "_id=?", new String[]{split[1]});
                } else {
                    return AppContext.getDataColumn(activity, uri, null, null);
                }
            }
        } catch (Exception e) {
            // unresolvable uri, falls through to null
        }
        return null;
    }

    /**
     * The URI is deleted only when the "IsSupportGallery" flag is on; otherwise success (0) is
     * reported without deleting anything. Only an exception maps to -1, so a delete that removes
     * no rows still reports 0.
     */
    public static void deleteVideoByAlbum(int eventID, String albumName, String srcPath) {
        LogUtil.e(TAG, "DeleteVideoByAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + srcPath);
        if (mMainActivity == null) {
            return;
        }
        if (DefaultSettings.getInstance().getSupportGallery()) {
            Context context = mMainActivity;
            int deleted;
            if (context != null) {
                try {
                    Uri uri = Uri.parse(srcPath);
                    deleted = context.getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    LogUtil.e("PSR GalleryUtils", "deleteVideoWithUri : " + e.getMessage());
                    deleted = -1;
                }
            } else {
                deleted = -1;
            }
            if (deleted == -1) {
                if (mSRListener != null) {
                    mSRListener.onRecordResult(eventID, -1, "deleteVideoByAlbum");
                }
                return;
            }
        }
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, 0, "deleteVideoByAlbum");
        }
    }

    /**
     * The tip text is loaded from resources and shown through a ShowTipTask on TaskRunner; nothing
     * is shown if the record dialog does not exist.
     */
    public static void notifySpaceNotEnough() {
        LogUtil.e(TAG, "NotifySpaceNotEnough");
        Context context = mMainActivity;
        if (context == null) {
            LogUtil.e(TAG, "please invoke init first");
            return;
        }
        String tips = context.getResources().getString(R.string.psr_space_not_enough_tips);
        RecordDialog rd = RecorderController.get().recordDialog;
        if (rd != null) {
            TaskRunner.execute(new StartRecordTask(rd, tips, 3));
        }
    }

    /**
     * Each dialog's static redDot is updated only when that dialog exists, and a what = 1 message
     * carrying the flag is posted to its handler, so the redraw happens on the handler's thread.
     */
    public static void updateRedDot(boolean isRedDot) {
        LogUtil.e(TAG, "UpdateRedDot isRedDot: " + isRedDot);
        RecorderController rc = RecorderController.get();
        RecordDialog rd = rc.recordDialog;
        if (rd != null) {
            RecordDialog.redDotOn = isRedDot;
            Message message = Message.obtain();
            message.what = 1;
            message.obj = isRedDot;
            rd.handler.sendMessage(message);
        }
        ExpandDialog ed = rc.expandDialog;
        if (ed != null) {
            ExpandDialog.redDotShown = isRedDot;
            Message message = Message.obtain();
            message.what = 1;
            message.obj = isRedDot;
            ed.handler.sendMessage(message);
        }
    }

    /**
     * The path goes straight into UserSettings.values while opacity and scale use setFloat;
     * nothing here checks the file or the ranges.
     */
    public static void setWatermark(String filePath, float opacity, float scale) {
        UserSettings.put(UserSettings.KEY_WATER_MARK_SRC, filePath);
        UserSettings.put(100019, opacity);
        UserSettings.put(100020, scale);
    }

    /**
     * The first call only stores the time and keeps the frame. Later calls drop the frame (return
     * true) when less than one frame interval (1/frameRate s) has passed since the stored time.
     * For example, at 30 fps a call 20 ms after the first is dropped and leaves the stored time
     * alone. A call 40 ms after is kept and moves the stored time forward by whole intervals, to
     * 7 ms before now rather than now.
     */
    public static boolean isNeedToDropFrame(int frameRate) {
        // nanoTime is a reliable way to check if it's time to add a frame
        long nowNano = System.nanoTime();

        //step 1: check if it's the first frame
        if (0 == mLastFrameTime) {
            mLastFrameTime = nowNano;
            return false;
        }
        long delta = nowNano - mLastFrameTime;

        //step 2: check the time elapse against one frame interval
        long threshold = 1000000000L / frameRate;
        if (delta < threshold)
            return true;

        //step 3: do not break the linear time movement
        mLastFrameTime = nowNano - (delta % threshold);
        return false;
    }

    /**
     * Image and video paths differ only in the final argument to scanSavedMediaFile (true here).
     * On completion the listener gets 0 with the content URI, or -911 with the scanned path when
     * the scanner returns no URI.
     */
    public static void moveImageToAlbum(final int eventID, String albumName, String imagePath) {
        LogUtil.e(TAG, "MovePictureToAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + imagePath);

        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }

        mScreenRecordMgr.scanSavedMediaFile(
                eventID,
                imagePath, albumName,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        // resultObj: Uri or null
                        if (uri != null) {
                            mSRListener.onRecordResult(eventID, 0, uri.toString());
                        } else {
                            mSRListener.onRecordResult(eventID, -911, path);
                        }

                    }
                }, true);
    }


    /**
     * Same flow as moveImageToAlbum, but it passes false as the final flag to scanSavedMediaFile.
     */
    public static void moveVideoToAlbum(final int eventID, String albumName, String videoPath) {
        LogUtil.e(TAG, "MoveVideoToAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + videoPath);

        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }

        if (mMainActivity == null) {
            return;
        }

        mScreenRecordMgr.scanSavedMediaFile(
                eventID,
                videoPath, albumName,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        // resultObj: Uri or null
                        if (uri != null) {
                            mSRListener.onRecordResult(eventID, 0, uri.toString());
                        } else {
                            mSRListener.onRecordResult(eventID, -911, path);
                        }

                    }
                }, false);
    }

    public static void updateTexture(long commandBuffer, long textureObject, long nameID) {
    }

    public static void updateTexture(long commandBuffer,long textureObject,RecordCallback2 callback){
    }

    /**
     * Build values are read once into static fields and reused. The result looks like
     * {"SystemVersion":33,"DeviceType":"...","Manufacturer":"...","Brand":"...","SdkVersion":"6.9.3"}.
     * A JSON error is logged and whatever was already put is returned.
     */
    public static String getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            if (null == mModelName) {
                mModelName = Build.MODEL;
            }
            if (0 == mSDKInt) {
                mSDKInt = Build.VERSION.SDK_INT;
            }
            if (null == mManufacture) {
                mManufacture = Build.MANUFACTURER;
            }
            if (null == mBrand) {
                mBrand = Build.BRAND;
            }
            json.put("SystemVersion", mSDKInt);
            json.put("DeviceType", mModelName);
            json.put("Manufacturer", mManufacture);
            json.put("Brand",mBrand);
            json.put("SdkVersion","6.9.3");

        } catch (Exception e) {
            LogUtil.e(TAG,e.getMessage());
        }
        return json.toString();
    }

    /**
     * Returns 0 on auth failure, and reports it as event 6 like init does; otherwise it returns
     * the AppContext free-space value cast to int.
     */
    public static int getFreeDiskSpace(){
        int size = 0;
        if(!PXAuthSdk.getInstance().verifyAuth()){
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(6, -1000, "auth fail");
            }
            return size;
        }
        size = (int)AppContext.getFreeSpace();
        return size;
    }

    /**
     * Turns a media content URI into a FileProvider URI with appId as the authority, then shares
     * it with packageName only if that package can handle an ACTION_SEND of image or video. Every
     * failure step reports -20 with its own message; success reports 0 with the new URI string.
     */
    public static void convertUri(final int eventID, String fileName, String appId, final String packageName) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }

        Context context = mMainActivity;
        Uri fileUri = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // Reads the DATA column to get a real file path, which FileProvider needs. A null
            // activity or a missing column throws here and ends in the "Convert Uri FAIL" branch.
            cursor = context.getContentResolver().query(Uri.parse(fileName), filePathColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                String filePath = cursor.getString(i);
                LogUtil.i(TAG, "convertUri: Get Media Path: " + filePath + ". from Uri: "+fileName);
                fileUri = FileProvider.getUriForFile(context, appId, new File(filePath));
                LogUtil.i(TAG, "convertUri: Get FileProvider Uri " + fileUri);
            }else {
                LogUtil.e(TAG, "convertUri: Get Media Path from Uri:" + fileName + "FAIL");
                if (mSRListener != null) {
                    mSRListener.onRecordResult(eventID, -20,
                            "Get Media Path from Uri FAIL");
                }
                return;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "convertUri: Convert Uri Error " + e.getMessage());
            e.printStackTrace();
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -20,
                        "Convert Uri FAIL");
            }
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        String[] imageTypes = {"image/*","video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, imageTypes);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Read access is granted only to the requested package, and only if it is among the
        // resolvers; otherwise no grant is made and -20 is reported.
        for (ResolveInfo res : resInfoList) {
            String packageName2 = res.activityInfo.packageName;
            if (Objects.equals(packageName2, packageName)) {
                context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (mSRListener != null) {
                    mSRListener.onRecordResult(eventID, 0, fileUri.toString());
                }
                return;
            }
        }
        LogUtil.e(TAG, "convertUri: Not Supported packageName "+packageName);
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, -20,
                    "Not Supported packageName");
        }
    }

    /**
     * Ignored before init, because the wrapper is installed on the manager. Every host event
     * passes through this wrapper first, and the caller's listener is always called last, even
     * when the rewrite below throws.
     */
    public static void setScreenRecordListener(OnRecordListener listener) {
        if (mScreenRecordMgr == null) {
            return;
        }

        mSRListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String resultInfo) {

                try {
                    LogUtil.i(TAG,"eventID : "+eventID+", errorCode : "+errorCode+", extraInfo : "+resultInfo);
                    // Keeps RecordState in step with recorder events: a start event with 1002
                    // means recording (102), any other start result means idle (100), and a stop
                    // event means 103.
                    if (eventID == 1) {
                        if(errorCode == 1002){
                            RecordState.state = 102;
                        }else {
                            RecordState.state = 100;
                        }
                    }else if(eventID == 2){
                        RecordState.state = 103;
                    }

                    // A successful stop (event 2, code 1000) has its JSON replaced: "type" and
                    // "dest" are read, a VideoInfo with a cover is built for that file, and "rts"
                    // (the current time in milliseconds) is added. If parsing fails, the original
                    // text is passed through unchanged.
                    if (eventID == 2
                            && errorCode == 1000) {
                        JSONObject extraInfo = new JSONObject(resultInfo);
                        int videoType = extraInfo.getInt("type");
                        String videoPath = extraInfo.getString("dest");
                        long rts = System.currentTimeMillis();
                        VideoCutAudioInfo cutInfo = new VideoCutAudioInfo(videoPath);
                        cutInfo.withCover = true;

                        VideoInfo vi = mScreenRecordMgr.createOneVideoInfo(cutInfo);
                        vi.type = videoType;
                        JSONObject json = vi.toJson();
                        json.put("rts",rts);
                        resultInfo = json.toString();
                    }else if(1 == eventID
                            && 1002 != errorCode){
                        // A failed start asks the manager to stop its service, so a start that
                        // never reached recording does not leave it running.
                        mScreenRecordMgr.stopServiceIfNeed();
                    }

                } catch (Exception e) {
                    LogUtil.e(TAG,e.getMessage());
                }

                listener.onRecordResult(eventID, errorCode, resultInfo);
            }
        };
        mScreenRecordMgr.setRecordListener(mSRListener);
    }

    /**
     * A callback of -1 sends each event as {"eventID","errorCode","extraInfo"} JSON through the
     * reflected static UnitySendMessage to SRMessageReceiver.onRecordResult. Any other value is
     * treated as a native function pointer and passed to nativeOnRecordResult. Reflection or
     * native errors are logged and the event is dropped.
     */
    public static void setScreenRecordListener(final long callback) {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String resultInfo) {
                try {
                    if (callback == INVALID_FUNCTION_POINTER) {
                        JSONObject json = new JSONObject();
                        json.put("eventID", eventID);
                        json.put("errorCode", errorCode);
                        json.put("extraInfo", resultInfo);
                        String jsonString = json.toString();
                        ArrayList pending = EventQueue.queue;

                        Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                        Method sendMessage = unityClass.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
                        Object[] params = new Object[]{
                                UNITY_MESSAGE_RECEIVER,
                                UNITY_MESSAGE_RECEIVER_METHOD,
                                jsonString
                        };
                        sendMessage.invoke(null, params);

                    } else {
                        nativeOnRecordResult(eventID, errorCode, resultInfo, callback);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Events are delivered by reflectively calling the static PxNative.pxPostMessage(int, int,
     * String) with the raw event values. A missing method is logged and the event is dropped.
     */
    public static void setScreenRecordListenerForPixUI() {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String resultInfo) {
                try {
                    // touches PxNative before its message entry is looked up
                    int pxStatus = PxNative.a;
                    Class<PxNative> pxClass = PxNative.class;
                    Class[] paramTypes = new Class[3];
                    paramTypes[1] = paramTypes[0] = int.class;
                    paramTypes[2] = String.class;
                    pxClass.getMethod("pxPostMessage", paramTypes).invoke(null, eventID, errorCode, resultInfo);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    public static void setScreenSizeCheckEnabled(boolean enabled){
        UserSettings.put(103210, enabled);
    }

    /**
     * The merge is posted to the UI thread, so this returns before it runs and the result arrives
     * through the listener under eventID. Auth failure reports -1000 without posting.
     */
    public static void videoMerge(final int eventID, String srcList, String albumName, String dstPath) {
        LogUtil.e(TAG, "VideoMerge eventID: " + eventID + " srcPath: " + srcList + " videoHeader: " + albumName + " imgTail: " + dstPath);

        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScreenRecordMgr.videoMergeInner(eventID,srcList , albumName, dstPath);
            }
        });

    }

    /**
     * Posted to the UI thread like videoMerge, but without the auth check. The last flag is passed
     * through to the manager unchanged.
     */
    public static void videoMergeImage(final int eventID, String srcList, String albumName, boolean deleteFile) {
        LogUtil.e(TAG, "videoMergeImage eventID: " + eventID + " srcPath: " + srcList + " imgTail: " + albumName + " isHeader: " + deleteFile);

        if (mMainActivity == null) {
            return;
        }

        mMainActivity.runOnUiThread(new Runnable() {

            @Override public void run() {

                mScreenRecordMgr.videoMergeImage(eventID, srcList, albumName, deleteFile);

            }

        });

    }

    /**
     * Implemented in native code; it receives the callback pointer given to
     * setScreenRecordListener(long) with each event.
     */
    public static native void nativeOnRecordResult(int eventID, int errorCode, String result, long callback);
}
