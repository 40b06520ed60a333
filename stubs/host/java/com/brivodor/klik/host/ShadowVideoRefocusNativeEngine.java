// Robolectric stand-in for the vendor dual-camera refocus library libjni_dualcamrefocus (preview
// natives of com.arcsoft.dualcam.refocus.VideoRefocusNativeEngine). No bokeh is rebuilt: the
// preview image is left as it is.
package com.brivodor.klik.host;

import android.graphics.Point;
import android.util.Log;

import com.arcsoft.dualcam.refocus.RefocusRawImage;
import com.arcsoft.dualcam.refocus.VideoRefocusNativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/** Engines are kept by handle; processing succeeds once an image pair was pushed. */
@Implements(className = "com.arcsoft.dualcam.refocus.VideoRefocusNativeEngine",
        isInAndroidSdk = false)
public class ShadowVideoRefocusNativeEngine {
    private static final String TAG = "ShadowVideoRefocus";

    private static final int ERROR_NONE = 0;
    private static final int MERR_INVALID_PARAM = 2;
    private static final int DEFAULT_BLUR_LEVEL = 60;

    private static final Map<Long, Engine> sEngines = new HashMap<>();
    private static long sNextHandle = 1;

    private static final class Engine {
        int mWidth;
        int mHeight;
        boolean mPushed;
    }

    private static synchronized Engine engine(long handle) {
        return sEngines.get(handle);
    }

    @Implementation
    protected static synchronized long nativeCreateEngine() {
        long handle = sNextHandle++;
        sEngines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected static void nativeSetCameraImageInfo(long handle, int rgbWidth, int rgbHeight,
            int monoWidth, int monoHeight) {
        Engine engine = engine(handle);
        if (engine != null) {
            engine.mWidth = rgbWidth;
            engine.mHeight = rgbHeight;
        }
    }

    @Implementation
    protected static void nativeSetCalibrationData(long handle, byte[] data) {
        Log.d(TAG, "engine " + handle + " calibration bytes: " + (data != null ? data.length : 0));
    }

    @Implementation
    protected static void nativeSetImageDrgree(long handle, int degree) {
        Log.d(TAG, "engine " + handle + " image degree " + degree);
    }

    /** Refocus starts off, focused on the image centre. */
    @Implementation
    protected static boolean nativeGetDefaultRefocusParam(long handle,
            VideoRefocusNativeEngine.RefocusParam param) {
        Engine engine = engine(handle);
        if (engine == null) {
            return false;
        }
        param.mIsRefocusOn = false;
        param.mFocusPoint = new Point(engine.mWidth / 2, engine.mHeight / 2);
        param.mBlurLevel = DEFAULT_BLUR_LEVEL;
        return true;
    }

    @Implementation
    protected static void nativeSetRefocusParam(long handle,
            VideoRefocusNativeEngine.RefocusParam param) {
        Log.d(TAG, "engine " + handle + " refocus " + param.mIsRefocusOn + " at "
                + param.mFocusPoint + ", blur " + param.mBlurLevel);
    }

    @Implementation
    protected static boolean nativePushImage(long handle, RefocusRawImage bayerImage,
            RefocusRawImage monoImage) {
        Engine engine = engine(handle);
        if (engine == null || bayerImage == null || monoImage == null) {
            return false;
        }
        engine.mPushed = true;
        return true;
    }

    @Implementation
    protected static int nativeProcessAndGetResult(long handle, RefocusRawImage image) {
        Engine engine = engine(handle);
        if (engine == null || !engine.mPushed || image == null) {
            return MERR_INVALID_PARAM;
        }
        return ERROR_NONE;
    }

    @Implementation
    protected static synchronized void nativeReleaseEngine(long handle) {
        sEngines.remove(handle);
    }
}
