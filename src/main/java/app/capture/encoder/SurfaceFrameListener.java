/*
 * Performs the screen path's per-frame step for a SurfaceDataThread. It latches each new frame
 * from the thread's SurfaceTexture, unless the texture is already released. If the frame is not
 * too soon after the last drawn one, it draws it through drawer and pixelBuffer into the window
 * surface and submits it with the texture's timestamp. Spacing comes from
 * ServiceState.frameIntervalUs, in microseconds.
 */
package app.capture.encoder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class SurfaceFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final ServiceState.SurfaceDataThread listener;

    public SurfaceFrameListener(ServiceState.SurfaceDataThread listener) {
        this.listener = listener;
    }

    @Override   // SurfaceTexture.OnFrameAvailableListener
    public void onFrameAvailable(SurfaceTexture sourceTexture) {
        ServiceState.SurfaceDataThread arglistener = listener;
        if (arglistener.surfaceTexture == null) {
            LogUtil.w("PSR GetSurfaceData", "frameAvailableSoon, released already.");
            return;
        }

        boolean skipFrame = false;

        //控制丢帧
        long curFrameTime = System.nanoTime()/1000;
        // A lastFrameTime of 0 always accepts the frame. After that, only frames at least one
        // interval after the last drawn frame pass, and rejected frames leave lastFrameTime
        // unchanged.
        if(arglistener.lastFrameTime == 0 || (curFrameTime - arglistener.lastFrameTime) >= ServiceState.frameIntervalUs)
        {
            arglistener.lastFrameTime = curFrameTime;
        }
        else
        {
            skipFrame = true;
        }

        // Latched before the drop check, so skipped frames still release their buffer.
        arglistener.surfaceTexture.updateTexImage();

        if (skipFrame) {	// Drop
            return;
        }
        try{
            arglistener.surfaceTexture.getTransformMatrix(arglistener.texMatrix);

            arglistener.windowSurface.makeCurrent();
            GLES20.glViewport(0, 0, arglistener.width, arglistener.height);
            arglistener.drawer.draw(arglistener.textureId, arglistener.texMatrix);
            arglistener.pixelBuffer.draw();
            arglistener.windowSurface.setPresentationTime(arglistener.surfaceTexture.getTimestamp());
            arglistener.windowSurface.swapBuffers();
        }catch (Exception e){
            LogUtil.e("PSR GetSurfaceData", "frameAvailableSoon exception");
        }
    }
}
