/*
 * Wraps the native dual-camera refocus engine for portrait capture and tracks which inputs are
 * loaded, so processing runs only once it has what it needs. The expected order is init, then
 * startEngine, then a Bayer image plus either a mono image or a depth map, then calcDepthMap or a
 * processing call. Three flags record the Bayer image, the mono image and a ready depth map.
 * startEngine and releaseEngine clear all three, and each image kind is accepted once per start.
 * close releases and drops the native engine, after which init must run again.
 */
package com.brivodor.klik.portrait;

import android.graphics.Point;
import android.media.Image;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.arcsoft.dualcam.refocus.ImageRefocusNativeEngine;
import com.arcsoft.dualcam.refocus.RefocusRawImage;
import com.brivodor.klik.SelfClosingImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageRefocusEngine {
    private final static String TAG = "KLIK>" + ImageRefocusEngine.class.getSimpleName();
    /**
     * Compile-time switch; while it is false, all timing and debug logging below is skipped.
     */
    private static final boolean LOGGING = false;

    public static final int ARC_DCIR_NONE_MODE = 0;
    public static final int ARC_DCIR_NORMAL_MODE = 1;
    public static final int ARC_DCIR_POST_REFOCUS_MODE = 2;

    private byte[] mCalibrationData;

    private ImageRefocusNativeEngine.ProcessParam mProcessParam;
    /**
     * Fixed rotation and maximum field of view, written into the process parameters on every
     * startEngine and overriding the native defaults.
     */
    public static final int IMAGE_DEGREE = 270;
    public static final float MAX_FOV = 79.8F;

    private int mFullImageWidth;
    private int mFullImageHeight;

    private ImageRefocusNativeEngine mNativeEngine;

    /**
     * The processing mode the native engine is started with. Depth data can only be set in
     * {@link #ARC_DCIR_POST_REFOCUS_MODE}.
     */
    private int mMode = ARC_DCIR_NONE_MODE;

    /**
     * Indicates whether a Bayer image has been registered. Reset when the engine is started or
     * released.
     */
    private boolean mIsBayerRegistered;

    /**
     * Indicates whether a mono image has been registered. Reset when the engine is started or
     * released.
     */
    private boolean mIsMonoRegistered;

    /**
     * Indicates whether a depth map has been generated or set and is ready to generate refocus
     * bytes. Reset when the engine is started or released.
     */
    private boolean mIsDepthMapReady;

    /**
     * Only stores the inputs and creates fresh native engine and parameter objects; nothing
     * reaches the native side until startEngine.
     */
    public void init(int capturedImageWidth, int capturedImageHeight,
                     int processMode, byte[] calibrationData) {
        if (LOGGING) {
            Log.d(TAG, "init.");
        }
        // Store initialization inputs
        mFullImageWidth = capturedImageWidth;
        mFullImageHeight = capturedImageHeight;
        mMode = processMode;
        mCalibrationData = calibrationData;

        mNativeEngine = new ImageRefocusNativeEngine();
        mProcessParam = new ImageRefocusNativeEngine.ProcessParam();
    }

    /**
     * Ignored unless the mode is ARC_DCIR_POST_REFOCUS_MODE. A null array is passed with length 0,
     * and the depth map counts as ready only for a non-empty array, so passing null or an empty
     * array clears readiness.
     */
    public void setDepthData(@Nullable byte[] data) {
        if (mMode == ARC_DCIR_POST_REFOCUS_MODE) {
            mNativeEngine.setDepthMap(data, data == null ? 0 : data.length);
            mIsDepthMapReady = data != null && data.length > 0;
        }
    }

    public byte[] getDepthData() {
        return mNativeEngine.getDepthMap();
    }

    /**
     * Must follow init. It starts the native engine in the stored mode and then sends the image
     * size, calibration data and process parameters. A failed default-parameter fetch is only
     * logged, and the fixed degree, FOV and cleared face data are still applied to whatever
     * mProcessParam holds.
     */
    public void startEngine() {
        mNativeEngine.startEngine(mMode);

        // The first pair is the width/height of the fullsize image passed to ARC
        // The second pair is the width/height of the Bayer bytes used to generate and apply a depth
        // map, and since we're keeping the full size, we make mCameraImage* == mFullImage*
        mNativeEngine.setCameraImageInfo(mFullImageWidth, mFullImageHeight,
                mFullImageWidth, mFullImageHeight);
        mNativeEngine.setCalibrationData(mCalibrationData);
        if (!mNativeEngine.getDefaultProcessParam(mProcessParam)) {
            Log.w(TAG, "Failed to get default capture process parameters");
        }
        mProcessParam.mImageDegree = IMAGE_DEGREE;
        mProcessParam.mMaxiumFOV = MAX_FOV;
        mProcessParam.mFaceRects = null;
        mProcessParam.mFaceAngles = null;
        mNativeEngine.setProcessParam(mProcessParam);

        // Starting again clears every registration, so images pushed before this call must be
        // registered again.
        mIsBayerRegistered = false;
        mIsMonoRegistered = false;
        mIsDepthMapReady = false;
    }

    public void setRefocusParam(Point point, int blurLevel) {
        mNativeEngine.setRefocusParam(point, blurLevel);
    }

    /**
     * Requires isReady. A non-null result marks the depth map ready for processImageUsingDepthMap,
     * while a null result clears that flag.
     */
    public byte[] calcDepthMap() {
        if (!isReady()) {
            return null;
        }

        final long start = SystemClock.elapsedRealtime();
        byte[] data = mNativeEngine.calcDepthMap();
        mIsDepthMapReady = data != null;
        if (LOGGING) {
            Log.d(TAG, "[" + (SystemClock.elapsedRealtime() - start) + "ms]processDepthInfo");
        }

        return data;
    }

    /**
     * Gated only by the depth-map flag rather than isReady, so a Bayer registration is not checked
     * here.
     */
    public byte[] processImageUsingDepthMap() {
        if (!mIsDepthMapReady) {
            Log.w(TAG, "Depth map has not been generated or set for portrait processing");
            return null;
        }

        final long start = SystemClock.elapsedRealtime();

        byte[] data = mNativeEngine.processBlurAndGetResult();

        if (LOGGING) {
            Log.d(TAG, "[" + (SystemClock.elapsedRealtime() - start) + "ms]processImageWithDepth");
        }

        return data;
    }

    public byte[] processImage() {
        if (!isReady()) {
            return null;
        }

        final long start = SystemClock.elapsedRealtime();
        byte[] data = mNativeEngine.processAndGetResult();
        if (LOGGING) {
            Log.d(TAG, "[" + (SystemClock.elapsedRealtime() - start) + "ms]processImage");
        }

        return data;
    }

    /**
     * A second call finds mNativeEngine null and only clears the calibration data.
     */
    public void close() {
        mCalibrationData = null;
        if (mNativeEngine != null) {
            releaseEngine();
            mNativeEngine = null;
        }
    }

    /**
     * Releases the native resources but keeps the Java engine object and the stored inputs, and
     * clears all three flags.
     */
    public void releaseEngine() {
        mNativeEngine.releaseEngine();

        mIsBayerRegistered = false;
        mIsMonoRegistered = false;
        mIsDepthMapReady = false;
    }

    public boolean registerBayerImage(@NonNull SelfClosingImage bayerImage) {
        if (mIsBayerRegistered) {
            Log.w(TAG, "Trying to register Bayer image but one is already registered");
            return false;
        }

        // The flag takes the push result, so a failed push leaves it false and the image can be
        // registered again.
        return mIsBayerRegistered = mNativeEngine.pushBayerImage(
                new RefocusRawImage(bayerImage));
    }

    /**
     * Follows the same once-per-start rule as the image overload, but a repeated attempt returns
     * false without logging.
     */
    public boolean registerBayerImage(byte[] data, int width, int height) {
        if (mIsBayerRegistered) {
            return false;
        }

        return mIsBayerRegistered = mNativeEngine.pushBayerImage(data, width, height);
    }

    public boolean registerMonoImage(@NonNull SelfClosingImage monoImage) {
        if (mIsMonoRegistered) {
            Log.w(TAG, "Trying to register Mono image but one is already registered");
            return false;
        }

        return mIsMonoRegistered = mNativeEngine.pushMonoImage(new RefocusRawImage(monoImage));
    }

    public boolean registerMonoImage(byte[] data, int width, int height) {
        if (mIsMonoRegistered) {
            return false;
        }

        return mIsMonoRegistered = mNativeEngine.pushMonoImage(data, width, height);
    }

    /**
     * Checks if a Bayer image is registered along with either a mono image or a depth map.
     *
     * @return Whether the engine is ready to create image bytes
     */
    public boolean isReady() {
        // For example, a Bayer image with a depth map set in post-refocus mode gives true, while a
        // mono image alone gives false.
        boolean ready = mIsBayerRegistered && (mIsMonoRegistered || mIsDepthMapReady);
        if (!ready) {
            Log.w(TAG, "Not ready for processing. Registered Bayer: " + mIsBayerRegistered
                    + ", Mono: " + mIsMonoRegistered + ", Depth map: " + mIsDepthMapReady);
        }
        return ready;
    }

    public boolean processImage(ByteBuffer bayerBuffer, ByteBuffer monoBuffer, int width,
                                int height) {
        if (!isReady()) {
            return false;
        }

        final long start = SystemClock.elapsedRealtime();
        boolean success = false;

        ((Buffer) bayerBuffer).rewind();
        ((Buffer) monoBuffer).rewind();

        // Both buffers were rewound just above so the native side reads them from position 0,
        // whatever position earlier reads left them at.
        RefocusRawImage image = new RefocusRawImage(bayerBuffer, monoBuffer, width, height);
        // Only a native return code of 0 counts as success.
        if (mNativeEngine.processAndGetResult(image) == 0) {
            success = true;
        }

        if (LOGGING) {
            Log.d(TAG, "[" + (SystemClock.elapsedRealtime() - start) + "ms]processImage");
        }

        return success;
    }

    /**
     * Takes the Bayer data from plane 0 and the mono data from plane 2 of the same Image, so the
     * Image must carry at least three planes.
     */
    public boolean processImage(Image image) {
        final Image.Plane[] planes = image.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();
        return processImage(planes[0].getBuffer(), planes[2].getBuffer(), width, height);
    }
}
