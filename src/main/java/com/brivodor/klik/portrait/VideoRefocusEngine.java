/*
 * Wraps a native refocus engine for live preview. init creates and starts it, gives both inputs
 * the same stride and height, loads calibration data, sets rotation 270 and reads the default
 * refocus parameters. pushImages hands over a texture and depth pair, processImage runs the base
 * image, and close releases the native engine; init must come before any other call.
 */
package com.brivodor.klik.portrait;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.Log;

import com.arcsoft.dualcam.refocus.RefocusRawImage;
import com.arcsoft.dualcam.refocus.VideoRefocusNativeEngine;
import com.brivodor.klik.SelfClosingImage;

public class VideoRefocusEngine {

    private static final String TAG = "KLIK>" + VideoRefocusEngine.class.getSimpleName();
    private static final boolean LOGGING = false;

    private VideoRefocusNativeEngine mNativeEngine;
    private VideoRefocusNativeEngine.RefocusParam mRefocusParam;

    public void close() {
        if (mNativeEngine != null) {
            mNativeEngine.releaseEngine();
            mNativeEngine = null;
        }
    }

    public void init(int alignedYStride, int imgHeight, byte[] calibrationBufs) {

        mNativeEngine = new VideoRefocusNativeEngine();
        mNativeEngine.startEngine();
        mNativeEngine.setCameraImageInfo(alignedYStride, imgHeight, alignedYStride, imgHeight);
        mNativeEngine.setCalibrationData(calibrationBufs);
        mNativeEngine.setImageDegree(270);
        mRefocusParam = new VideoRefocusNativeEngine.RefocusParam();
        mNativeEngine.getDefaultRefocusParam(mRefocusParam);
    }

    public boolean processImage(SelfClosingImage baseImage) {
        RefocusRawImage bigImage = new RefocusRawImage(baseImage);
        int processRet = mNativeEngine.processAndGetResult(bigImage);

        // Zero means success; any other code is logged and returned as false.
        boolean result = processRet == 0;
        if (!result) {
            Log.w(TAG, "Preview processing failed with result " + processRet);
        }
        return result;
    }

    public boolean pushImages(@NonNull SelfClosingImage bayerImage, @NonNull SelfClosingImage monoImage) {
        RefocusRawImage texImage = new RefocusRawImage(bayerImage);
        RefocusRawImage depthImage = new RefocusRawImage(monoImage);

        return mNativeEngine.pushImages(texImage, depthImage);
    }


    public void setRefocusParam(Point focusPt, int blurLevel, boolean bokehOn) {
        // Parameters are sent only when bokeh toggles, or while bokeh is on and the point or blur
        // changed; with bokeh off, focus and blur changes are neither stored nor sent.
        if (mRefocusParam.mIsRefocusOn != bokehOn
                || (mRefocusParam.mIsRefocusOn && (!mRefocusParam.mFocusPoint.equals(focusPt)
                    || mRefocusParam.mBlurLevel != blurLevel))) {
            mRefocusParam.mIsRefocusOn = bokehOn;
            mRefocusParam.mFocusPoint = focusPt;
            mRefocusParam.mBlurLevel = blurLevel;

            Log.d(TAG, "isRefocusOn: " + bokehOn + " point: " + focusPt + " blur level: " + blurLevel);
            mNativeEngine.setRefocusParam(mRefocusParam);
        }
    }
}
