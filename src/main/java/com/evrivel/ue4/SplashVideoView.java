/*
 * Plays a one-time splash video in a SurfaceView, reports its progress through a status that only
 * moves forward, and resizes itself to the video by a chosen scale mode. The constructor reads the
 * build configuration and project name from manifest metadata and starts a timeout. When the
 * surface is created the MediaPlayer is built, given a data source and prepared asynchronously.
 * Its prepared, size, completion and error callbacks, together with the surface callbacks, set
 * shared readiness flags. Playback starts only once all flags agree, and either the timeout or the
 * end of the video ends in STATUS_COMPLETE.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.evrivel.ue4.surfaceviewfix.SurfaceViewRFix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SplashVideoView extends SurfaceView
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback {

    //----------------------------- Const  Def ---------------------------------

    enum ScaleMode {
        /**
         * None is only the field's initial value, because ConvertIntToScaleMode never returns it;
         * like Center, it sizes the view to the video's own pixel size.
         */
        None,
        Center,
        Fit,
        Fill,
    }

    /**
     * The values rise in lifecycle order because ChangeState accepts only a value greater than the
     * current one.
     */
    public static final int STATUS_UNKNOWN    = 0; //not initialized
    public static final int STATUS_PREPARE    = 1; //prepare
    public static final int STATUS_STARTED    = 2; //playing
    public static final int STATUS_COMPLETE    = 3; //complete
    public static final int STATUS_FAILED  = 4; //failed

    //-----------------------------  Var ---------------------------------

    private volatile int mStatus = STATUS_UNKNOWN;

    /**
     * Set to null by Release, so methods that read it, such as SetMediaPlayerDataSource and
     * cacheSurfaceSizeIfNeed, need it still set.
     */
    private Context mContext;
    /**
     * Stays 0 until onVideoSizeChanged reports a nonzero size, which also sets bVideoSizeConfirm.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Taken from surfaceChanged, or from the display size by cacheSurfaceSizeIfNeed when
     * surfaceChanged has not reported yet.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Left empty when the metadata is missing; only the exact value "Shipping" selects internal
     * storage for the video lookup.
     */
    private String BuildConfiguration = "";
    private String ProjectName = "";
    private boolean bGetPackageInfoSuccess = false;

    /**
     * These four flags are the readiness gates read by IsVideoReadyToPlay and updateLayoutScale.
     */
    private boolean bSurfaceAvailable = false;
    private boolean bMediaPlayerAvailable = false;
    private boolean bVideoSizeConfirm = false;
    private boolean bSurfaceSizeConfirm = false;

    private ScaleMode mScaleMode = ScaleMode.None;

    private MediaPlayer mMediaPlayer;

    private Callback mCallbackListener;

    /**
     * Created and posted by StartOrResetTimeoutTimer, and set back to null by StopTimeoutTimer.
     */
    private Runnable videoTimeoutRunnable;
    private Handler videoTimeoutHandler;


    public interface Callback {
        // will call on any thread.
        void OnSplashVideoViewStatusChanged(@NonNull SplashVideoView view, int mStatus);
    }

    //----------------------------- Life Cycle ---------------------------------

    @SuppressWarnings("deprecation")
    public SplashVideoView(Context context, int scaleMode, Callback callbackListener) {
        super(context);

        LogInner("view created.");
        // Monitor current SurfaceView.
        SurfaceViewRFix.startMonitorSurfaceView(this,"SplashVideoView");

        // Runs before mCallbackListener is assigned, so the listener is never told about
        // STATUS_PREPARE; it hears later changes only.
        ChangeState(STATUS_PREPARE);
        mContext = context;
        mScaleMode = ConvertIntToScaleMode(scaleMode);
        mCallbackListener = callbackListener;

        // Adds a callback to the surface.
        SurfaceHolder holder = getHolder();
        // Registers the surfaceCreated and surfaceChanged callbacks, which create the player and
        // start the playback chain.
        holder.addCallback(this);

        // get package info
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the application has no metadata this is null and the next line throws; the catch
            // below then keeps the empty defaults and bGetPackageInfoSuccess stays false.
            Bundle bundle = appInfo.metaData;
            if (bundle.containsKey("com.evrivel.ue4.GameActivity.BuildConfiguration")) {
                BuildConfiguration = bundle.getString("com.evrivel.ue4.GameActivity.BuildConfiguration");
                LogInner("Get build configuration:" + BuildConfiguration);
            }
            if (bundle.containsKey("com.evrivel.ue4.GameActivity.ProjectName")) {
                ProjectName = bundle.getString("com.evrivel.ue4.GameActivity.ProjectName");
                LogInner("Get project name:" + ProjectName);
            }

            bGetPackageInfoSuccess = true;
        }
        catch (Exception e) {
            LogInner("Get Application Info fail.");
        }

        // Starts the timeout at construction, so the status still reaches STATUS_COMPLETE if the
        // surface or player never becomes ready.
        StartOrResetTimeoutTimer();
    }

    public void Release() {
        LogInner("view Release.");

        // Release Control the SurfaceView.
        SurfaceViewRFix.stopMonitorSurfaceView(this);

        // Stopped first so TimeoutHandle cannot run against a view that is being released.
        StopTimeoutTimer();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        SurfaceHolder holder = getHolder();
        holder.removeCallback(this);

        // update variables.
        mContext = null;
        // With the listener cleared, any later ChangeState still updates mStatus but notifies no
        // one.
        mCallbackListener = null;
    }

    // program method

    @MainThread
    // valid when status is STATUS_STARTED
    public void Pause() {
        // After completion or failure the status is above STATUS_STARTED, so Pause does nothing.
        if (!bMediaPlayerAvailable || mMediaPlayer == null || mStatus != STATUS_STARTED) {
            LogInner("Pause fail, media player is not available. May be not at STARTED status.");
            return;
        }

        LogInner("Pause media player.");
        mMediaPlayer.pause();
    }

    @MainThread
    // valid when status is STATUS_STARTED
    public void Resume() {
        if (!bMediaPlayerAvailable || mMediaPlayer == null || mStatus != STATUS_STARTED) {
            LogInner("Resume fail, media player is not available. May be not at STARTED status.");
            return;
        }

        LogInner("Resume media player.");
        // StartPlayVideo re-checks readiness and calls ChangeState(STATUS_STARTED), which is
        // refused because the status is already STATUS_STARTED, so the listener gets no second
        // notice.
        StartPlayVideo();
    }

    public int GetSplashVideoState() {
        return  mStatus;
    }

    //----------------------------- Private Action ---------------------------------

    private static  void LogInner(String msg) {
    }

    private void ChangeState(int newState) {

        // States only move forward. For example, after TimeoutHandle sets 3, a later onCompletion
        // asking for 3 is refused because 3 <= 3, but an error asking for 4 is still accepted.
        if (newState <= mStatus) {
            LogInner("change state to " + newState + " fail, must grater than current status : " + mStatus);
            return;
        }

        LogInner("change state from " + mStatus + " to " + newState);
        mStatus = newState;

        // will call on any thread.
        if (mCallbackListener != null) {
            mCallbackListener.OnSplashVideoViewStatusChanged(this, mStatus);
        }
    }

    /**
     * 1 maps to Fit and 2 to Fill; every other value, including 0 and negatives, maps to Center.
     */
    public ScaleMode ConvertIntToScaleMode(int scaleModeValue) {
        if (scaleModeValue == 1)
            return ScaleMode.Fit;
        else if (scaleModeValue == 2)
            return ScaleMode.Fill;

        return  ScaleMode.Center;
    }

    private void CreateMediaPlayer() {
        // Both the flag and the field must be set to skip creation. A player whose setup threw
        // leaves the flag false, so the next surfaceCreated builds a new one.
        if (bMediaPlayerAvailable && mMediaPlayer != null) {
            LogInner("Media player is already created!");
            return;
        }

        try {
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);

            // Throws IOException when neither a configured video nor the bundled asset is found;
            // the catch below turns that into STATUS_FAILED.
            SetMediaPlayerDataSource();
            mMediaPlayer.prepareAsync(); // will call back in onPrepared().

            // Set only after prepareAsync returns without throwing, so a failed setup never marks
            // the player as available.
            bMediaPlayerAvailable = true;
            LogInner("Media player created.");
        }
        catch (Exception e) {
            LogInner("Create media player fail! msg: " + e.getMessage());
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            ChangeState(STATUS_FAILED);
        }
    }

    private void SetMediaPlayerHolder(SurfaceHolder holder) {
        LogInner("SetMediaPlayerHolder.");

        if (!bMediaPlayerAvailable || mMediaPlayer == null) {
            LogInner("SetMediaPlayerHolder Fail, media player is not available");
            return;
        }

        mMediaPlayer.setDisplay(holder);
    }

    private boolean IsVideoReadyToPlay() {
        LogInner("IsVideoReadyToPlay.");
        if (!bSurfaceAvailable) {
            LogInner("IsVideoReadyToPlay[false]. surface is not ready");
            return false;
        }

        if (!bMediaPlayerAvailable) {
            LogInner("IsVideoReadyToPlay[false]: media Player is not ready");
            return false;
        }

        if (!bVideoSizeConfirm) {
            LogInner("IsVideoReadyToPlay[false]. video size is unknown");
            return false;
        }

        // Keeps a second start, such as from Resume while the video is still running, from
        // restarting playback.
        if (mMediaPlayer.isPlaying()) {
            LogInner("IsVideoReadyToPlay[false]. video is already playing");
            return false;
        }

        // After the timeout or completion, the status is 3 and playback is never started again.
        if (mStatus == STATUS_COMPLETE) {
            LogInner("IsVideoReadyToPlay[false]. video is already finished, only play once.");
            return false;
        }

        LogInner("IsVideoReadyToPlay[true]. ready to play");
        return  true;
    }

    private void StartPlayVideo() {
        LogInner("Start play video");
        if (!IsVideoReadyToPlay())
            return;

        // Start first, then change state, so listeners hear STATUS_STARTED only after start has
        // returned.
        mMediaPlayer.start();
        ChangeState(STATUS_STARTED);
    }

    private void StartOrResetTimeoutTimer() {
        LogInner("Start or reset timeout timer.");
        // StopTimeoutTimer removes every pending message and nulls both the handler and the
        // runnable, so each call below builds fresh ones and only one timeout is ever pending.
        StopTimeoutTimer();

        if (videoTimeoutHandler == null)
            videoTimeoutHandler = new Handler(Looper.getMainLooper());

        if (videoTimeoutRunnable == null) {
            // The runnable holds the view only weakly, so a pending timeout does not keep a
            // discarded view alive; if it has been collected, the run does nothing.
            final WeakReference<SplashVideoView> weakSelf = new WeakReference<>(this);

            videoTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    SplashVideoView strongSelf = weakSelf.get();
                    if (strongSelf != null) {
                        strongSelf.TimeoutHandle();
                    }
                }
            };
        }
        // Handler delays are in milliseconds, so the timeout fires 8500 ms after the latest reset,
        // on the main looper.
        videoTimeoutHandler.postDelayed(videoTimeoutRunnable, 8500);
    }

    private void StopTimeoutTimer() {
        if (videoTimeoutHandler != null) {
            videoTimeoutHandler.removeCallbacksAndMessages(null);
            videoTimeoutHandler = null;
        }
        if (videoTimeoutRunnable != null) {
            videoTimeoutRunnable = null;
        }
    }

    private void TimeoutHandle() {
        LogInner("splash video timeout, finish video manually.");
        ChangeState(STATUS_COMPLETE);
    }

    private AssetFileDescriptor GetAssetOnPath(String path) {
        LogInner("GetAssetOnPath : " + path);
        try {
            AssetManager assetManager = mContext.getAssets();
            // openFd works only for assets stored uncompressed in the package; an IOException here
            // returns null, and the caller turns that into its own IOException.
            return assetManager.openFd(path);
        }catch (IOException e) {
            LogInner("GetAsset exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private void SetMediaPlayerDataSource() throws IOException {

        final String internalStorageAppRootDir = mContext.getFilesDir().getAbsolutePath();
        // For a project name "Demo", the search directory becomes
        // <root>/UE4Game/Demo/Demo/Saved/Movies/LaunchVideos/, where root is the app files dir for
        // Shipping and external storage otherwise.
        String storageRootDir = BuildConfiguration.equals("Shipping") ? internalStorageAppRootDir: Environment.getExternalStorageDirectory().getAbsolutePath();
        final String projectRootDir = storageRootDir + "/UE4Game/" + ProjectName + "/" + ProjectName;
        final String videoRootDir = projectRootDir + "/Saved/Movies/LaunchVideos/";

        String configFilePath = videoRootDir + "video_config.txt";
        List<String> timeConfigs = new ArrayList<>();
        File file = new File(configFilePath);
        if (file.exists()) {
            //read
            LogInner("Read video configs at:" + configFilePath);
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                String curLine;
                while ((curLine = reader.readLine()) != null) {
                    timeConfigs.add(curLine);
                }
                // Read errors are logged but not rethrown; any lines read before the error are
                // still used below.
                reader.close();
            }
            catch (Exception e) {
                LogInner("Read video configs fail:" + e.getMessage());
            }
        }
        else {
            LogInner("Read video configs fail, file not exist at:" + configFilePath);
        }
        String finalFilePath = null;

        if (timeConfigs.size() > 0) {
            Date cur_date = new Date(); // current time
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            LogInner("Current time:" + dateFormat.format(cur_date));
            for (int i = 0; i < timeConfigs.size(); i++) {
                String curConfig = timeConfigs.get(i);

                LogInner("Parse config-" + i + " : " + curConfig);
                if (curConfig != null && curConfig.length() > 0) {
                    // Each line must be "start|end|file" with times in yyyy-MM-dd HH:mm:ss form.
                    // Split drops trailing empty fields, so "start|end|" gives 2 parts and the
                    // line is skipped.
                    String[] subParts = curConfig.split("\\|");
                    if (subParts.length != 3) {
                        LogInner("config param count is not available:" + subParts.length);
                    }
                    else {
                        try {
                            Date startDate = dateFormat.parse(subParts[0]);
                            Date endDate = dateFormat.parse(subParts[1]);

                            // Both bounds are exclusive: the current time must be strictly after
                            // the start and strictly before the end. The first line that matches
                            // wins because of the break.
                            if (cur_date.compareTo(startDate) > 0 && cur_date.compareTo(endDate) < 0) {
                                // The file name is taken relative to the LaunchVideos directory,
                                // not as an absolute path.
                                finalFilePath = videoRootDir + subParts[2];
                                LogInner("Use config video at:" + finalFilePath);
                                break;
                            }
                            else {
                                LogInner("config not available, during time:" + dateFormat.format(startDate) + " ~ " + dateFormat.format(endDate));
                            }
                        }
                        catch (Exception e) {
                            LogInner("parse date fail:" + e.getMessage());
                        }
                    }
                }
                else {
                    LogInner("config is empty.");
                }
            }
        }

        boolean used_conf_video = false;
        if (finalFilePath != null) {
            File videoFile = new File(finalFilePath);
            // A matching line whose file is missing does not fall through to later lines; the
            // bundled asset is used instead.
            if (videoFile.exists()) {
                LogInner("Set media data source with:" + finalFilePath);
                mMediaPlayer.setDataSource(finalFilePath);
                used_conf_video = true;
            }
            else {
                LogInner("Config video not found in:" + finalFilePath);
            }
        }

        // Also reached when there is no config file, no valid line, or no current time window.
        if (!used_conf_video){
            String assetsPath = "launch_videos/launchvideo.mp4";
            LogInner("Set media data source with default asset path:" + assetsPath);
            AssetFileDescriptor fileDescriptor = GetAssetOnPath(assetsPath);
            if (fileDescriptor != null) {
                try {
                    mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                } finally {
                    fileDescriptor.close();
                }
            }
            else
                throw new IOException("file not fount");
        }
    }

    protected void cacheSurfaceSizeIfNeed() {
        // Only fills the size when one side is still 0; a size already set by surfaceChanged is
        // kept.
        if (mSurfaceWidth != 0 && mSurfaceHeight != 0) {
            LogInner("cacheSurfaceSizeIfNeed: no need to cache size");
            return;
        }

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Uses the full display size as an estimate of the surface size before surfaceChanged has
        // reported one.
        mSurfaceWidth = wm.getDefaultDisplay().getWidth();
        mSurfaceHeight = wm.getDefaultDisplay().getHeight();
        LogInner("cacheSurfaceSizeIfNeed: cache windows size width:" + mSurfaceWidth + ", height:" + mSurfaceHeight);
    }

    //----------------------------- UI Event ---------------------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogInner("onLayout change:" + changed + ", left:" + l + ", top:" + t + ", right:" + r
                + ", bottom:" + b);

        // Only a real change in position or size recomputes the scale; updateLayoutScale itself
        // sets new layout params.
        if (changed) {
            updateLayoutScale();
        }
    }

    //----------------------------- Media Player Callback ---------------------------------

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogInner("Media player onCompletion.");

        ChangeState(STATUS_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Called to indicate an error. return true if the method handled the error, false if it didn't.
        LogInner("Media player on error what:"+what +", extra:"+ extra);

        // Returning false makes MediaPlayer call onCompletion next; that call's
        // ChangeState(STATUS_COMPLETE) is refused because 3 is below the 4 set here.
        ChangeState(STATUS_FAILED);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogInner("Media player onPrepared.");

        //play video
        StartPlayVideo();
        // Resets the timeout, so the 8500 ms now run from preparation rather than from
        // construction.
        StartOrResetTimeoutTimer();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        LogInner("Media player onVideoSizeChanged, width:" + width + ", height:" + height);

        // Ignoring a 0 size keeps updateLayoutScale from dividing by zero when it computes
        // videoRatio.
        if (width == 0 || height == 0) {
            LogInner("invalid video size.");
            return;
        }

        mVideoWidth = width;
        mVideoHeight = height;

        bVideoSizeConfirm = true;
        updateLayoutScale();
    }

    //----------------------------- Surface View Callback ---------------------------------

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        LogInner("surface changed: " + format + ", " + width + "x" + height);
        // An unchanged size does nothing, so repeated callbacks do not relayout the view.
        if (mSurfaceWidth != width || mSurfaceHeight != height) {
            LogInner("surface changed, width:"+mSurfaceWidth+" to "+width+", height:"+mSurfaceHeight+" to "+height);

            mSurfaceWidth = width;
            mSurfaceHeight = height;

            bSurfaceSizeConfirm = true;
            // Before surfaceCreated the new size is only stored; updateLayoutScale will use it
            // later.
            if (bSurfaceAvailable)
                updateLayoutScale();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // surfaceCreated() is called immediately after this view is shown, and surfaceDestroyed() is called immediately before it is removed.
        LogInner("surface created.");
        bSurfaceAvailable = true;

        CreateMediaPlayer();
        // Must follow CreateMediaPlayer, because SetMediaPlayerHolder does nothing until the
        // player is available.
        SetMediaPlayerHolder(holder);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        LogInner("surface destroyed.");
        // Only clears the flag; the player is not released here, so a later surfaceCreated reuses
        // it and sets the new holder.
        bSurfaceAvailable = false;
    }

    //----------------------------- Layout ---------------------------------

    // should call after layout and video size changed.
    protected void updateLayoutScale() {
        LogInner("updateLayoutScale. scale mode: "+mScaleMode);
        if (!bSurfaceAvailable || !bVideoSizeConfirm) {
            LogInner("updateLayoutScale Fail! surface is not created or video size is not confirm");
            return;
        }

        if (!bSurfaceSizeConfirm) {
            // Fallback for when surfaceChanged has not yet reported a size.
            cacheSurfaceSizeIfNeed();
        }

        int postWidth = mSurfaceWidth;
        int postHeight = mSurfaceHeight;

        float surfaceRatio = mSurfaceWidth / (float)mSurfaceHeight; //must convert to float type.
        float videoRatio = mVideoWidth / (float)mVideoHeight; //must convert to float type.

        LogInner("updateLayoutScale, surface size: "+mSurfaceWidth+"x"+ postWidth
                + ", ratio:" + surfaceRatio);
        LogInner("updateLayoutScale, video size: "+mVideoWidth+"x"+mVideoHeight
                + ", ratio:" + videoRatio);

        switch (mScaleMode) {
            default:
                postWidth = mVideoWidth;
                postHeight = mVideoHeight;
                break;
            // Example: surface 1080x1920 (ratio 0.5625) and video 1920x1080 (ratio about 1.778).
            // The surface is narrower, so the width stays 1080 and the height becomes (int)(1080 /
            // 1.778) = 607, which letterboxes the whole video.
            case Fit:
                if (surfaceRatio <= videoRatio) {
                    postHeight = (int) (postWidth / videoRatio);
                } else {
                    postWidth = (int) (postHeight * videoRatio);
                }
                break;
            // Same example: the surface is narrower, so the height stays 1920 and the width
            // becomes (int)(1.778 * 1920) = 3413. The video covers the surface and the centred
            // overflow is cut off at the sides.
            case Fill:
                if (surfaceRatio <= videoRatio) {
                    postWidth = (int) (videoRatio * postHeight);
                } else {
                    postHeight = (int) (postWidth / videoRatio);
                }
                break;
        }
        LogInner("updateLayoutScale, post-view size: "+postWidth+" x "+postHeight);
        // FrameLayout params with CENTER gravity centre the resized view inside its parent, so the
        // letterbox bars or the cropped edges are even on both sides.
        FrameLayout.LayoutParams Params = new FrameLayout.LayoutParams(
                postWidth,
                postHeight,
                Gravity.CENTER
        );
        setLayoutParams(Params);
    }
}
