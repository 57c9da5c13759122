/*
 * Abstract recorder base that holds the state shared with concrete recorders and does the
 * post-recording work. That state is the host and working activities, the capture source, the
 * listener, the output folder and the video size. Subclasses implement the capture lifecycle
 * (prepare, start, pause, resume, stop, render hooks). The concrete methods build thumbnails and
 * sampled MD5 fingerprints as JSON, save media to the album, merge clips through a reflectively
 * loaded transcoder, and hand cut-and-merge jobs to the native MMCodecSdk, whose callback reports
 * back through recordListener. initRecordEnv must run before thumbnail, fingerprint, album or
 * Vulkan work, because those read the activity field. setRecordListener installs the SDK callback
 * once the listener exists.
 */
package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import model.VideoEditInfo;
import app.common.VideoInfo;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;
import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import app.screen.record.service.RecordService;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

import app.util.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tools.DigestUtil;
import app.support.RecordPathProvider;
import tools.TransCodeCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音视频录制核心逻辑抽象类
 */
public abstract class IRecorderProtocol {

    private static final String TAG = "PSR IRecorderProtocol";
    public static int recordType;
    /**
     * Working activity set by initRecordEnv; its content resolver, assets and context are used for
     * thumbnails, fingerprints, Vulkan assets and album saves.
     */
    public Activity activity;
    /**
     * Set only by the one-argument constructor; nothing in this class reads it.
     */
    public Activity hostActivity;
    /**
     * 0 means system capture, 1 means texture capture and 2 means surface capture, as the
     * isCapture* methods read it; initRecordEnv resets it to 0.
     */
    public int captureSource;
    public MediaProjection mediaProjection;
    /**
     * Copied into every VideoEditInfo that generateMomentVideo parses, and cleared after
     * cutAndMergeVideos submits a job, so each value serves one submission.
     */
    public String outputDir;
    /**
     * Receives every result as (eventId, code, message); setRecordListener also mirrors it into
     * RecordService.
     */
    public OnRecordListener recordListener;
    /**
     * Becomes true only after SetCallback succeeds, so a failed registration is retried on the
     * next setMMCodecSdkCallback call.
     */
    public boolean sdkCallbackSet = false;
    public VirtualDisplay virtualDisplay;
    /**
     * Filled from the first frame createThumbnail decodes while it is still 0, then copied into
     * a VideoInfo only when no frame size was read for that video.
     */
    public int videoWidth;
    public int videoHeight;
    /**
     * Kept non-negative by setMinAvailableSpaceMB; 0 turns the free-space check off.
     */
    public int minAvailableSpaceMB = 0;

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onPostRender();

    public abstract void pauseRecord();

    public abstract void prepareRecordEnv(int mode);

    public abstract void resumeRecord();

    public abstract void setCaptureTexture(long texture, int width, int height);

    public abstract void setShareRenderContext();

    public abstract void clearAllOnPostRender();

    public abstract void stopRecord(int eventId);

    public native void VideoMergeNdk(int eventId, String srcPath, String headerPath, String tailPath, String destPath);

    public IRecorderProtocol() {
    }

    public IRecorderProtocol(Activity activity) {
        hostActivity = activity;
    }

