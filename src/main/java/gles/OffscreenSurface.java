/*
 * Pairs one EglCore with a pbuffer surface of a fixed size. It forwards make-current, swap,
 * timestamp and release calls for that surface to the core.
 */
package gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/** A pbuffer surface of the given size, used to make a context current without a window. */
public class OffscreenSurface {
    protected EglCore eglCore;
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Leaves eglSurface as EGL_NO_SURFACE so a subclass can create its own surface.
     */
    protected OffscreenSurface(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        this(eglCore);
        eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        // Destroys only the surface; the EglCore stays alive for its owner to release.
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
