/*
 * Pairs frames from two preview image readers, treating camera id "2" as mono and every other
 * camera as Bayer, and runs each matched pair through a VideoRefocusEngine before the base image
 * goes to the PreviewRenderer. onPreviewImageAvailable records the reader and calls
 * checkAndPushImages. That method holds at most one forked image per stream, drops images until
 * the two timestamps lie within tolerance, then processes, renders and releases both. init must
 * run before any focus or blur setter, because it sets the preview size, initializes the engine
 * and stores the first refocus parameters. Debug dumps are one-shot flags consumed on the worker
 * thread, and close stops further processing.
 */
package com.brivodor.klik.portrait;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.brivodor.klik.BitmapManager;
import com.brivodor.klik.ImageBytes;
import com.brivodor.klik.ImageSaveDispatcher;
import com.brivodor.klik.ImageSaver;
import com.brivodor.klik.PreviewRenderer;
import com.brivodor.klik.SavedFrame;
import com.brivodor.klik.SelfClosingImage;
import com.brivodor.klik.SelfClosingImageReader;
import com.brivodor.klik.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class PortraitPreviewProcessor {

    private static final String TAG = "KLIK>" + PortraitPreviewProcessor.class.getSimpleName();
    private static final boolean LOGGING = false;

    private static final String FORK_TAG_GET_PREVIEW_IMAGE = "PortraitPreviewProcessor.getPreviewImage";

    /**
     * Largest allowed gap between paired Bayer and mono timestamps: 3,000,000 ns, that is 3 ms.
     */
    public static final long TIMESTAMP_TOLERANCE_NANOS = 3000000L;

    private SelfClosingImageReader mBayerPreviewReader;
    private SelfClosingImageReader mMonoPreviewReader;

    /**
     * Images held for pairing, each forked with FORK_TAG_GET_PREVIEW_IMAGE; null means the slot is
     * empty, and a held image must be released with that tag before the slot is cleared.
     */
    private SelfClosingImage mLastBayerImage;
    private SelfClosingImage mLastMonoImage;
    private PreviewRenderer mPreviewRenderer;
    private VideoRefocusEngine mEngine;
    private PointF mUnitFocusPoint;
    private int mBlurLevel;
    private boolean mIsBokehOn;
    private ImageSaveDispatcher mImageSaveDispatcher;
    private BitmapManager mBufferManager;
    private boolean mDumpAsYuv;
    private int mPreviewDumpRotation;
    private final AtomicBoolean mDumpNextInputPair = new AtomicBoolean();
    private final AtomicBoolean mDumpNextOutput = new AtomicBoolean();
    /**
     * When true the Bayer image is the base that is refocused and rendered and mono supplies
     * depth; when false the roles swap.
     */
    private final boolean mBayerPortrait;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private AtomicBoolean mIsClosed = new AtomicBoolean();

    public PortraitPreviewProcessor(PreviewRenderer renderer, boolean bayerPortrait) {
        mEngine = new VideoRefocusEngine();
        mPreviewRenderer = renderer;
        mBayerPortrait = bayerPortrait;
    }

    private void applyRefocusParam() {
        // Scales the unit focus point to preview pixels, truncating: (0.5, 0.5) on a 1920x1080
        // preview gives (960, 540). Needs mUnitFocusPoint set and the preview size from init.
        Point focusPoint = new Point((int)(mUnitFocusPoint.x * mPreviewWidth), (int)(mUnitFocusPoint.y * mPreviewHeight));
        mEngine.setRefocusParam(focusPoint, mBlurLevel, mIsBokehOn);
    }

    @WorkerThread
    private synchronized void checkAndPushImages() {
        // Synchronized with close and releasePreviewImage, so held images are not released while a
        // pair is being handled; nothing is acquired after close or before both readers are known.
        if (mIsClosed.get() || mBayerPreviewReader == null || mMonoPreviewReader == null) {
            return;
        }

        if (mBayerPreviewReader.getNumAvailableImages() <= 0 || mMonoPreviewReader.getNumAvailableImages() <= 0) {
            return;
        }

        if (mLastBayerImage == null) {
            mLastBayerImage = getPreviewImage(mBayerPreviewReader);
        }

        if (mLastMonoImage == null) {
            mLastMonoImage = getPreviewImage(mMonoPreviewReader);
        }

        if (mLastBayerImage == null || mLastMonoImage == null) {
            // this shouldn't happen because we checked availability above so just bail
            Log.w(TAG, "Acquired null image from " + (mLastBayerImage == null ? "Bayer" : "Mono")
                    + " preview ImageReader");
            return;
        }

        // ensure that our timestamps are in range
        while (Math.abs(mLastBayerImage.getTimestamp() - mLastMonoImage.getTimestamp()) > TIMESTAMP_TOLERANCE_NANOS) {
            // Despite the names, earlierImage is always the base stream's image and laterImage the
            // depth stream's; the timestamp test below picks which one is dropped.
            SelfClosingImage earlierImage =
                    mBayerPortrait ? mLastBayerImage : mLastMonoImage;
            SelfClosingImage laterImage =
                    mBayerPortrait ? mLastMonoImage : mLastBayerImage;
            // An older base image is still rendered unprocessed before release, so the preview
            // keeps moving; otherwise the depth image is dropped silently. Example: base at 100 ms
            // and depth at 110 ms renders and drops the base, then the next base image is compared
            // with the same depth image.
            if (earlierImage.getTimestamp() < laterImage.getTimestamp()) {
                mPreviewRenderer.renderYuvImage(earlierImage);
                releasePreviewImage(earlierImage);
            } else {
                releasePreviewImage(laterImage);
            }

            // Only the slot just emptied is refilled, and getPreviewImage returns null when that
            // reader yields no image, which ends the call.
            if (mLastBayerImage == null) {
                //noinspection ConstantConditions
                mLastBayerImage = getPreviewImage(mBayerPreviewReader);
            } else if (mLastMonoImage == null) {
                //noinspection ConstantConditions
                mLastMonoImage = getPreviewImage(mMonoPreviewReader);
            }

            if (mLastBayerImage == null || mLastMonoImage == null) {
                // no further image available, so just bail
                return;
            }
        }

        if (mLastBayerImage == null || mLastMonoImage == null) {
            return;
        }

        if (mDumpNextInputPair.compareAndSet(true, false)) {
            Log.d(TAG, "Dumping portrait preview input image pair");
            dumpImageCopy(mLastBayerImage, true);
            dumpImageCopy(mLastMonoImage, false);
        }

        pushAndProcessImages(mLastBayerImage, mLastMonoImage);

        // The output dump copies the base image after pushAndProcessImages has run on it and
        // labels it with the base stream's camera kind.
        if (mDumpNextOutput.compareAndSet(true, false)) {
            dumpImageCopy(mBayerPortrait ? mLastBayerImage : mLastMonoImage, mBayerPortrait);
        }

        mLastBayerImage.release(FORK_TAG_GET_PREVIEW_IMAGE);
        mLastBayerImage = null;
        mLastMonoImage.release(FORK_TAG_GET_PREVIEW_IMAGE);
        mLastMonoImage = null;
    }

    /**
     * Does nothing until setDumpParams has given both a dispatcher and a buffer manager; copies
     * the image to NV21, applies the last requested dump rotation, and adds the size suffix only
     * when dumping as YUV.
     */
    private void dumpImageCopy(@NonNull SelfClosingImage image, boolean isBayer) {
        if (mImageSaveDispatcher == null || mBufferManager == null) {
            return;
        }

        ImageBytes result = Utils.yuvImageToNv21Copy(image, mBufferManager);
        SavedFrame frame = new SavedFrame(result, mPreviewDumpRotation);
        frame.setDebugParams(true, mDumpAsYuv);
        if (mDumpAsYuv) {
            frame.setTitleSuffix(ImageSaver.getNv21DumpSuffix(isBayer, image.getWidth(), image.getHeight()));
        }
        mImageSaveDispatcher.saveImage(frame, false);
    }

    /**
     * Forks with the same tag that every release in this class uses; returns null without forking
     * when the reader gives no image.
     */
    @Nullable
    private SelfClosingImage getPreviewImage(SelfClosingImageReader reader) {
        SelfClosingImage image = reader.acquireNextImage();
        if (image != null) {
            image.fork(FORK_TAG_GET_PREVIEW_IMAGE);
        }
        return image;
    }

    /**
     * Maps 0..1 slider progress to a blur level: 110 minus the truncated percentage, passed to
     * Utils.clamp with bounds 20 and 90. Progress 0.5 gives 60; progress 0 gives 110 and progress
     * 1 gives 10 before the bounds apply.
     */
    public static int getSuggestedBlurLevel(float progress) {
        return Utils.clamp(110 - (int) (100 * progress), 20, 90);
    }

    /**
     * The engine processes the base image only when the processor is open and pushImages accepts
     * the pair; the base image is rendered in every case.
     */
    @WorkerThread
    private void pushAndProcessImages(@NonNull SelfClosingImage bayer, @NonNull SelfClosingImage mono) {
        SelfClosingImage baseImage = mBayerPortrait ? bayer : mono;
        SelfClosingImage depthImage = mBayerPortrait ? mono : bayer;
        if (!mIsClosed.get() && mEngine.pushImages(baseImage, depthImage)) {
            mEngine.processImage(baseImage);
        }

        mPreviewRenderer.renderYuvImage(baseImage);
    }

    /**
     * Releases the image only if it is one of the two held slots, matched by identity, and clears
     * that slot.
     */
    private synchronized void releasePreviewImage(@NonNull SelfClosingImage image) {
        if (mLastBayerImage == image) {
            mLastBayerImage.release(FORK_TAG_GET_PREVIEW_IMAGE);
            mLastBayerImage = null;
        } else if (mLastMonoImage == image) {
            mLastMonoImage.release(FORK_TAG_GET_PREVIEW_IMAGE);
            mLastMonoImage = null;
        }
    }

    /**
     * The closed flag is set first so any later checkAndPushImages returns at once; afterwards an
     * image callback only stores its reader.
     */
    public synchronized void close() {
        mIsClosed.set(true);
        mEngine.close();
        if (mLastBayerImage != null) {
            releasePreviewImage(mLastBayerImage);
        }

        if (mLastMonoImage != null) {
            releasePreviewImage(mLastMonoImage);
        }

        mBayerPreviewReader = null;
        mMonoPreviewReader = null;
        mImageSaveDispatcher = null;
    }

    public void dumpNextInputPair(int previewDumpRotation) {
        mDumpNextInputPair.set(true);
        mPreviewDumpRotation = previewDumpRotation;
    }

    public void dumpNextOutput(int previewDumpRotation) {
        mDumpNextOutput.set(true);
        mPreviewDumpRotation = previewDumpRotation;
    }

    public int getBlurLevel() {
        return mBlurLevel;
    }

    public PointF getUnitFocusPoint() {
        return mUnitFocusPoint;
    }

    /**
     * The preview size is stored before resetRefocusParam runs, because applyRefocusParam scales
     * by it and needs the parameters the engine creates in init.
     */
    public void init(int previewWidth, int previewHeight, int engineWidth, int engineHeight,
                     byte[] calibrationBytes) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mEngine.init(engineWidth, engineHeight, calibrationBytes);
        resetRefocusParam();
    }

    public void onPreviewImageAvailable(SelfClosingImageReader reader) {
        // A reader is stored when first seen or when a different reader arrives for that stream,
        // and pairing is attempted on every callback.
        boolean isMono = "2".equals(reader.getCameraId());
        // check if this reader has been initialized
        if (isMono) {
            if (reader != mMonoPreviewReader) {
                mMonoPreviewReader = reader;
            }
        }
        else{
            if (reader != mBayerPreviewReader) {
                mBayerPreviewReader = reader;
            }
        }

        checkAndPushImages();
    }

    public void resetRefocusParam() {
        setRefocusParam(0.5f, 0.5f, 60);
    }

    public void setBlurLevel(int blurLevel) {
        mBlurLevel = blurLevel;
        applyRefocusParam();
    }

    public void setBokehOn(boolean on) {
        mIsBokehOn = on;
        applyRefocusParam();
    }

    public void setDumpParams(ImageSaveDispatcher imageSaveDispatcher,
                              BitmapManager bufferManager, boolean dumpAsYuv) {
        mImageSaveDispatcher = imageSaveDispatcher;
        mBufferManager = bufferManager;
        mDumpAsYuv = dumpAsYuv;
    }

    public void setRefocusParam(@FloatRange(from = 0, to = 1) float unitFocusX,
                                @FloatRange(from = 0, to = 1) float unitFocusY, int blurLevel) {
        mUnitFocusPoint = new PointF(unitFocusX, unitFocusY);
        mBlurLevel = blurLevel;
        applyRefocusParam();
    }

    public void setUnitFocusPoint(@FloatRange(from = 0, to = 1) float unitFocusX,
                                  @FloatRange(from = 0, to = 1) float unitFocusY) {
        mUnitFocusPoint = new PointF(unitFocusX, unitFocusY);
        applyRefocusParam();
    }
}
