/*
 * Drives a screen recording session for a host activity: it chooses and owns a RecordService,
 * obtains screen-capture permission when needed, builds the recording parameters and starts the
 * service. prepareRecordEnv leads either to the permission prompt, whose result the host passes to
 * handleActivityResult, or to a direct call of handleActivityResult with code 111. The resulting
 * Intent is kept in projectionIntent so later sessions can replay it without asking again.
 * stopRecord ends the session and, on the bound-service path, unbinds.
 */
package app.recorder;

import app.capture.encoder.MediaScreenEncoder;
import com.rallaria.pandora.srp.media.record.SurfaceRecordService;
import app.media.capture.encoder.video.record.TextureRecordService;
import app.screen.record.service.RecordService;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import app.support.RecordPathProvider;
import video.BitRates;
import app.video.VideoResolution;

public class ScreenRecorder extends IRecorderProtocol {
    /**
     * Target SDK of the host app, read in initRecordEnv; if the lookup fails it stays 0, which
     * sends prepareRecordEnv down the direct-construction path.
     */
    public static int targetSdk;
    /**
     * Last permission result, carrying the recording extras; replayed to start later sessions when
     * service capture reuse is on.
     */
    public Intent projectionIntent;
    public RecordService captureService;
    /**
     * Read from feature switch 100026 on each prepare; when false the stored Intent is discarded
     * so permission is asked again.
     */
    public boolean useServiceCapture;
    private boolean serviceBound;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Binding is only used for system capture, so other modes ignore this callback.
            if (ScreenRecorder.this.isCaptureSystem()) {
                RecordService.LocalBinder binder = (RecordService.LocalBinder) iBinder;
                ScreenRecorder recorder = ScreenRecorder.this;
                // The bound service becomes the capture service; a stored Intent is then replayed
                // so recording starts without a new permission prompt.
                recorder.captureService = binder.getService();
                if (recorder.useServiceCapture && recorder.projectionIntent != null) {
                    recorder.handleActivityResult(111, Activity.RESULT_OK, recorder.projectionIntent);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            if (ScreenRecorder.this.isCaptureSystem()) {
                ScreenRecorder.this.captureService = null;
            }
        }
    };

    public ScreenRecorder(Activity activity) {
        super(activity);
        initRecordEnv(activity);
    }

    @Override
    public void clearAllOnPostRender() {
        // Each forwarder reads captureService once into a local, so a disconnect clearing the
        // field between the check and the call does not affect it.
        RecordService service = this.captureService;
        if (service != null) {
            service.clearAllOnPostRender();
        }
    }

    @Override
    public void onPostRender() {
        RecordService service = this.captureService;
        if (service != null) {
            service.onPostRender();
        }
    }

    @Override
    public void pauseRecord() {
        RecordService service = this.captureService;
        if (service != null) {
            service.pauseRecord();
        }
    }

    @Override
    public void resumeRecord() {
        RecordService service = this.captureService;
        if (service != null) {
            service.resumeRecord();
        }
    }

    @Override
    public void setCaptureTexture(long handle, int width, int height) {
        RecordService service = this.captureService;
        if (service != null) {
            service.setCaptureTexture(handle, width, height);
        }
    }