    /**
     * Answers a JSON request such as
     * {"paths":["a.mp4","b.mp4"],"timeUs":[0,2000000],"closest":false} on a new thread. With
     * withThumbnail it reports an array of one-key objects mapping each path to its saved
     * thumbnail file path. Without it, it reports one object mapping each path to its sampled
     * fingerprint. timeUs is read by the same index as paths, so a shorter timeUs array throws and
     * the whole request is reported as -1 with the exception message.
     */
    public void generatePandoraJson(final int eventId, final String json, final boolean withThumbnail) {
        LogUtil.e(TAG, json);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject(json);
                    JSONArray paths = request.getJSONArray("paths");
                    JSONArray timesUs = request.has("timeUs") ? request.getJSONArray("timeUs") : null;
                    boolean closest = request.has("closest") && request.getBoolean("closest");
                    JSONObject md5Result = null;
                    JSONArray thumbnailResult = new JSONArray();
                    for (int index = 0; index < paths.length(); index++) {
                        String path = paths.getString(index);
                        if (withThumbnail) {
                            JSONObject item = new JSONObject();
                            // A null thumbnail makes the String constructor throw, so one
                            // unreadable video fails the whole request rather than only its own
                            // entry.
                            item.put(path,
                                    new String(createThumbnail(path, timesUs == null ? 0L : timesUs.getLong(index), true, null, true, closest)));
                            thumbnailResult.put(item);
                        } else {
                            if (md5Result == null) {
                                md5Result = new JSONObject();
                            }
                            md5Result.put(path, getVideoChanceToMD5(path));
                        }
                    }
                    // md5Result stays null in thumbnail mode and also when paths is empty, so an
                    // empty request reports "[]".
                    recordListener.onRecordResult(eventId, 0, md5Result == null ? thumbnailResult.toString() : md5Result.toString());
                } catch (Exception e) {
                    // The listener is null-checked here because a null listener at the success
                    // report would itself land in this catch.
                    OnRecordListener listener = recordListener;
                    if (listener != null) {
                        listener.onRecordResult(eventId, -1, e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Uses 1,000,000 µs, so the cover frame is taken at one second into the cut video. The
     * timestamps come from the SDK callback after onVideoTime has filled actualTimestamps.
     */
    public VideoInfo createOneVideoInfo(VideoCutAudioInfo videoCutAudioInfo) {
        if (videoCutAudioInfo == null) {
            return null;
        }
        return buildVideoInfo(videoCutAudioInfo.destVideoPath, videoCutAudioInfo.timestamps, videoCutAudioInfo.actualTimestamps, 1000000L, videoCutAudioInfo.withCover);
    }

    /**
     * Chooses one of three routes. With the gallery flag off, it reports code 0 at once with a tag
     * naming the move and copies nothing. On API 29 and above, it saves on a background thread
     * without checking storage permission. Below that, it needs the WRITE_EXTERNAL_STORAGE grant
     * and otherwise reports -17. On the two saving routes eventId is not reported again;
     * completion reaches the caller only through onScanCompletedListener.
     */
    public void scanSavedMediaFile(int eventId, final String mediaPath, final String mediaName, final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener, final boolean isPicture) {
        if (!DefaultSettings.getInstance().getSupportGallery()) {
            recordListener.onRecordResult(eventId, 0, isPicture ? "movePictureToAlbum" : "moveVideoToAlbum");
        } else if (Build.VERSION.SDK_INT >= 29) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (isPicture) {
                        AppContext.savePictureToAlbum(activity, mediaPath, mediaName, onScanCompletedListener);
                    } else {
                        AppContext.saveVideoToAlbum(activity, mediaPath, mediaName, onScanCompletedListener);
                    }
                }
            }).start();
        } else if (AppContext.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (isPicture) {
                        AppContext.savePictureToAlbum(activity, mediaPath, mediaName, onScanCompletedListener);
                    } else {
                        AppContext.saveVideoToAlbum(activity, mediaPath, mediaName, onScanCompletedListener);
                    }
                }
            }).start();
        } else {
            recordListener.onRecordResult(eventId, -17, "WRITE_EXTERNAL_STORAGE denied");
        }
    }

    /**
     * The listener is published to RecordService under its stateLock, so the service reads it in
     * step with its other state. The SDK callback is then installed, which generateMomentVideo and
     * cutAndMergeVideos rely on for their asynchronous results.
     */
    public void setRecordListener(OnRecordListener onRecordListener) {
        recordListener = onRecordListener;
        synchronized (RecordService.stateLock) {
            LogUtil.i("PSR RecordService", "setRecordListener");
            RecordService.recordListener = onRecordListener;
        }

        setMMCodecSdkCallback();
    }

    public void setMinAvailableSpaceMB(int sizeMB) {
        // A negative request is clamped to 0, which disables the check rather than making it
        // always pass by accident.
        minAvailableSpaceMB = Math.max(0, sizeMB);
    }

    public boolean isFreeDiskSpaceEnough() {
        // The free space is truncated to whole megabytes before comparing. For example, with a 500
        // MB minimum and 480.7 MB free, 480 < 500 returns false; with a minimum of 0 it returns
        // true without querying the disk.
        if (minAvailableSpaceMB <= 0 || ((int) AppContext.getFreeDiskSpaceMB()) >= minAvailableSpaceMB) {
            return true;
        }
        return false;
    }

    public void startRecord() {
    }

    public void stopServiceIfNeed() {
    }

    /**
     * Any value other than 1 or 2 falls back to 0 (system capture). For texture capture, when the
     * feature switch reads 11, the Vulkan library is loaded and, only if that load succeeded,
     * given the activity's AssetManager. That step needs activity already set by initRecordEnv.
     */
    public void setCaptureSource(int source) {
        if (source == 1) {
            captureSource = 1;
            if (UserSettings.getInt(103202, 10) == 11) {
                VulkanRTSdk.getInstance().systemLoadLibrary();
                if (VulkanRTSdk.getInstance().isSystemLoadSuccess()) {
                    VulkanRTSdk.getInstance().SetAssetManager(activity.getAssets());
                }
            }
        } else if (source == 2) {
            captureSource = 2;
        } else {
            captureSource = 0;
        }
    }

    public int getCaptureSource() {
        return captureSource;
    }

    public boolean isCaptureTexture() {
        return getCaptureSource() == 1;
    }

    public boolean isCaptureSurface() {
        return getCaptureSource() == 2;
    }

    public boolean isCaptureSystem() {
        return getCaptureSource() == 0;
    }

    /**
     * Validation comes first: an empty source reports -2, and missing both header and tail reports
     * -1. These two reports call recordListener directly, so a listener must be set. The output is
     * named "merge_" plus the source file name, in the source's folder. If that file already
     * exists, its path is reported as code 0 and nothing is transcoded.
     */
    public void videoMergeInner(int eventId, String srcPath, final String headerPath, final String tailPath) {
        if (srcPath == null || srcPath.isEmpty()) {
            recordListener.onRecordResult(eventId, -2, "src path is empty");
        } else if ((headerPath == null || headerPath.isEmpty()) && (tailPath == null || tailPath.isEmpty())) {
            recordListener.onRecordResult(eventId, -1, "header and tail both empty");
        } else {
            String rootDir = RecordPathProvider.rootDir;
            File file = new File(srcPath);
            // When the source file is missing, parent stays null and StringBuffer appends the text
            // "null", so the merged-file lookup simply finds nothing.
            String parent = file.exists() ? file.getParent() : null;
            String fileName = RecordPathProvider.getFileName(srcPath);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(parent);
            String separator = File.separator;
            stringBuffer.append(separator);
            stringBuffer.append("merge_");
            stringBuffer.append(fileName);
            File mergedFile = new File(stringBuffer.toString());
            if (mergedFile.exists()) {
                dispatchResult(eventId, 0, mergedFile.getAbsolutePath());
                return;
            }
            final String[] headerState = {"init"};
            final String[] tailState = {"init"};
            try {
                String className = "com.rallaria.pandora.srp.ext.VideoUtilExt";
                // The transcoder is looked up by class name at run time. The header is applied
                // first with flag true, then the tail with flag false, both against the same
                // source.
                Method method = Class.forName(className).getMethod("transCoder", new Class[]{String.class, String.class, TransCodeCallback.class, Boolean.TYPE});
                Object[] args = new Object[4];
                args[0] = headerPath;
                args[1] = srcPath;
                args[2] = new TransCodeCallback() {
                };
                args[3] = Boolean.TRUE;
                method.invoke(null, args);
                method.invoke(null, new Object[]{tailPath, srcPath, new TransCodeCallback() {
                }, Boolean.FALSE});
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("not found VideoUtilExt and ignore header and tail operate : ");
                sb.append(e.getMessage());
                LogUtil.e(TAG, sb.toString());
                dispatchResult(eventId, -911, sb.toString());
            }
        }
    }

    /**
     * Follows the same layout and reuse rule as videoMergeInner, but makes a single transcoder
     * call with the image in the first slot and flag false. All its reports go through
     * dispatchResult, so a null listener is tolerated here.
     */
    public void videoMergeImage(int eventId, String srcPath, final String imagePath, final boolean halfProgress) {
        if (srcPath == null || srcPath.isEmpty()) {
            dispatchResult(eventId, -2, "src path is empty");
        } else if (imagePath == null || imagePath.isEmpty()) {
            dispatchResult(eventId, -1, "img path is empty");
        } else {
            String rootDir = RecordPathProvider.rootDir;
            File file = new File(srcPath);
            String parent = file.exists() ? file.getParent() : null;
            String fileName = RecordPathProvider.getFileName(srcPath);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(parent);
            stringBuffer.append(File.separator);
            stringBuffer.append("merge_");
            stringBuffer.append(fileName);
            File mergedFile = new File(stringBuffer.toString());
            if (mergedFile.exists()) {
                dispatchResult(eventId, 0, mergedFile.getAbsolutePath());
                return;
            }
            try {
                String className = "com.rallaria.pandora.srp.ext.VideoUtilExt";
                Class.forName(className).getMethod("transCoder", new Class[]{String.class, String.class, TransCodeCallback.class, Boolean.TYPE}).invoke(null, new Object[]{imagePath, srcPath, new TransCodeCallback() {
                }, Boolean.FALSE});
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("not found VideoUtilExt and ignore header and tail operate : ");
                sb.append(e.getMessage());
                LogUtil.e(TAG, sb.toString());
                dispatchResult(eventId, -911, sb.toString());
            }
        }
    }

    /**
     * Returns silently without a listener, since every outcome is reported through it. It then
     * makes sure the SDK callback is installed and the native library is loaded, and reports -911
     * otherwise. The JSON array is parsed into VideoEditInfo entries that all carry eventId and
     * outputDir.
     */
    public void generateMomentVideo(int eventId, String json) {
        if (recordListener == null) {
            LogUtil.i(TAG, "please setScreenRecordListener first");
            return;
        }

        setMMCodecSdkCallback();
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            recordListener.onRecordResult(eventId, -911, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }

        ArrayList<VideoEditInfo> arrayList = new ArrayList<>();
        try {
            JSONArray jSONArray = new JSONArray(json);
            int index = 0;
            while (index < jSONArray.length()) {
                VideoEditInfo videoEditInfo = new VideoEditInfo(eventId, outputDir);
                videoEditInfo.parse(jSONArray.getJSONObject(index));
                arrayList.add(videoEditInfo);
                index++;
            }
            // Only the first entry's source path is checked. An empty array makes get(0) throw,
            // and the catch below reports it as -1.
            if (arrayList.get(0).srcVideoPath == null || arrayList.get(0).srcVideoPath.isEmpty()) {
                LogUtil.i(TAG, "please invoke startRecord first");
                if (eventId == -1) {
                    // An eventId of -1 is always reported as 3, here, in cutAndMergeVideos and in
                    // both SDK callbacks.
                    eventId = 3;
                }
                recordListener.onRecordResult(eventId, -2, "please invoke startRecord first");
                return;
            }

            // Header and tail are passed empty, and the cover choice of the first entry applies to
            // every clip.
            cutAndMergeVideos(arrayList, "", "", arrayList.get(0).withCover);
        } catch (Exception unused) {
            if (eventId == -1) {
                eventId = 3;
            }
            recordListener.onRecordResult(eventId, -1, "video edit info invalid");
        }
    }

    /**
     * Converts each edit into a VideoCutAudioInfo and submits them all in one native VideoCutMerge
     * call. Results arrive later through the callback registered in setMMCodecSdkCallback, so this
     * method reports only synchronous failures, as -911 under the first edit's eventId.
     */
    public final void cutAndMergeVideos(List<VideoEditInfo> list, String headerVideoPath, String tailVideoPath, boolean withCover) {
        VideoCutAudioInfo[] videoCutAudioInfoArr = new VideoCutAudioInfo[list.size()];
        VideoEditInfo firstInfo = list.get(0);
        try {
            for (int i = 0; i < list.size(); i++) {
                VideoEditInfo editInfo = list.get(i);
                videoCutAudioInfoArr[i] = new VideoCutAudioInfo();
                String destPath = editInfo.destVideoPath;
                // A fresh destination replaces the given one when the edit carries eventId -1 or
                // its destination is empty or missing. For example, a generated "/rec/v.mp4" at
                // index 1 becomes "/rec/v_1.mp4", so each clip in one batch gets its own file.
                if (editInfo.eventId == -1 || destPath.isEmpty() || !new File(destPath).exists()) {
                    String videoPath = RecordPathProvider.createVideoPath(5, false);
                    StringBuilder sb = new StringBuilder();
                    sb.append(videoPath.substring(0, videoPath.lastIndexOf(".")));
                    sb.append("_");
                    sb.append(i);
                    sb.append(".mp4");
                    destPath = sb.toString();
                }
                videoCutAudioInfoArr[i].eventID = editInfo.eventId;
                videoCutAudioInfoArr[i].withCover = withCover;
                videoCutAudioInfoArr[i].tailVideoPath = tailVideoPath;
                videoCutAudioInfoArr[i].speed = editInfo.speed;
                videoCutAudioInfoArr[i].headerVideoPath = headerVideoPath;
                videoCutAudioInfoArr[i].srcVideoPath = editInfo.srcVideoPath;
                videoCutAudioInfoArr[i].destVideoPath = destPath;
                videoCutAudioInfoArr[i].srcAudioFilePath = editInfo.srcAudioFilePath;
                videoCutAudioInfoArr[i].timestamps = new Timestamp[editInfo.timestamps.length];
                for (int j = 0; j < editInfo.timestamps.length; j++) {
                    // Spans shorter than 3000 stay null at their index, so the array keeps its
                    // length and positions. onVideoTime later skips those null slots.
                    if (editInfo.timestamps[j].endTime - editInfo.timestamps[j].startTime >= 3000) {
                        videoCutAudioInfoArr[i].timestamps[j] = new Timestamp();
                        videoCutAudioInfoArr[i].timestamps[j].startTime = editInfo.timestamps[j].startTime;
                        videoCutAudioInfoArr[i].timestamps[j].endTime = editInfo.timestamps[j].endTime;
                    } else {
                        LogUtil.e(TAG, "timestamp filtered by the limit of 3000");
                    }
                }
            }
            MMCodecSdk.getInstance().VideoCutMerge(videoCutAudioInfoArr);
            // outputDir is cleared only after a successful submission; a thrown exception leaves
            // it set.
            outputDir = null;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            int resultEventId = firstInfo == null ? 3 : firstInfo.eventId;
            if (resultEventId == -1) {
                resultEventId = 3;
            }
            recordListener.onRecordResult(resultEventId, -911, e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread, unlike generatePandoraJson. Paths whose info cannot be built
     * are logged and omitted, so the result array can be shorter than paths and loses the index
     * match with them. Each entry's thumbnail is taken at timeUs[index], or at 0 when timeUs is
     * absent.
     */
    public void generateVideoInfoJson(int eventId, String json, boolean withCover) {
        try {
            JSONObject jSONObject = new JSONObject(json);
            JSONArray paths = jSONObject.getJSONArray("paths");
            JSONArray timesUs = jSONObject.has("timeUs") ? jSONObject.getJSONArray("timeUs") : null;
            JSONArray result = new JSONArray();
            for (int index = 0; index < paths.length(); index++) {
                String path = paths.getString(index);
                VideoInfo videoInfo = buildVideoInfo(path, null, null, timesUs == null ? 0 : timesUs.getLong(index), withCover);
                if (videoInfo != null) {
                    result.put(videoInfo.toJson());
                } else {
                    LogUtil.i(TAG, "create video info error : " + path);
                }
            }
            recordListener.onRecordResult(eventId, 0, result.toString());
        } catch (Exception e) {
            OnRecordListener onRecordListener = recordListener;
            if (onRecordListener != null) {
                onRecordListener.onRecordResult(eventId, -1, e.getMessage());
            }
        }
    }

    /**
     * Relies on createThumbnail's side effects: it writes duration, fileSize and the frame's size
     * into videoInfo and sets videoWidth/videoHeight. That is why the thumbnail is made before the
     * width and height are checked. cover holds the saved thumbnail path, or the marker text when
     * withCover is false. A null thumbnail throws in the String constructor and yields null.
     */
    public VideoInfo buildVideoInfo(String path, Timestamp[] timestamps, Timestamp[] actualTimestamps, long timeUs, boolean withCover) {
        VideoInfo videoInfo = new VideoInfo();
        try {
            byte[] thumbnail = createThumbnail(path, timeUs, true, videoInfo, withCover, false);
            videoInfo.cover = new String(thumbnail);
            videoInfo.md5 = getVideoChanceToMD5(path);
            if (videoInfo.width == 0) {
                videoInfo.width = videoWidth;
                videoInfo.height = videoHeight;
            }
            videoInfo.path = path;
            videoInfo.timestamps = timestamps;
            videoInfo.actualTimestamps = actualTimestamps;
            return videoInfo;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("createOneVideoInfo : ");
            sb.append(e.getMessage());
            LogUtil.e(TAG, sb.toString());
            return null;
        }
    }

    public byte[] createThumbnail(String path, long timeUs, boolean saveToFile, VideoInfo videoInfo, boolean withCover, boolean closest) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        ParcelFileDescriptor openFileDescriptor = null;
        Bitmap frameAtTime = null;
        FileOutputStream fileOutputStream = null;
        byte[] bArr;
        try {
            long statSize;
            try {
                Uri uri = Uri.parse(path);
                openFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (openFileDescriptor != null) {
                    mediaMetadataRetriever.setDataSource(openFileDescriptor.getFileDescriptor());
                    statSize = openFileDescriptor.getStatSize();
                } else {
                    mediaMetadataRetriever.setDataSource(path);
                    statSize = new File(path).length();
                }
            } catch (Exception e) {
                // not readable through the content resolver, read it as a plain file path
                mediaMetadataRetriever.setDataSource(path);
                statSize = new File(path).length();
            }
            if (videoInfo != null) {
                // Key 9 is the MediaMetadataRetriever duration in milliseconds, so "12500" becomes
                // 12.5 seconds. Duration and size are filled before the withCover check, so
                // metadata is still collected when no cover is wanted.
                videoInfo.duration = Double.parseDouble(mediaMetadataRetriever.extractMetadata(9)) / 1000.0d;
                videoInfo.fileSize = statSize;
            }
            if (!withCover) {
                return "cover not generated, check 'withCover' param!".getBytes(StandardCharsets.UTF_8);
            }
            // 3 is OPTION_CLOSEST, an exact frame near timeUs; 2 is OPTION_CLOSEST_SYNC, the
            // nearest sync frame. If no frame exists at timeUs, the first frame is tried, and null
            // is returned only when both fail.
            int option = closest ? 3 : 2;
            frameAtTime = mediaMetadataRetriever.getFrameAtTime(timeUs, option);
            if (frameAtTime == null) {
                frameAtTime = mediaMetadataRetriever.getFrameAtTime(0, option);
                if (frameAtTime == null) {
                    return null;
                }
            }
            float thumbWidth = UserSettings.getInt(UserSettings.KEY_COVER_WIDTH, 200);
            float thumbHeight = UserSettings.getInt(UserSettings.KEY_COVER_HEIGHT, 200);
            int width = frameAtTime.getWidth();
            int height = frameAtTime.getHeight();
            float scaleX = thumbWidth / ((float) width);
            float scaleY = thumbHeight / ((float) height);
            if (videoWidth == 0) {
                videoWidth = width;
            }
            if (videoHeight == 0) {
                videoHeight = height;
            }
            if (videoInfo != null) {
                videoInfo.width = width;
                videoInfo.height = height;
            }
            // The frame is downscaled only when it exceeds the target box in both dimensions,
            // using the smaller ratio to keep the aspect. With a 200x200 target and a 1920x1080
            // frame, the ratios are 0.104 and 0.185, so the thumbnail becomes 200x113. A 1920x180
            // frame has a height ratio above 1 and is kept at full size.
            if (scaleX > 0.0f && scaleY > 0.0f && scaleX < 1.0f && scaleY < 1.0f) {
                float min = Math.min(scaleX, scaleY);
                width = Math.round(((float) width) * min);
                height = Math.round(min * ((float) height));
                frameAtTime = Bitmap.createScaledBitmap(frameAtTime, width, height, true);
            }
            // The switch value times 100 sets the quality: 1.0 gives 100 and selects PNG, which
            // ignores quality. Any other value, such as 0.8, gives JPEG at 80.
            int quality = Math.round(UserSettings.getFloat(103209, 1.0f) * 100.0f);
            if (!saveToFile) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                frameAtTime.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                bArr = byteArrayOutputStream.toByteArray();
            } else {
                // The path is built from the final, possibly scaled, size. In file mode the
                // returned bytes are that path's text, not image data.
                String thumbnailPath = RecordPathProvider.createThumbnailPath(width, height);
                if (thumbnailPath == null) {
                    LogUtil.i(TAG, "can not create thumbnail path");
                    return null;
                }
                File file = new File(thumbnailPath);
                // A failed createNewFile is only logged; the FileOutputStream is still attempted,
                // and if that throws, the method returns null.
                if (!file.exists() && !file.createNewFile()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("can not create file ");
                    sb.append(file.getAbsolutePath());
                    LogUtil.e(TAG, sb.toString());
                }
                fileOutputStream = new FileOutputStream(file);
                frameAtTime.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                bArr = thumbnailPath.getBytes();
            }
            return bArr;
        } catch (Exception e) {
            LogUtil.i(TAG, e.getMessage());
            return null;
        } finally {
            try {
                if (openFileDescriptor != null) {
                    openFileDescriptor.close();
                }
                if (frameAtTime != null) {
                    frameAtTime.recycle();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns null for a null path and "" for any read failure, so callers can tell the two apart.
     * It hashes a 512-byte sample, not the whole file, so files that match in those bytes get the
     * same value.
     */
    public String getVideoChanceToMD5(String path) {
        FileInputStream fileInputStream = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        if (path == null) {
            LogUtil.e(TAG, "filePath is null");
            return null;
        }
        try {
            Uri uri = Uri.parse(path);
            try {
                parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null) {
                    fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                } else {
                    fileInputStream = new FileInputStream(new File(path));
                }
            } catch (Exception e) {
                // not readable through the content resolver, read it as a plain file path
                fileInputStream = new FileInputStream(new File(path));
            }
            // samples 256 bytes from the head and 256 bytes near the end of the file
            byte[] bArr = new byte[512];
            // A file of 512 bytes or fewer is read into the buffer once, and any unfilled tail of
            // the buffer stays zero.
            if (fileInputStream.available() <= 512) {
                fileInputStream.read(bArr);
            } else {
                fileInputStream.read(bArr, 0, 256);
                // After the head read, this skip leaves exactly 512 bytes unread. For a 10000-byte
                // file, bytes 0–255 are read, 9232 are skipped, and bytes 9488–9743 fill the
                // second half, so the last 256 bytes are never sampled.
                fileInputStream.skip((long) (fileInputStream.available() - 512));
                fileInputStream.read(bArr, 256, 256);
            }
            String md5 = DigestUtil.digest(bArr, "MD5");
            return md5;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("getVideoChanceToMD5 : ");
            sb.append(e.getMessage());
            LogUtil.e(TAG, sb.toString());
            return "";
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Also resets the capture source to 0, so setCaptureSource must be called after this.
     */
    public void initRecordEnv(Activity recordActivity) {
        activity = recordActivity;
        captureSource = 0;
    }

    /**
     * Registers the native callback at most once per instance. The library is loaded on demand,
     * and registration is abandoned with a log when it still fails to load. Both callbacks read
     * recordListener when they fire, so a listener set later still receives results.
     */
    public void setMMCodecSdkCallback() {
        if (!sdkCallbackSet) {
            if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
                MMCodecSdk.getInstance().systemLoadLibrary();
            }
            if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
                LogUtil.e(TAG, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
                return;
            }
            try {
                MMCodecSdk.getInstance().SetCallback(RecordCallback.class, new RecordCallback() {

                    @Override
                    public void onStatus(int statusCode, int speed, VideoCutAudioInfo[] videoCutAudioInfoArr) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("statusCode ");
                        sb.append(statusCode);
                        sb.append(" , speed : ");
                        sb.append(speed);
                        LogUtil.i(TAG, sb.toString());
                        // Progress is reported under the first job's eventId, or 3 when it is -1
                        // or missing, with a payload like {"speed":42} and the SDK's statusCode as
                        // the code.
                        int eventId = (videoCutAudioInfoArr == null || videoCutAudioInfoArr[0] == null) ? -1 : videoCutAudioInfoArr[0].eventID;
                        if (eventId == -1) {
                            eventId = 3;
                        }
                        OnRecordListener listener = recordListener;
                        if (listener != null) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("{\"speed\":");
                            sb2.append(speed);
                            sb2.append("}");
                            listener.onRecordResult(eventId, statusCode, sb2.toString());
                        }
                    }

                    @Override
                    public void onVideoTime(long[][] startTimes, long[][] endTimes, VideoCutAudioInfo[] videoCutAudioInfoArr) {
                        // Synchronized on the recorder, so concurrent time reports are handled one
                        // at a time. The start-time rows must match the job count one to one;
                        // otherwise the report is only logged and no result is sent.
                        synchronized (IRecorderProtocol.this) {
                            if (startTimes == null || startTimes.length <= 0) {
                                LogUtil.i(TAG, "onVideoCutTime time is empty");
                            } else if (videoCutAudioInfoArr == null || videoCutAudioInfoArr.length != startTimes.length) {
                                LogUtil.i(TAG, "onVideoCutTime video length not equals");
                            } else {
                                // The clone copies only the array, so actualTimestamps is written
                                // into the same VideoCutAudioInfo objects the SDK passed in.
                                VideoCutAudioInfo[] infos = videoCutAudioInfoArr.clone();
                                StringBuilder sb = new StringBuilder();
                                sb.append("time array : ");
                                sb.append(Arrays.deepToString(startTimes));
                                LogUtil.i(TAG, sb.toString());
                                for (int i = 0; i < infos.length; i++) {
                                    VideoCutAudioInfo videoCutAudioInfo = infos[i];
                                    long[] starts = startTimes[i];
                                    long[] ends = endTimes[i];
                                    // A job is filled only when it has no more requested spans
                                    // than reported starts. Each kept span j gets (starts[j],
                                    // ends[j]), and spans filtered out earlier stay null.
                                    if (!(videoCutAudioInfo == null || starts == null || videoCutAudioInfo.timestamps == null || videoCutAudioInfo.timestamps.length > starts.length)) {
                                        videoCutAudioInfo.actualTimestamps = new Timestamp[videoCutAudioInfo.timestamps.length];
                                        for (int j = 0; j < videoCutAudioInfo.actualTimestamps.length && j < starts.length; j++) {
                                            if (videoCutAudioInfo.timestamps[j] != null) {
                                                videoCutAudioInfo.actualTimestamps[j] = new Timestamp(starts[j], ends[j]);
                                            }
                                        }
                                    }
                                }
                                int eventId = infos[0] == null ? -1 : infos[0].eventID;
                                if (eventId == -1) {
                                    eventId = 3;
                                }
                                // The success result is a JSON array of VideoInfo, one per job
                                // whose info could be built, each with a cover taken at one
                                // second.
                                if (recordListener != null) {
                                    JSONArray jSONArray = new JSONArray();
                                    for (int i = 0; i < infos.length; i++) {
                                        VideoInfo videoInfo = createOneVideoInfo(infos[i]);
                                        if (videoInfo != null) {
                                            jSONArray.put(videoInfo.toJson());
                                        }
                                    }
                                    recordListener.onRecordResult(eventId, 0, jSONArray.toString());
                                    return;
                                }
                                LogUtil.i(TAG, "listener is empty !!!");
                            }
                        }
                    }
                });
                sdkCallbackSet = true;
                LogUtil.i(TAG, "setMMCodecSdkCallback success");
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("setMMCodecSdkCallback failed : ");
                sb.append(e.getMessage());
                LogUtil.e(TAG, sb.toString());
            }
        }
    }

    /**
     * Reads the listener once and drops the result when none is set, so callers need no null check
     * of their own.
     */
    public void dispatchResult(int eventId, int code, String message) {
        OnRecordListener listener = recordListener;
        if (listener != null) {
            listener.onRecordResult(eventId, code, message);
        }
    }
}
