/*
 * Renders frames from an externally supplied texture into the encoder's input Surface on a
 * dedicated thread. It uses either OpenGL ES or the VulkanRTSdk path, chosen when feature switch
 * 103202 reads 11. The renderer's constructor creates but does not start a RenderThread, and in
 * Vulkan mode it hands the encoder Surface and render target to the SDK. Work reaches the thread
 * only through the static frameQueue: -1 sets up graphics state, -2 releases it, -3 ends the
 * thread, and any other value is treated as a texture id to draw. Setup outcomes go to the static
 * callback, which the newest renderer overwrites.
 */
package app.capture.encoder;

import recorder.BaseRenderer;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;
import gles.EglCore;
import gles.OffscreenSurface;
import gles.ShaderSource;
import gles.TextureProgram;
import gles.WindowSurface;

import java.util.concurrent.LinkedBlockingQueue;

public class TextureRenderer extends BaseRenderer {
    private static final String TAG = "PSR GetRenderTextureData";
    public static EncoderBase.EncoderListener callback;
    public RenderThread renderThread;
    /**
     * Static, so one queue serves whichever RenderThread is running; the constructor clears it so
     * commands left by an earlier session are not replayed.
     */
    public static final LinkedBlockingQueue frameQueue = new LinkedBlockingQueue();
    public long textureId = 0;
    public boolean usingVulkan = false;

    public TextureRenderer(int width, int height, Surface surface, EncoderBase.EncoderListener listener) {
        super();
        callback = listener;
        this.renderThread = new RenderThread(width, height, surface);
        // Defaults to 0 when the switch is unset, and a 0 here prevents the Vulkan render-target
        // registration below.
        this.textureId = UserSettings.getLong(UserSettings.KEY_CAPTEXTURE_TEXTURE_ID, 0L);
        LogUtil.i(TAG, "===========mTextureId:" + this.textureId);
        frameQueue.clear();
        if(UserSettings.getInt(103202, 10) == 11) //如果是VULKAN采集
        {
            this.usingVulkan = true;
            VulkanRTSdk.getInstance().SetCodecSurface(surface);
            int texWidth = UserSettings.getInt(103204, 0);
            int texHeight = UserSettings.getInt(103205, 0);
            // The render target is registered only when id, width and height are all non-zero;
            // otherwise the values are just logged.
            if(this.textureId != 0 && texWidth != 0 && texHeight != 0)
            {
                VulkanRTSdk.getInstance().SetRTVkImage(this.textureId, texWidth, texHeight);
            }
            else
            {
                LogUtil.i(TAG, "TextureId:" + textureId + " texWidth:" + texWidth + " texHeight:" + texHeight);
            }
        }
    }

    public static class RenderThread extends Thread {
        // encoder
        public EglCore eglCore;
        public int width;
        public int height;

        public Surface outputSurface;
        public OffscreenSurface glSurface;
        public WindowSurface encoderSurface;
        public TextureProgram textureProgram;

        /**
         * Set to identity in the constructor and never changed here, so the texture is drawn
         * without transformation.
         */
        public final float[] matrix = new float[16];
        public boolean useVulkan = false;

        public RenderThread(int width, int height, Surface outputSurface) {
            super();
            this.width = width;
            this.height = height;
            this.outputSurface = outputSurface;
            Matrix.setIdentityM(this.matrix, 0);
            this.useVulkan = UserSettings.getInt(103202, 10) == 11;
        }

        /**
         * Must run on this thread, since the EGL context it makes current stays bound to the
         * calling thread. In GL mode it does nothing while eglCore exists, so a repeated -1
         * neither rebuilds nor re-reports success. Each failure reports once and returns without
         * sending onStartSuccess.
         */
        public void initGl() {
            if(this.useVulkan)
            {
                try
                {
                    if(VulkanRTSdk.getInstance().Init() == false)
                    {
                        (TextureRenderer.callback).onCreateVulkanDisplayFail();
                        return;
                    }
                }catch (Exception e){
                    TextureRenderer.callback.onWindowSurfaceFail();
                    return;
                }
                TextureRenderer.callback.onStartSuccess();
            }
            else
            {
                if (this.eglCore == null) {//为空才创建
                    try {
                        EGLContext eglcontext = (EGLContext) UserSettings.getObject(UserSettings.KEY_SHARE_RENDER_CONTEXT);
                        this.eglCore = new EglCore(eglcontext, 3);
                        this.glSurface = new OffscreenSurface(this.eglCore, this.width, this.height);
                    }catch (Exception e){
                        TextureRenderer.callback.onSurfaceSetupFail();
                        LogUtil.e(TextureRenderer.TAG, e.getMessage());
                        return;
                    }

                    try{
                        // The offscreen surface is made current first because building the program
                        // and the window surface issue GL calls that need a current context.
                        this.glSurface.makeCurrent();
                        //初始化需要使用的program
                        this.textureProgram = this.createTextureProgram();
                        this.encoderSurface = new WindowSurface(this.eglCore, this.outputSurface, false);
                    }catch (Exception e){
                        TextureRenderer.callback.onWindowSurfaceFail();
                        return;
                    }
                    TextureRenderer.callback.onStartSuccess();
                }
            }
        }

