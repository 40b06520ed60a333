// Stands in for the phone's GL thread and display under Robolectric, where a GLSurfaceView never
// gets a surface and its renderer never runs: the renderer runs on a GL thread of its own as on
// the phone. The host's GLES is Robolectric's (no pixels are drawn), so what the renderer reads
// back through GL10 is an unwritten framebuffer.
package com.brivodor.klik.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Does for a continuously rendering GLSurfaceView what the phone's GL thread does: setRenderer
 * starts the thread; once the view is attached and laid out its surface exists, and the renderer
 * gets onSurfaceCreated (a new EGL context), onSurfaceChanged with the view's size, then
 * onDrawFrame once per display refresh. A new size reports onSurfaceChanged again. onPause stops
 * drawing and drops the context; onResume makes a new one (onSurfaceCreated again). Detaching
 * destroys the surface and ends the thread; attaching again starts a new one.
 */
@Implements(GLSurfaceView.class)
public class ShadowPhoneGLSurfaceView extends ShadowGLSurfaceView {

    /** The display refreshes at 60 Hz. */
    private static final long FRAME_MS = 16;

    @RealObject private GLSurfaceView mView;
    private GLSurfaceView.Renderer mRenderer;
    private GlThread mGlThread;
    private boolean mSurfaceCreated;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private final View.OnLayoutChangeListener mLayoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateSurface();

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (mRenderer != null) {
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance.");
        }
        mRenderer = renderer;
        mGlThread = new GlThread();
    }

    @Implementation
    protected void onAttachedToWindow() {
        if (mRenderer != null && mGlThread == null) {
            mGlThread = new GlThread();
        }
        mView.addOnLayoutChangeListener(mLayoutListener);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        mView.removeOnLayoutChangeListener(mLayoutListener);
        mSurfaceCreated = false;
        if (mGlThread != null) {
            GlThread gl = mGlThread;
            mGlThread = null;
            gl.handler.post(() -> {
                gl.hasSurface = false;
                gl.hasContext = false;
                gl.handler.removeCallbacks(gl);
                gl.handler.getLooper().quitSafely();
            });
        }
    }

    @Implementation
    protected void onPause() {
        if (mGlThread != null) {
            GlThread gl = mGlThread;
            gl.handler.post(() -> {
                gl.paused = true;
                gl.hasContext = false;
                gl.handler.removeCallbacks(gl);
            });
        }
    }

    @Implementation
    protected void onResume() {
        if (mGlThread != null) {
            GlThread gl = mGlThread;
            gl.handler.post(() -> {
                gl.paused = false;
                gl.scheduleDraw();
            });
        }
    }

    /** The surface exists while the view is attached with a size. */
    private void updateSurface() {
        int width = mView.getWidth();
        int height = mView.getHeight();
        if (mGlThread == null || width == 0 || height == 0
                || (mSurfaceCreated && width == mSurfaceWidth && height == mSurfaceHeight)) {
            return;
        }
        mSurfaceCreated = true;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        GlThread gl = mGlThread;
        gl.handler.post(() -> {
            gl.hasSurface = true;
            gl.width = width;
            gl.height = height;
            gl.sizeChanged = true;
            gl.scheduleDraw();
        });
    }

    /** One GL thread; its fields are used on that thread only. Running it draws a frame. */
    private final class GlThread implements Runnable {
        final Handler handler;
        final GL10 gl10 = newGl10();
        boolean hasSurface;
        boolean paused;
        boolean hasContext;
        boolean sizeChanged;
        int width;
        int height;

        GlThread() {
            HandlerThread thread = new HandlerThread("GLThread " + System.identityHashCode(this));
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        @Override
        public void run() {
            if (!hasSurface || paused) {
                return;
            }
            if (!hasContext) {
                hasContext = true;
                sizeChanged = true;
                mRenderer.onSurfaceCreated(gl10, null);
            }
            if (sizeChanged) {
                sizeChanged = false;
                mRenderer.onSurfaceChanged(gl10, width, height);
            }
            mRenderer.onDrawFrame(gl10);
            handler.postDelayed(this, FRAME_MS);
        }

        void scheduleDraw() {
            handler.removeCallbacks(this);
            handler.post(this);
        }
    }

    /** The GL10 of the host: GL calls through it change nothing and read nothing. */
    private static GL10 newGl10() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        return 0;
                    } else if (type == boolean.class) {
                        return false;
                    } else if (method.getName().equals("toString")) {
                        return "host GL10";
                    }
                    return null;
                });
    }
}
