package org.quateza.snapcam.filter;

import android.media.Image;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brivodor.klik.CaptureFrame;
import com.brivodor.klik.ClearsightParams;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the frames registered for one ClearSight capture and fuses them into an output image.
 * Frames from camera "0" are colour (Bayer, main) frames, all others mono (aux) frames. Each
 * registered frame keeps a fork tagged {@link #FORK_TAG_REGISTER} until {@link #reset()}; the
 * reference colour frame taken out with {@link #removeRefColorFrame()} keeps its fork for the
 * caller to release.
 *
 * <p>The fusion itself is a plain stand-in for the vendor engine: the output is a copy of the
 * reference colour frame.</p>
 */
class ClearSightNativeEngine {
    private static final String TAG = "KLIK>" + ClearSightNativeEngine.class.getSimpleName();

    private static final String FORK_TAG_REGISTER = "ClearSightNativeEngine.registerFrame";

    private static ClearSightNativeEngine sInstance;

    private final List<CaptureFrame> mMainFrames = new ArrayList<>();
    private final List<CaptureFrame> mAuxFrames = new ArrayList<>();

    @Nullable
    private CaptureFrame mRefColorFrame;

    private ClearSightNativeEngine() {
    }

    static synchronized void createInstance() {
        if (sInstance == null) {
            sInstance = new ClearSightNativeEngine();
        }
    }

    @NonNull
    static synchronized ClearSightNativeEngine getInstance() {
        createInstance();
        return sInstance;
    }

    /**
     * @param calibration the dual-camera calibration blob of this phone, or null if it has none
     */
    synchronized void init(@Nullable byte[] calibration) {
        Log.d(TAG, "init, calibration bytes: " + (calibration != null ? calibration.length : 0));
    }

    /** Releases every registered frame. */
    synchronized void close() {
        reset();
        mRefColorFrame = null;
    }

    /** Number of frames registered so far from the main (colour) or aux (mono) camera. */
    synchronized int getImageCount(boolean main) {
        return main ? mMainFrames.size() : mAuxFrames.size();
    }

    /**
     * Keeps the frame for the next fusion. Returns false when it carries no image.
     */
    synchronized boolean registerFrame(@NonNull CaptureFrame frame) {
        if (frame.getImage() == null) {
            Log.w(TAG, "registerFrame: no image from camera " + frame.getCameraId());
            return false;
        }
        frame.forkImage(FORK_TAG_REGISTER);
        if ("0".equals(frame.getCameraId())) {
            mMainFrames.add(frame);
        } else {
            mAuxFrames.add(frame);
        }
        return true;
    }

    /**
     * Prepares the fusion of the registered frames with the given parameters. Fusion needs at
     * least one colour and one mono frame. The stand-in fusion does not use the parameters.
     */
    synchronized boolean initProcessImage(@NonNull ClearsightParams params) {
        mRefColorFrame = null;
        boolean ready = !mMainFrames.isEmpty() && !mAuxFrames.isEmpty();
        if (!ready) {
            Log.w(TAG, "initProcessImage: " + mMainFrames.size() + " colour and "
                    + mAuxFrames.size() + " mono frames registered");
        }
        return ready;
    }

    /**
     * Takes the reference colour frame (the first registered main frame) out of the engine, still
     * forked with {@link #FORK_TAG_REGISTER}. It is also the fusion's reference for
     * {@link #processImage(Image)}.
     */
    @Nullable
    synchronized CaptureFrame removeRefColorFrame() {
        mRefColorFrame = mMainFrames.isEmpty() ? null : mMainFrames.remove(0);
        return mRefColorFrame;
    }

    /** Releases the frames still registered; the removed reference frame is not touched. */
    synchronized void reset() {
        for (CaptureFrame frame : mMainFrames) {
            frame.releaseImage(FORK_TAG_REGISTER);
        }
        for (CaptureFrame frame : mAuxFrames) {
            frame.releaseImage(FORK_TAG_REGISTER);
        }
        mMainFrames.clear();
        mAuxFrames.clear();
    }

    /**
     * Writes the fused image into {@code output}, plane by plane. Returns false when there is no
     * reference frame or its layout does not match the output.
     */
    synchronized boolean processImage(@NonNull Image output) {
        if (mRefColorFrame == null || mRefColorFrame.getImage() == null) {
            Log.w(TAG, "processImage: no reference colour frame");
            return false;
        }
        Image.Plane[] in = mRefColorFrame.getImage().getPlanes();
        Image.Plane[] out = output.getPlanes();
        if (in.length != out.length) {
            Log.w(TAG, "processImage: " + in.length + " input planes, " + out.length + " output");
            return false;
        }
        int height = Math.min(mRefColorFrame.getImage().getHeight(), output.getHeight());
        for (int i = 0; i < in.length; i++) {
            // The chroma planes of YUV_420_888 have half the rows of the luma plane.
            copyPlane(in[i], out[i], i == 0 ? height : (height + 1) / 2);
        }
        return true;
    }

    private static void copyPlane(Image.Plane src, Image.Plane dst, int rows) {
        ByteBuffer in = src.getBuffer().duplicate();
        ByteBuffer out = dst.getBuffer().duplicate();
        int inSize = in.limit();
        int outSize = out.limit();
        int rowBytes = Math.min(src.getRowStride(), dst.getRowStride());
        for (int row = 0; row < rows; row++) {
            int inPos = row * src.getRowStride();
            int outPos = row * dst.getRowStride();
            int count = Math.min(rowBytes, Math.min(inSize - inPos, outSize - outPos));
            if (count <= 0) {
                break;
            }
            in.limit(inPos + count);
            in.position(inPos);
            out.position(outPos);
            out.put(in);
        }
    }
}