    @Override
    public void initRecordEnv(Activity activity) {
        super.initRecordEnv(activity);
        try {
            // The target SDK later decides whether the capture service is bound or constructed; on
            // failure the previous value is kept.
            targetSdk = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (Exception e) {
        }
    }

    @Override
    public void prepareRecordEnv(int type) {
        LogUtil.i("PSR ScreenRecordManager", "prepareRecordEnv start");
        // Too little disk space stops preparation with error -19 before any state changes.
        if (!super.isFreeDiskSpaceEnough()) {
            if (this.recordListener != null) {
                this.recordListener.onRecordResult(1, -19, "");
                return;
            }
            return;
        }
        // Stored statically for handleActivityResult, which aborts with 1003 when it is -1.
        IRecorderProtocol.recordType = type;
        if (isCaptureSystem()) {
            this.useServiceCapture = UserSettings.getBoolean(UserSettings.KEY_REUSE_PROJECTION_PERM, false);
            if (!this.useServiceCapture) {
                this.projectionIntent = null;
            }
            // Above API 28 on both the target and the device the service is bound instead of created directly
            if (targetSdk > 28 && Build.VERSION.SDK_INT > 28) {
                Intent intent = new Intent();
                intent.setClass(this.hostActivity, ScreenRecordService.class);
                // captureService is only filled later, in onServiceConnected.
                this.hostActivity.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                this.serviceBound = true;
            } else {
                if (this.captureService == null) {
                    this.captureService = new ScreenRecordService(this.hostActivity);
                }
                if (this.useServiceCapture && this.projectionIntent != null) {
                    // Replays the stored Intent on the UI thread through the same path a fresh
                    // permission result takes.
                    this.hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ScreenRecorder recorder = ScreenRecorder.this;
                            recorder.handleActivityResult(111, Activity.RESULT_OK, recorder.projectionIntent);
                        }
                    });
                }
            }
            // Without a stored Intent the user must grant capture; the answer arrives in
            // handleActivityResult with request code 111.
            if (this.projectionIntent == null) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) this.activity.getSystemService("media_projection");
                if (mediaProjectionManager != null) {
                    // From API 34 the request is restricted to the default display.
                    Intent createScreenCaptureIntent = Build.VERSION.SDK_INT >= 34 ? mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()) : mediaProjectionManager.createScreenCaptureIntent();
                    // When no activity can show the prompt, -17 is reported.
                    if (this.activity.getPackageManager().resolveActivity(createScreenCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                        this.recordListener.onRecordResult(1, -17, "");
                        return;
                    }
                    if (createScreenCaptureIntent.resolveActivityInfo(this.activity.getPackageManager(), 0) != null) {
                        // 111 is the request code of the screen capture permission
                        this.activity.startActivityForResult(createScreenCaptureIntent, 111);
                    } else {
                        this.recordListener.onRecordResult(1, -17, "");
                    }
                    LogUtil.i("PSR ScreenRecordManager", "prepareRecordEnv end");
                    return;
                }
                this.recordListener.onRecordResult(1, -17, "cant get MediaProjectionManager");
            }
        } else {
            // Texture and surface capture need no permission, so a service is chosen by mode and
            // started right away with an empty Intent.
            if (this.captureService == null) {
                if (isCaptureTexture()) {
                    this.captureService = new TextureRecordService();
                } else if (isCaptureSurface()) {
                    this.captureService = new SurfaceRecordService();
                }
            }
            this.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Intent intent = new Intent();
                    ScreenRecorder.this.handleActivityResult(111, Activity.RESULT_OK, intent);
                }
            });
        }
    }

    @Override
    public void setShareRenderContext() {
        // eglGetCurrentContext returns the context current on the calling thread, so this must run
        // on the render thread for the stored context to be the one shared.
        EGLContext context = EGL14.eglGetCurrentContext();
        UserSettings.put(UserSettings.KEY_SHARE_RENDER_CONTEXT, context);
    }

    @Override
    public void stopRecord(int type) {
        RecordService service = this.captureService;
        if (service != null) {
            service.stopRecord();
            Object stateLock = RecordService.stateLock;
        }
        if (isCaptureSystem()) {
            // The Intent is kept only when reuse is enabled, matching prepareRecordEnv.
            if (!this.useServiceCapture) {
                this.projectionIntent = null;
            }
            stopServiceIfNeed();
            // Waits up to 100 ms, or less if another thread notifies lock2, before the service
            // reference is dropped.
            synchronized (MediaScreenEncoder.lock2) {
                try {
                    MediaScreenEncoder.lock2.wait(100L);
                } catch (Exception e) {
                }
            }
        }
        // Cleared in every mode, so the next prepareRecordEnv creates or binds a new service.
        this.captureService = null;
        UserSettings.put(UserSettings.KEY_CAPTEXTURE_TEXTURE_ID, 0);
    }

    @Override
    public void stopServiceIfNeed() {
        Service service = this.captureService;
        // Only the bound path, with target and device both above 28, is stopped and unbound here;
        // directly created services are left as they are.
        if (targetSdk <= 28 || Build.VERSION.SDK_INT <= 28) {
            return;
        }
        if (service != null) {
            service.stopSelf();
        }
        if (this.serviceBound) {
            this.serviceBound = false;
            this.hostActivity.unbindService(this.serviceConnection);
        }
        this.captureService = null;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v("PSR ScreenRecordManager", "onActivityResult:resultCode=" + resultCode + ",data=" + data);
        if (111 == requestCode) {
            // Any other result is treated as a user cancel and reported as -15.
            if (resultCode != Activity.RESULT_OK) {
                if (this.recordListener != null) {
                    this.recordListener.onRecordResult(1, -15, "permission request cancel by user");
                    return;
                }
                return;
            }
            try {
                if (IRecorderProtocol.recordType == -1) {
                    this.recordListener.onRecordResult(1, 1003, "type is -1");
                    return;
                }
                // The quality level defaults to 2 and picks the profile whose level also sets the
                // bit rate.
                int quality = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
                VideoResolution profile = new VideoResolution(quality);
                outputDir = RecordPathProvider.createVideoPath(IRecorderProtocol.recordType, true);
                int bitRate = BitRates.forLevel(profile.level);
                // Setting 100022 set to 2 puts the longer side first
                if (UserSettings.getInt(UserSettings.KEY_ORIENTATION_SUPPORT, 2) == 2) {
                    // For example a 720 by 1280 profile records as 1280 by 720 in this branch and
                    // as 720 by 1280 in the other.
                    videoWidth = Math.max(profile.width, profile.height);
                    videoHeight = Math.min(profile.width, profile.height);
                } else {
                    videoWidth = Math.min(profile.width, profile.height);
                    videoHeight = Math.max(profile.width, profile.height);
                }
                LogUtil.i("PSR ScreenRecordManager", "handleActivityResult start");
                // All parameters travel to the service as extras on the permission Intent itself.
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", resultCode);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH", outputDir);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", bitRate);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", videoWidth);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", videoHeight);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", IRecorderProtocol.recordType);
                DefaultSettings gameConfig = DefaultSettings.getInstance();
                if (gameConfig.getSupportMusicInGame()) {
                    int audioSource;
                    if (UserSettings.getBoolean(UserSettings.KEY_OPEN_AUDIO, false)) {
                        audioSource = 2;
                    } else {
                        audioSource = 1;
                    }
                    data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", audioSource);
                    // Engine type 2 is added only for audio source 2 when the configured inner
                    // music engine matches the compared name, ignoring case.
                    if (2 == audioSource
                            && TextUtils.equals("Wwise".toLowerCase(), gameConfig.getMusicEngineInGame().toLowerCase())) {
                        data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 2);
                    }
                }
                RecordService service = this.captureService;
                if (service != null) {
                    // Without a service the filled Intent is still stored, so onServiceConnected
                    // can replay it once a bind completes.
                    service.startRecord(data);
                }
                this.projectionIntent = data;
                LogUtil.i("PSR ScreenRecordManager", "handleActivityResult end");
            } catch (Exception e) {
                // Any failure while building or starting is logged and reported as -7.
                LogUtil.e("PSR ScreenRecordManager", e.getMessage());
                this.recordListener.onRecordResult(1, -7, "");
            }
        }
    }
}
