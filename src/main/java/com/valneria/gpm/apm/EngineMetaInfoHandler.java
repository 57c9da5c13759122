/*
 * Keeps one process-wide record of the game engine and graphics setup and resolves the GPU vendor,
 * renderer and version strings. updateEngineInfo replaces the whole record; until it runs, the
 * record holds placeholders whose "NA" GPU strings GpuInfo treats as invalid. For non-Unity
 * engines, getGpuInfo looks for a valid answer in order: the in-memory record, the
 * SharedPreferences cache, then a live query through OpenGL ES or the native Vulkan helper. A live
 * result is written back to the cache so later runs can skip the query. Unity records return
 * whatever GPU strings were last set.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.valneria.gpm.util.Logger;
import com.valneria.gpm.jni.GPMNativeHelper;

public class EngineMetaInfoHandler {

    private GpuInfo gpuInfo;
    private EngineType engineType;
    private String engineVersion;
    private int graphicsApi;
    private int graphicMemInfo;
    private boolean graphicMultiThread;
    private int supportRenderTargetCount;
    private boolean openGLES;

    /**
     * Created eagerly, so getInstance never returns null; the zero flags leave openGLES and
     * graphicMultiThread false until updateEngineInfo runs.
     */
    private static EngineMetaInfoHandler instance = new EngineMetaInfoHandler(EngineType.UnKnow, "NA", 0, "NA", "NA", "NA", 0, 0, 0, 0);

    /**
     * Integer flags become true only when exactly 1; 0, 2 or any other value reads as false.
     */
    private EngineMetaInfoHandler(EngineType eType, String eVersion, int gApi, String vendor, String render, String version, int gMemInfo, int gMultiThread, int supportRenderTargetCount, int openGLES)
    {
        gpuInfo = new GpuInfo(vendor, render, version);
        this.engineType = eType;
        this.engineVersion = eVersion;
        this.graphicsApi = gApi;
        this.graphicMemInfo = gMemInfo;
        graphicMultiThread = gMultiThread == 1;
        this.supportRenderTargetCount = supportRenderTargetCount;
        this.openGLES = openGLES == 1;
    }

    public static EngineMetaInfoHandler getInstance() {
        return instance;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public int getGraphicsApi() {
        return graphicsApi;
    }

    public int getGraphicMemInfo() {
        return graphicMemInfo;
    }

    public boolean isGraphicMultiThread() {
        return graphicMultiThread;
    }

    public int getSupportRenderTargetCount() {return supportRenderTargetCount;}

    public boolean isOpenGLES() {return this.openGLES;}

    /**
     * Synchronized on the class, so callers cannot run the cache read, live query and cache write
     * at the same time. A valid in-memory record wins even when cacheOnly is true. Otherwise
     * cacheOnly returns the cached strings as they are, possibly "NA", without adopting them into
     * the record. An exception during the query is printed, and the record's current GpuInfo is
     * returned.
     */
    public static synchronized GpuInfo getGpuInfo(Context context, boolean cacheOnly) {
        try {
            if(instance.engineType == EngineType.Unity)
            {
                Logger.info("Unity Engine");
                Logger.info("Unity engine return gpu info");
            }
            else {
                if (instance.gpuInfo.isValid()) {
                    Logger.info("ue engine, check gpu valid true");
                    return instance.gpuInfo;
                }

                GpuInfo info = readGpuInfoFromCache(context);
                if (cacheOnly) {
                    return info;
                }

                if (info.isValid()) {
                    Logger.info("ue engine, gpu cached valid, return");
                    instance.gpuInfo=info;
                    return instance.gpuInfo;
                }

                Logger.debug("Gfx info read by apis");

                // The flag set by updateEngineInfo chooses the query path; with the default record
                // it is false, so the Vulkan path runs.
                if(instance.openGLES)
                {
                    Logger.info("UE OpenGLES");
                    String render, version, vendor;

                    render = GLES20.glGetString(GLES20.GL_RENDERER);
                    version = GLES20.glGetString(GLES20.GL_VERSION);
                    vendor = GLES20.glGetString(GLES20.GL_VENDOR);

                    // A null string falls back to the GLES30 call, then to "NA", which keeps the
                    // result invalid.
                    if(render == null)
                    {
                        render = GLES30.glGetString(GLES20.GL_RENDERER);
                        if(render == null)
                            render = "NA";
                    }

                    if(version == null)
                    {
                        version = GLES30.glGetString(GLES20.GL_VERSION);
                        if(version == null)
                            version = "NA";
                    }

                    if(vendor == null)
                    {
                        vendor = GLES30.glGetString(GLES20.GL_VENDOR);
                        if(vendor == null)
                            vendor = "NA";
                    }
                    // Updates the existing GpuInfo in place, so objects returned by earlier calls
                    // show the new strings too.
                    instance.gpuInfo.setGpuDevice(vendor, render, version);

                    Logger.info("ue engine glse, write gpu info ");
                }
                else
                {
                    Logger.info("UE Vulkan");
                    // Replaces the object, so earlier references keep their old strings.
                    instance.gpuInfo = GPMNativeHelper.getGpuInfoByVulkan();
                    Logger.info("ue engine vulkan, write gpu info ");
                }
                // Written even when some strings are "NA"; the next cache read then fails isValid
                // and the live query runs again.
                writeGpuInfoToCache(context, instance.gpuInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance.gpuInfo;
    }

    /**
     * Missing keys or a null context give "NA" strings, so the result is never null but may be
     * invalid.
     */
    private static synchronized GpuInfo readGpuInfoFromCache(Context context) {
        String vendor = "NA";
        String render = "NA";
        String version = "NA";
        if (context == null) {
            return new GpuInfo("NA", "NA", "NA");
        }
        // The name and keys must match writeGpuInfoToCache.
        SharedPreferences apmSP = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (apmSP != null) {
            vendor = apmSP.getString("gpuvendor", "NA");
            render = apmSP.getString("gpurender", "NA");
            version = apmSP.getString("gpuversion", "NA");
        }
        return new GpuInfo(vendor, render, version);
    }

    /**
     * commit writes synchronously while the class lock is still held; a null context skips the
     * write.
     */
    private static synchronized void writeGpuInfoToCache(Context context, GpuInfo info) {
        if (context == null) {
            return;
        }
        SharedPreferences apmSP = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (apmSP != null) {
            SharedPreferences.Editor editor = apmSP.edit();
            if (editor == null) {
                return;
            }
            editor.putString("gpuvendor", info.getVendor());
            editor.putString("gpurender", info.getRender());
            editor.putString("gpuversion", info.getVersion());
            editor.commit();
            Logger.debug("WriteGfxInfoInCache");
        } else {
            Logger.error("WriteGpuInfoInCache error");
        }
    }

    /**
     * Overwrites every field of the shared record and replaces gpuInfo with a new object, so GPU
     * strings resolved earlier by getGpuInfo are discarded.
     */
    public static void updateEngineInfo(EngineType eType, String eVersion, int gApi, String gVendor, String gRender, String gVersion, int gMemInfo, int gMTFlag, int supportRenderTargetCount, int gOpenGLESFlag)
    {
        instance.gpuInfo = new GpuInfo(gVendor, gRender, gVersion);
        instance.engineType = eType;
        instance.engineVersion = eVersion;
        instance.graphicsApi = gApi;
        instance.graphicMemInfo = gMemInfo;
        instance.graphicMultiThread = gMTFlag == 1;
        instance.supportRenderTargetCount = supportRenderTargetCount;
        instance.openGLES = gOpenGLESFlag == 1;
        Logger.info("" + String.format("GPU: %s %s %s\n EngineType: %d\n GraphicsApi: %d\nGraphicMemInfo: %d\n GraphicMT: %d\n SupportRenderTargetCount: %d\n OpenGLES: %d", gVendor, gRender, gVersion, eType.ordinal(), gApi, gMemInfo, gMTFlag, supportRenderTargetCount, gOpenGLESFlag));
    }

    public static class GpuInfo {
        private String mVendor = "NA";
        private String mRender = "NA";
        private String mVersion = "NA";

        public GpuInfo(String iVendor, String iRender, String iVersion) {
            setGpuDevice(iVendor, iRender, iVersion);
        }

        public void setGpuDevice(String iVendor, String iRender, String iVersion) {
            mVendor = iVendor;
            mRender = iRender;
            mVersion = iVersion;
        }

        public String getVendor() {
            return mVendor;
        }

        public String getRender() {
            return mRender;
        }

        public String getVersion() {
            return mVersion;
        }

        /**
         * Valid only when all three strings are non-null and none equals the "NA" placeholder.
         */
        public boolean isValid() {
            if (mVendor == null || mRender == null || mVersion == null || mVendor.equals("NA") || mRender.equals("NA") || mVersion.equals("NA")) {
                return false;
            }
            return true;
        }
    }

    public enum EngineType {
        Unity,
        Unreal,
        UnKnow
    }
}
