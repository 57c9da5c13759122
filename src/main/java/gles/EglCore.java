/*
 * Sets up an EGL14 display and one rendering context on construction. It then creates window or
 * pbuffer surfaces against the chosen config, makes them current, swaps them and stamps their
 * presentation times. With FLAG_TRY_GLES3 the constructor tries GLES 3 first and falls back to
 * GLES 2. config and context are assigned together, only after a context is created. release tears
 * everything down and resets the fields, so a second release does nothing.
 */
package gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL display and context on EGL14. Flag 1 asks for a config that can feed a video encoder,
 * flag 2 tries GLES 3 before GLES 2.
 */
public class EglCore {
    public static final int FLAG_RECORDABLE = 1;
    public static final int FLAG_TRY_GLES3 = 2;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLConfig config;

    public EglCore(EGLContext sharedContext, int flags) {
        // A null share context becomes EGL_NO_CONTEXT, so the new context shares no objects.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // Writes the major version into version[0] and the minor version into version[1]. On
        // failure, display is nulled so that release skips it.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, flags, 3);
        }
        // Reached when GLES 3 was not asked for, or when its config or context could not be made.
        if (context == EGL14.EGL_NO_CONTEXT || context == null) {
            createContext(sharedContext, flags, 2);
        }
        if (context == EGL14.EGL_NO_CONTEXT || context == null) {
            throw new RuntimeException("unable to create EGL context");
        }
    }

    private void createContext(EGLContext shared, int flags, int version) {
        int renderable = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // Asks for 8 bits per RGBA channel. The trailing EGL_NONE, 0 pair is a slot for the
        // recordable attribute; while it is unused, the first EGL_NONE ends the list.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable, EGL14.EGL_NONE, 0, EGL14.EGL_NONE};
        if ((flags & FLAG_RECORDABLE) != 0) {
            // In the 13-entry list, index 10 becomes the recordable key and index 11 its value 1,
            // leaving the last EGL_NONE as the terminator.
            attribs[attribs.length - 3] = EGL_RECORDABLE_ANDROID;
            attribs[attribs.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is taken. Returning early leaves context unset, so the
        // constructor can fall back or throw.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return;
        }
        EGLContext ctx = EGL14.eglCreateContext(display, configs[0], shared,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE}, 0);
        // Checks the EGL error as well as the handle before keeping the context, so config and
        // context come from the same attempt.
        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && ctx != null) {
            config = configs[0];
            context = ctx;
        }
    }

    public EGLSurface createWindowSurface(Surface surface) {
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface surface) {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * Sets, in nanoseconds, the timestamp attached to the next frame swapped on this surface.
     */
    public void setPresentationTime(EGLSurface surface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    public void release() {
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it, then frees the thread's
            // EGL state and terminates the display.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
