// Robolectric stand-in for the vendor dual-camera refocus library libjni_dualcamrefocus (still
// image natives of com.arcsoft.dualcam.refocus.ImageRefocusNativeEngine). No bokeh is rebuilt:
// the result is the colour (Bayer) image as NV21 at the capture size.
package com.brivodor.klik.host;

import android.graphics.Point;
import android.util.Log;

import com.arcsoft.dualcam.refocus.ImageRefocusNativeEngine;
import com.arcsoft.dualcam.refocus.RefocusRawImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/** Engines are kept by handle; each holds its image sizes and the images pushed to it. */
@Implements(className = "com.arcsoft.dualcam.refocus.ImageRefocusNativeEngine",
        isInAndroidSdk = false)
public class ShadowImageRefocusNativeEngine {
    private static final String TAG = "ShadowImageRefocus";

    private static final float DEFAULT_MAX_FOV = 79.8f;

    private static final Map<Long, Engine> sEngines = new HashMap<>();
    private static long sNextHandle = 1;

    private static final class Engine {
        int mRgbWidth;
        int mRgbHeight;
        RefocusRawImage mRgbImage;
        RefocusRawImage mMonoImage;
    }

    private static synchronized Engine engine(long handle) {
        return sEngines.get(handle);
    }

    @Implementation
    protected static synchronized long nativeCreateEngine(int mode) {
        long handle = sNextHandle++;
        sEngines.put(handle, new Engine());
        Log.d(TAG, "engine " + handle + " created in mode " + mode);
        return handle;
    }

    @Implementation
    protected static void nativeSetCameraImageInfo(long handle, int rgbWidth, int rgbHeight,
            int monoWidth, int monoHeight) {
        Engine engine = engine(handle);
        if (engine != null) {
            engine.mRgbWidth = rgbWidth;
            engine.mRgbHeight = rgbHeight;
        }
    }

    @Implementation
    protected static void nativeSetCalibrationData(long handle, byte[] data) {
        Log.d(TAG, "engine " + handle + " calibration bytes: " + (data != null ? data.length : 0));
    }

    @Implementation
    protected static boolean nativeGetDefaultProcessParam(long handle,
            ImageRefocusNativeEngine.ProcessParam param) {
        if (engine(handle) == null) {
            return false;
        }
        param.mFacesNum = 0;
        param.mFaceRects = null;
        param.mFaceAngles = null;
        param.mMaxiumFOV = DEFAULT_MAX_FOV;
        param.mImageDegree = 0;
        return true;
    }

    @Implementation
    protected static void nativeSetProcessParam(long handle,
            ImageRefocusNativeEngine.ProcessParam param) {
        Log.d(TAG, "engine " + handle + " image degree " + param.mImageDegree + ", fov "
                + param.mMaxiumFOV);
    }

    @Implementation
    protected static void nativeSetRefocusParam(long handle, Point point, int blurLevel) {
        Log.d(TAG, "engine " + handle + " focus " + point + ", blur " + blurLevel);
    }

    @Implementation
    protected static boolean nativePushRgbImage(long handle, RefocusRawImage image) {
        Engine engine = engine(handle);
        if (engine == null || image == null) {
            return false;
        }
        engine.mRgbImage = image;
        return true;
    }

    @Implementation
    protected static boolean nativePushMonoImage(long handle, RefocusRawImage image) {
        Engine engine = engine(handle);
        if (engine == null || image == null) {
            return false;
        }
        engine.mMonoImage = image;
        return true;
    }

    @Implementation
    protected static byte[] nativeProcessAndGetResultData(long handle) {
        Engine engine = engine(handle);
        if (engine == null || engine.mRgbImage == null || engine.mMonoImage == null) {
            return null;
        }
        int width = engine.mRgbWidth > 0 ? engine.mRgbWidth : engine.mRgbImage.mWidth;
        int height = engine.mRgbHeight > 0 ? engine.mRgbHeight : engine.mRgbImage.mHeight;
        return RawImages.toNv21(engine.mRgbImage, width, height);
    }

    @Implementation
    protected static synchronized void nativeReleaseEngine(long handle) {
        sEngines.remove(handle);
    }
}
