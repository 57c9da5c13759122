/*
 * Camera preview that scans for codes: frames are taken one at a time from the camera and handed to
 * ScanDecodeQueue, which asks for the next frame while it finds nothing; the first decoded text goes
 * to the ScanCallBack on the main thread. The camera is open between onResume and onPause/onStop,
 * and only when the camera permission is granted.
 */
package com.tencent.scanlib.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.qbar.QBar;
import com.tencent.scanlib.decoder.ScanDecodeQueue;
import com.tencent.stubs.logger.Log;

import java.util.List;

public class ScanCodeView extends FrameLayout
        implements SurfaceHolder.Callback, Camera.PreviewCallback, ScanDecodeQueue.ScanDecodeCallBack {
    private static final String TAG = "ScanCodeView";

    /** Told of a decoded code; the Bundle holds its text under "result_content". */
    public interface ScanCallBack {
        void onScanSuccess(Bundle result);
    }

    private final SurfaceView preview;
    private final View scanLine;
    /**
     * Used so that results and frame re-requests run on the main thread, where the camera and
     * session fields are touched. onDestroy drops whatever is still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScanCallBack scanCallBack;
    private Camera camera;
    private boolean surfaceReady;
    /**
     * Id of the current scan. Zero means there is none, so frames and late callbacks are ignored
     * after stopScan.
     */
    private long session;
    private Point resolution;
    /**
     * The camera's orientation in degrees, used both for the on-screen preview and for turning
     * each frame before it is decoded.
     */
    private int rotation;

    public ScanCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scanLine = new View(context);
        scanLine.setBackgroundColor(Color.GREEN);
        // Two density-independent pixels, truncated to an int: density 2.625 gives 5 px. The max
        // keeps the line at least 1 px when truncation gives 0.
        int lineHeight = (int) (2 * context.getResources().getDisplayMetrics().density);
        addView(scanLine, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, lineHeight), Gravity.CENTER));
    }

    public void setScanCallBack(ScanCallBack callBack) {
        scanCallBack = callBack;
    }

    public void setShowScanline(boolean show) {
        scanLine.setVisibility(show ? VISIBLE : GONE);
    }

    public void onCreate() {
        preview.getHolder().addCallback(this);
        // The decode queue is set up here, before onResume can start a session.
        ScanDecodeQueue.getInstance().init(getContext());
    }

    public void onResume() {
        // Returns early when the camera is already open, so a repeated resume does nothing, or
        // when camera permission is not granted, in which case no session starts.
        if (camera != null
                || getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            rotation = info.orientation;
            camera.setDisplayOrientation(rotation);
            Camera.Size size = camera.getParameters().getPreviewSize();
            resolution = new Point(size.width, size.height);
            // The surface may not exist yet; if so, surfaceCreated attaches the preview display
            // later.
            if (surfaceReady) {
                camera.setPreviewDisplay(preview.getHolder());
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.i(TAG, "camera unavailable: " + e);
            releaseCamera();
            return;
        }
        // OR-ing with 1 makes the id odd, so it is never 0, the no-session value. For example,
        // 4000 becomes 4001.
        session = SystemClock.elapsedRealtimeNanos() | 1;
        ScanDecodeQueue.getInstance().startSession(session, this);
        // Set after the session is registered so the first frame's task belongs to it. The
        // one-shot callback delivers a single frame, and postTakeShot re-arms it for the next one.
        camera.setOneShotPreviewCallback(this);
    }

    public void onPause() {
        stopScan();
    }

    public void onStop() {
        stopScan();
    }

    public void onDestroy() {
        stopScan();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void stopScan() {
        // Stopping the queue's session and zeroing the id turns stale results and re-requests into
        // no-ops. Together with the camera null check, this makes repeated calls from onPause,
        // onStop and onDestroy harmless.
        if (session != 0) {
            ScanDecodeQueue.getInstance().stopSession(session);
            session = 0;
        }
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // Removes any pending one-shot frame request before the preview stops and the camera
            // is released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Remembered so that an onResume arriving after the surface exists can attach the display
        // itself.
        surfaceReady = true;
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            Log.i(TAG, "preview display: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (session != 0) {
            // The whole frame is passed as the crop area, so the decoder scans all of it.
            ScanDecodeQueue.getInstance().addDecodeTask(data, resolution, rotation, new Rect(0, 0, resolution.x, resolution.y));
        }
    }

    @Override
    public void onDecodeSuccess(final long sessionId, final List<QBar.QBarResult> results) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Compared on the main thread against the current id, so a result from a stopped
                // or earlier session is dropped. Only the first result's text is passed on.
                if (sessionId == session && scanCallBack != null) {
                    Bundle result = new Bundle();
                    result.putString("result_content", results.get(0).data);
                    scanCallBack.onScanSuccess(result);
                }
            }
        });
    }

    /** Zoom requests and detection boxes: the engine stand-in asks for no zoom, and no boxes are drawn. */
    @Override
    public void notifyEvent(long sessionId, Bundle event) {
        Log.i(TAG, "scan event " + event.keySet());
    }

    @Override
    public void postTakeShot(final long sessionId, long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after delay ms and re-arms the frame callback only if the same session is
                // still current and the camera is open.
                if (sessionId == session && camera != null) {
                    camera.setOneShotPreviewCallback(ScanCodeView.this);
                }
            }
        }, delay);
    }
}
