// Stands in for the phone's EGL under Robolectric, whose EGL14 has no EGL_NO_* constants and whose
// window surfaces lead nowhere: the constants are the null handles the native class init sets,
// and swapping a window surface queues a frame to the Surface it was made on (the encoder's
// input surface of a GL recording). No pixels are drawn on the host.
package com.brivodor.klik.host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Robolectric's EGL14, with EGL_NO_CONTEXT, EGL_NO_DISPLAY and EGL_NO_SURFACE set, and window
 * surfaces that remember their Surface: eglSwapBuffers on one hands the Surface's consumer a
 * frame, as the phone's BufferQueue does.
 */
@Implements(EGL14.class)
public class ShadowPhoneEGL14 extends ShadowEGL14 {

    /** The window of each window surface (Robolectric gives all its surfaces one handle). */
    private static final Map<EGLSurface, Surface> sWindows =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /** The class's static initializer, with the null handles its native class init sets. */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", noHandle(EGLContext.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", noHandle(EGLDisplay.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", noHandle(EGLSurface.class));
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
            Object window, int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs,
                offset);
        if (window instanceof Surface) {
            sWindows.put(surface, (Surface) window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface window = sWindows.get(surface);
        if (window != null && window.isValid()) {
            PhoneFrame.queueToTexture(window);
        }
        return true;
    }

    private static <T> T noHandle(Class<T> type) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, 0L));
    }
}
