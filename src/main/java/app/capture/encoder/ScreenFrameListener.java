/*
 * Handles each new capture frame: it always latches the frame from the SurfaceTexture, then either
 * discards it or draws it, with the watermark, into the encoder's window surface. Frames are
 * discarded when dropping is switched on globally, for the first frame after setup, and when they
 * arrive sooner than frameIntervalUs after the last drawn frame.
 */
package app.capture.encoder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class ScreenFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final ScreenCapture.CaptureThread capture;

    public ScreenFrameListener(ScreenCapture.CaptureThread capture) {
        this.capture = capture;
    }

    @Override   // SurfaceTexture.OnFrameAvailableListener
    public void onFrameAvailable(SurfaceTexture sourceTexture) {
        ScreenCapture.CaptureThread argCapture = capture;
        if (argCapture.surfaceTexture == null) {
            LogUtil.w("PSR GetScreenData", "frameAvailableSoon, released already.");
            return;
        }

        if(ScreenCapture.dropFrames)//控制丢帧
        {
            LogUtil.e("PSR GetScreenData"," dropFrame ");
            // updateTexImage still runs when discarding, so the producer's buffer is consumed and
            // capture keeps flowing.
            argCapture.surfaceTexture.updateTexImage();
            return;
        }

        if (argCapture.skipNextFrame) {
            argCapture.skipNextFrame = false;
            argCapture.surfaceTexture.updateTexImage();
            return;
        }

        boolean skipFrame = false;

        //控制丢帧
        long curFrameTime = System.nanoTime()/1000;
        // Example with a 33333 µs interval: if the last frame was drawn at 1000000, a frame at
        // 1016667 is 16667 apart and dropped. One at 1033334 is 33334 apart, so it is drawn and
        // becomes the new reference; only drawn frames move lastFrameTimeUs.
        if(argCapture.lastFrameTimeUs == 0 || (curFrameTime - argCapture.lastFrameTimeUs) >= ScreenCapture.frameIntervalUs)
        {
            argCapture.lastFrameTimeUs = curFrameTime;
        }
        else
        {
            skipFrame = true;
        }

        argCapture.surfaceTexture.updateTexImage();

        if (skipFrame) {	// Drop
            return;
        }
        try{
            argCapture.surfaceTexture.getTransformMatrix(argCapture.transformMatrix);

            argCapture.windowSurface.makeCurrent();
            GLES20.glViewport(0, 0, argCapture.width, argCapture.height);
            argCapture.textureProgram.draw(
                    argCapture.textureId, argCapture.transformMatrix);
            argCapture.eglWindow.draw();
            // Uses the SurfaceTexture's own timestamp, so encoder timing follows capture time
            // rather than draw time.
            argCapture.windowSurface.setPresentationTime(argCapture.surfaceTexture.getTimestamp());
            argCapture.windowSurface.swapBuffers();
        }catch (Exception e){
            LogUtil.e("PSR GetScreenData", "frameAvailableSoon exception");
        }
    }
}
