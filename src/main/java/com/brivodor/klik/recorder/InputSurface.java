package com.brivodor.klik.recorder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.support.annotation.Nullable;
import android.view.Surface;

/**
 * An EGL window surface on an encoder's input {@link Surface}, for drawing video frames with GL.
 * <p>
 * It is created off the GL thread, so the EGL surface is only made on the first
 * {@link #makeCurrent()}, for the context current on the GL thread at that time. Without an
 * encoder surface (none was given) every call does nothing.
 */
class InputSurface {
    @Nullable
    private final Surface mSurface;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    /** Made on the first makeCurrent */
    @Nullable
    private EGLSurface mEglSurface;

    InputSurface(@Nullable Surface surface) {
        mSurface = surface;
    }

    /**
     * Makes the encoder surface current with the calling thread's current context, so the
     * caller's programs and textures draw into it. The caller restores its own surfaces
     * afterwards.
     */
    void makeCurrent() {
        if (mSurface == null) {
            return;
        }
        if (mEglSurface == null) {
            mEglDisplay = EGL14.eglGetCurrentDisplay();
            mEglContext = EGL14.eglGetCurrentContext();
            if (EGL14.EGL_NO_CONTEXT.equals(mEglContext)) {
                throw new RuntimeException("No current EGL context");
            }
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, getContextConfig(),
                    mSurface, new int[]{EGL14.EGL_NONE}, 0);
            if (eglSurface == null || EGL14.EGL_NO_SURFACE.equals(eglSurface)) {
                throw new RuntimeException("eglCreateWindowSurface failed: 0x"
                        + Integer.toHexString(EGL14.eglGetError()));
            }
            mEglSurface = eglSurface;
        }
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /** Sends the drawn frame to the encoder. */
    void swapBuffers() {
        if (mEglSurface != null) {
            EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        }
    }

    /** Sets the timestamp of the next frame sent by {@link #swapBuffers()}. */
    void setPresentationTime(long nanos) {
        if (mEglSurface != null) {
            EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, nanos);
        }
    }

    /** Destroys the EGL surface; the encoder's surface is released too. */
    void release() {
        if (mEglSurface != null) {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = null;
        }
        if (mSurface != null) {
            mSurface.release();
        }
    }

    /** @return the config of the current context, which the surface must share */
    private EGLConfig getContextConfig() {
        int[] configId = new int[1];
        EGL14.eglQueryContext(mEglDisplay, mEglContext, EGL14.EGL_CONFIG_ID, configId, 0);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        int[] attribs = {EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE};
        EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, count, 0);
        return configs[0];
    }
}
