/*
 * Turns camera preview frames into barcode decode results, as a single shared instance, using two
 * single-thread executors. addDecodeTask sends a frame to the gray executor, where CropGrayTask
 * crops it to gray data and stores it in cacheParam, replacing any older frame. It then starts a
 * DecodeGrayTask if none is marked running, and asks the callback for another frame.
 * DecodeGrayTask takes the cached frame and runs the native decoder, then reports zoom hints, code
 * outlines and results, or requests a new frame when nothing decodes. syncObject guards session
 * state and the cache, the decoder object is the lock for every native call, and a session id of 0
 * means no frames are accepted until startSession runs.
 */
package com.tencent.scanlib.decoder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

import com.tencent.qbar.QBar;
import com.tencent.qbar.QbarNative;
import com.tencent.scanlib.ScanUtil;
import com.tencent.scanlib.model.DetectCode;
import com.tencent.stubs.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanDecodeQueue {

    private static final String TAG = "ScanDecodeQueue";
    private static final String PARAM_GRAY_DATA = "param_gray_data";
    private static final String PARAM_OUT_SIZE = "param_out_size";
    /**
     * Delay passed to postTakeShot once a frame is cached, so the next frame is requested while
     * this one may still be decoding; decodeNextInternal asks with delay 0 instead.
     */
    private static final int TAKE_ONE_SHOT_DELAY = 10;

    // AI识别模块
    private BaseQBarAIDecoder qBarAIDecoder;

    /**
     * Active session id, 0 when none. Tasks capture this value when created and compare it later,
     * so work from a stopped or replaced session is dropped.
     */
    private long curSession;
    private ScanDecodeCallBack curCallBack;
    /**
     * Kept here so init can apply them once the decoder is ready, even if setReaders was called
     * earlier.
     */
    private int[] readers = { 2, 1 };
    /**
     * Frames actually passed to decodeGrayData in the current session; reset to 0 on start and
     * stop.
     */
    private int scanFrameCount;

    /**
     * Created eagerly; the constructor is private, so getInstance is the only access.
     */
    private static ScanDecodeQueue instance = new ScanDecodeQueue();

    public static ScanDecodeQueue getInstance() {
        return instance;
    }

    private ScanDecodeQueue() {
        qBarAIDecoder = new BaseQBarAIDecoder(TAG);
    }

    // 待识别图片参数
    private Map cacheParam = new HashMap();
    // 是否在解码
    private boolean isDecoding;
    // 锁
    private Object syncObject = new Object();

    // 灰度裁剪线程池, 只有一个线程服务
    private ExecutorService grayThreadPool = Executors.newSingleThreadExecutor();
    // 识别线程池, 只有一个线程服务
    private ExecutorService decodeThreadPool = Executors.newSingleThreadExecutor();

    // 初始化SDK
    public void init(final Context context) {
        // Holding the decoder lock keeps init from overlapping a crop or decode on the worker
        // threads. Once initialised, later calls do nothing; readers are applied only if init
        // succeeded, and a failed init can be retried by calling again.
        synchronized(qBarAIDecoder) {
            if (!qBarAIDecoder.hasInited()) {
                qBarAIDecoder.init(0, ScanUtil.getAiModeParam(context));
                if (qBarAIDecoder.hasInited()) {
                    qBarAIDecoder.setReaders(readers);
                }
            }
        }
    }

    public void setReaders(int[] readers) {
        // Null or empty arrays are ignored and the previous readers stay in effect.
        if (readers == null || readers.length <= 0) {
            return;
        }
        synchronized (qBarAIDecoder) {
            // Stored even before init, so init applies them later.
            this.readers = readers;
            if (qBarAIDecoder.hasInited()) {
                qBarAIDecoder.setReaders(this.readers);
            }
        }
    }

    // 开始识别, sessionId用于判断解码结果是否属于当前识别.
    public void startSession(long sessionId, ScanDecodeCallBack callBack) {
        synchronized (syncObject) {
            // Changing the id makes queued crop or decode tasks from the previous session fail
            // their session check.
            curSession = sessionId;
            curCallBack = callBack;
            scanFrameCount = 0;
            Log.d(TAG, String.format("%d startSession", sessionId));
        }
    }

    // 添加识别任务
    public void addDecodeTask(byte[] previewData, Point resolution, int cameraRotation, Rect cropRect) {
        synchronized (syncObject) {
            Log.d(TAG, String.format("%d submit crop gray", curSession));
            // Frames are dropped while no session is active.
            if (curSession == 0) {
                Log.d(TAG, String.format("%d submit crop gray failed to add task", curSession));
                return;
            }
            // The task captures the current session; cropping runs off the caller's thread, in
            // submission order.
            grayThreadPool.execute(new CropGrayTask(curSession, previewData, resolution,
                    cameraRotation, cropRect));
        }
    }

    public int getScanFrameCount() {
        synchronized (syncObject) {
            return scanFrameCount;
        }
    }

    // 停止session, 防止已出队的识别任务被返回.
    public void stopSession(long sessionId) {
        synchronized (syncObject) {
            // State is cleared only when the id matches, so a late stop for an old session cannot
            // end a newer one. Clearing the callback and cache leaves queued tasks with a
            // mismatched session, so their output is discarded.
            if (curSession == sessionId) {
                Log.d(TAG, String.format("%d stopSession", curSession));
                curSession = 0;
                curCallBack = null;
                scanFrameCount = 0;
                cacheParam.clear();
            } else {
                Log.d(TAG, String.format("stopSession mismatch, curSession %d, inputSession %d", curSession, sessionId));
            }
        }
    }

    // 释放资源
    public void release() {
        Log.i(TAG, "release QBar");
        // Taken under the decoder lock, so release waits for any crop or decode in progress;
        // session state is left as is.
        synchronized (qBarAIDecoder) {
            qBarAIDecoder.release();
        }
    }

    // 立刻识别下一帧
    private void decodeNextInternal() {
        // Every caller already holds syncObject. A frame cached during the last decode is decoded
        // at once; otherwise the callback is asked for a new frame with no delay. With no session
        // and no callback, nothing is queued and the loop stops.
        if (!cacheParam.isEmpty() && curSession != 0) {
            Log.i(TAG, String.format("%d decode hit cache", curSession));
            decodeThreadPool.execute(new DecodeGrayTask(curSession));
        } else {
            Log.i(TAG, String.format("cache param is empty %d, curSession %d", cacheParam.isEmpty() ? 1 : 0, curSession));
            if (curCallBack != null) {
                Log.i(TAG, String.format("curCallBack not null, curSession %d", curSession));
                curCallBack.postTakeShot(curSession, 0);
            } else {
                Log.i(TAG, String.format("curCallBack null, curSession %d", curSession));
            }
        }
    }

    /**
     * Called from worker threads while syncObject is held. postTakeShot asks for the next frame
     * after the given delay in milliseconds.
     */
    public interface ScanDecodeCallBack {
        void onDecodeSuccess(long sessionId, List<QBar.QBarResult> results);

        void notifyEvent(long sessionId, Bundle event);

        void postTakeShot(long sessionId, long delay);
    }

    // 灰度裁剪任务
    private class CropGrayTask implements Runnable {

        private long session;
        private byte[] previewData;
        private Point resolution;
        private int cameraRotation;
        private Rect cropRect;

        CropGrayTask(long sessionId, byte[] previewData, Point resolution,
                     int cameraRotation, Rect rect) {
            session = sessionId;
            this.previewData = previewData;
            this.resolution = resolution;
            this.cameraRotation = cameraRotation;
            this.cropRect = rect;
        }

        @Override
        public void run() {
            byte[] grayData;
            // Filled by cropGrayData with the two output dimensions, later stored as a Point.
            int[] outputSize = new int[2];
            // Native cropping holds only the decoder lock, so session calls on syncObject are not
            // blocked during it.
            synchronized(qBarAIDecoder) {
                grayData = qBarAIDecoder.cropGrayData(previewData, resolution,
                        cameraRotation, cropRect, outputSize);
                Log.i(TAG, String.format("graydata null %d", grayData == null ? 1 : 0));
            }
            synchronized (syncObject) {
                // The cache holds a single frame: a newer crop overwrites one not yet decoded, so
                // decoding works on the freshest frame. A failed crop or a stale session drops the
                // frame without requesting another.
                if (grayData != null && session == curSession) {
                    cacheParam.put(PARAM_GRAY_DATA, grayData);
                    cacheParam.put(PARAM_OUT_SIZE, new Point(outputSize[0], outputSize[1]));
                    // If a decode is running, it picks up this cached frame through
                    // decodeNextInternal when it finishes.
                    if (!isDecoding) {
                        Log.i(TAG, String.format("%d submit decode gray", curSession));
                        decodeThreadPool.execute(new DecodeGrayTask(session));
                    } else {
                        Log.i(TAG, String.format("%d submit decode gray already decoding", curSession));
                    }
                    // Requests the next frame after 10 ms whether or not decoding is running, so
                    // cropping overlaps decoding.
                    curCallBack.postTakeShot(curSession, TAKE_ONE_SHOT_DELAY);
                } else {
                    Log.i(TAG, String.format("no graydata or mismatch sessions, curSession %d, inputSession %d", curSession, session));
                }
            }
        }
    }

    // 识别任务
    private class DecodeGrayTask implements Runnable {

        private long session;
        private byte[] grayData;
        private Point size;

        /**
         * Only the session is captured; the frame is read from the cache at run time, so the task
         * gets the latest one.
         */
        DecodeGrayTask(long sessionId) {
            session = sessionId;
        }

        @Override
        public void run() {
            synchronized(syncObject) {
                // A stale task clears the flag and keeps the loop going for the current session.
                if (session != curSession) {
                    Log.i(TAG, String.format("decode gray task session mismatch, curSession %d inputSession %d", curSession, session));
                    isDecoding = false;
                    decodeNextInternal();
                    return;
                } else {
                    Log.i(TAG, String.format("decode gray task session match %d", session));
                }

                // The frame is copied and the cache cleared under the lock, so the cropper can
                // store a new frame while this one decodes. If the cache is empty, grayData stays
                // null and the final else branch requests a new frame.
                isDecoding = true;
                if (!cacheParam.isEmpty()) {
                    Log.i(TAG, String.format("decode gray task session %d copy params to gray data", session));
                    byte[] tmpGrayData = (byte[]) cacheParam.get(PARAM_GRAY_DATA);
                    grayData = Arrays.copyOf(tmpGrayData, tmpGrayData.length);
                    size = new Point((Point) cacheParam.get(PARAM_OUT_SIZE));
                    cacheParam.clear();
                } else {
                    Log.i(TAG, String.format("decode gray task session %d empty param", session));
                }
            }
            List<QBar.QBarResult> results = null;
            List<QbarNative.QBarCodeDetectInfo> detectCodesArray = new ArrayList<>();
            ArrayList<QbarNative.QBarPoint> outArrayInfo = new ArrayList<>();
            QbarNative.QBarZoomInfo zoomInfo = null;

            // syncObject is only taken nested inside the decoder lock here, never the reverse
            // anywhere in this class, so the two locks cannot deadlock.
            if (grayData != null && size != null) {
                Log.i(TAG, String.format("decode gray task nonnull grayData and size"));
                synchronized (qBarAIDecoder) {
                    // Without an initialised decoder, for example after release, the frame is
                    // discarded and the loop continues.
                    if (!qBarAIDecoder.hasInited()) {
                        Log.i(TAG, String.format("decode gray task ai decoder noninited"));
                        synchronized (syncObject) {
                            isDecoding = false;
                            decodeNextInternal();
                        }
                        return;
                    }
                    Log.i(TAG, String.format("decode gray task ai decoder inited"));
                    synchronized (syncObject) {
                        // Counted before decoding, so frames that yield nothing are included.
                        ++scanFrameCount;
                    }
                    results = qBarAIDecoder.decodeGrayData(grayData, size.x, size.y);
                    // Zoom and detect info are read under the same lock right after the decode, so
                    // they describe this frame.
                    zoomInfo = qBarAIDecoder.getZoomInfo();
                    qBarAIDecoder.getDetectCode(detectCodesArray, outArrayInfo);
                }
                synchronized(syncObject) {
                    // Output is delivered only if the session is still current; otherwise it is
                    // discarded and the loop continues.
                    if (session == curSession) {
                        Log.i(TAG, String.format("qbar version %s, get %d decode results", QBar.getVersion(), results == null ? 0 : results.size()));
                        if (results != null) {
                            Log.i(TAG, String.format("qbar version %s, results count %d", QBar.getVersion(), results.size()));
                            for (QBar.QBarResult result : results) {
                                Log.i(TAG, "result " + result.typeName + "," + result.data);
                            }
                        } else {
                            Log.i(TAG, String.format("qbar version %s, results null", QBar.getVersion()));
                        }
                        Bundle event = new Bundle();

                        if (zoomInfo != null) {
                            Log.i(TAG, String.format("isZoom %b, zoomFactor %f", zoomInfo.isZoom, zoomInfo.zoomFactor));
                            // The zoom ratio is sent only when nothing decoded and the decoder
                            // suggests zooming; for example, empty results with isZoom true and
                            // factor 2.0 put 2.0 under param_zoom_ratio.
                            if ((results == null || results.isEmpty()) && zoomInfo.isZoom) {
                                Log.i(TAG, String.format("null/empty result and isZoom"));
                                event.putFloat("param_zoom_ratio", zoomInfo.zoomFactor);
                            } else {
                                Log.i(TAG, String.format("has results, do not put zoom"));
                            }
                        } else {
                            Log.i(TAG, String.format("nonnull zoom"));
                        }

                        Log.i(TAG, String.format("detect %d codes", detectCodesArray.size()));
                        // 框线
                        if (detectCodesArray.size() > 0) {
                            Log.i(TAG, String.format("has detected info"));
                            // Converts raw detect infos and their points into DetectCode outlines;
                            // an empty conversion adds nothing.
                            ArrayList<DetectCode> finalCodes = ScanUtil.getDetectCode(detectCodesArray, outArrayInfo);
                            if (!finalCodes.isEmpty()) {
                                Log.i(TAG, String.format("final detect codes count %d", finalCodes.size()));
                                event.putParcelableArrayList("param_detect_codes", finalCodes);
                            } else {
                                Log.i(TAG, String.format("final detect codes empty"));
                            }
                        } else {
                            Log.i(TAG, String.format("detected info empty"));
                        }

                        // The event is sent only if it holds a zoom ratio or outlines, and before
                        // the success check, so outlines can arrive for a frame that also decodes.
                        if (!event.isEmpty()) {
                            Log.i(TAG, String.format("qbar version %s, call back notify event", QBar.getVersion()));
                            curCallBack.notifyEvent(session, event);
                        } else {
                            Log.i(TAG, String.format("qbar version %s, bundle empty", QBar.getVersion()));
                        }

                        // With no results the loop goes on; with results, success is reported and
                        // no new frame is requested here.
                        if (results == null || results.isEmpty()) {
                            Log.i(TAG, String.format("qbar version %s, decodeNextInternal", QBar.getVersion()));
                            decodeNextInternal();
                        } else {
                            Log.i(TAG, String.format("qbar version %s, valid results", QBar.getVersion()));
                            curCallBack.onDecodeSuccess(curSession, results);
                        }
                        // Cleared after decodeNextInternal may have queued the next task; that
                        // task runs after this one on the single decode thread and sets the flag
                        // again.
                        isDecoding = false;
                    } else {
                        Log.i(TAG, String.format("qbar version %s, get %d decode results, session mismatch, curSession %d inputSession %d", QBar.getVersion(), results == null ? 0 : results.size(), curSession, session));
                        isDecoding = false;
                        decodeNextInternal();
                    }
                }
            } else {
                // No frame was cached, for example after stopSession or when an earlier task took
                // it, so the loop goes on.
                Log.i(TAG, String.format("decode gray task graydata or size not prepared"));
                synchronized (syncObject) {
                    isDecoding = false;
                    decodeNextInternal();
                }
            }
        }
    }
}