        /**
         * The encoder surface, offscreen surface and program are freed before eglCore, which they
         * were created from. Each field is nulled, so a later -1 in GL mode passes the null check
         * and rebuilds everything.
         */
        public void release() {
            if(this.useVulkan)
            {
                VulkanRTSdk.getInstance().CleanUp();
            }
            else
            {
                if (this.encoderSurface != null) {
                    this.encoderSurface.release();
                    this.encoderSurface = null;
                }
                if (this.glSurface != null) {
                    this.glSurface.release();
                    this.glSurface = null;
                }
                if (this.textureProgram != null) {
                    this.textureProgram.release(true);
                    this.textureProgram = null;
                }
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
            }
        }

        /**
         * Picks one of eight shader types from three switches. Colour format 17 selects the BGRA
         * family, a source format other than 12 adds gamma correction, and flipY selects the
         * Y-flipped variant. For example, 17, 13 and true give
         * TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP, while the defaults 16, 12 and false give
         * TEXTURE_2D. An existing program is returned unchanged.
         */
        public TextureProgram createTextureProgram() {
            if (textureProgram != null) {
                return textureProgram;
            }
            int sourceFormat = UserSettings.getInt(103206, 12);
            boolean flipY = UserSettings.getBoolean(103207, false);
            int colorFormat = UserSettings.getInt(103208, 16);
            ShaderSource shaderSource;
            if(colorFormat == 17) //BGRA
            {
                if (sourceFormat == 12) {
                    shaderSource = new ShaderSource(flipY?ShaderSource.Type.TEXTURE_2D_BGRA_YFLIP:ShaderSource.Type.TEXTURE_2D_BGRA);
                } else {
                    shaderSource = new ShaderSource(flipY?ShaderSource.Type.TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP:ShaderSource.Type.TEXTURE_2D_BGRA_GAMMA_CORRECTION);
                }
            }
            else
            {
                if (sourceFormat == 12) {
                    shaderSource = new ShaderSource(flipY?ShaderSource.Type.TEXTURE_2D_YFLIP:ShaderSource.Type.TEXTURE_2D);
                } else {
                    shaderSource = new ShaderSource(flipY?ShaderSource.Type.TEXTURE_2D_GAMMA_CORRECTION_YFLIP:ShaderSource.Type.TEXTURE_2D_GAMMA_CORRECTION);
                }
            }
            return new TextureProgram(shaderSource);
        }

        /**
         * In Vulkan mode the SDK renders regardless of the id. In GL mode only positive ids are
         * drawn, and nothing is drawn until initGl has created encoderSurface; exceptions are
         * logged so one bad frame does not end the thread.
         */
        public void drawFrame(long textureId) {
            if(this.useVulkan)
            {
                VulkanRTSdk.getInstance().Render();
            }
            else
            {
                if(textureId > 0) {
                    LogUtil.e(TextureRenderer.TAG, "drawFrameToEncoderSurface_OpenGL");
                    try {
                        if (this.encoderSurface != null) {
                            this.encoderSurface.makeCurrent();
                            GLES20.glViewport(0, 0, this.width, this.height);
                            this.textureProgram.draw((int) textureId, this.matrix);
                            // Stamps the frame with the monotonic clock at draw time, not at the
                            // time it was queued.
                            this.encoderSurface.setPresentationTime(System.nanoTime());
                            this.encoderSurface.swapBuffers();
                        }
                    } catch (Exception e) {
                        LogUtil.e(TextureRenderer.TAG, e.getMessage());
                    }
                }
            }
        }

        public void run() {
            LogUtil.i(TextureRenderer.TAG, "GetRenderTextureDataThread start");
            try {
                while (true) {
                    // take blocks until a command arrives, and the Long is unboxed for the
                    // comparisons. Any value other than -1, -2 and -3, including 0, goes to
                    // drawFrame; for example, queuing 42L draws texture 42, while 0L draws nothing
                    // in GL mode.
                    Long renderParam = (Long) TextureRenderer.frameQueue.take();
                    if (renderParam == -1) {
                        initGl();
                    } else if (renderParam == -2) {
                        release();
                    }
                    else if(renderParam == -3)
                    {
                        // Returning skips release, so -2 has to be queued before -3 for the
                        // graphics state to be freed.
                        return;
                    } else {
                        drawFrame(renderParam);
                    }
                }
            } catch (InterruptedException e) {
                // Interruption ends the loop just as -3 does, after logging.
                LogUtil.i(TextureRenderer.TAG, "Error:" + e.getMessage());
            }
        }
    }
}
