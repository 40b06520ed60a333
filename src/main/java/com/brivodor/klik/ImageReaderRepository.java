/*
 * Pools camera ImageReaders and hands out the readers a capture session needs: one JPEG and up to
 * two YUV capture readers, each wrapped in a CaptureFrameReader, plus a main and an auxiliary YUV
 * preview reader. Each init method first returns that slot's current reader to the pool. It then
 * takes a pooled reader of the same width, height and format, or builds a new one, tags it with
 * the camera id and attaches a listener. setCaptureSize and setPreviewSize must be called before
 * the matching init methods, because the pool lookups read those sizes. close releases every slot
 * into the pool and then closes everything pooled.
 */
package com.brivodor.klik;

import android.graphics.ImageFormat;
import android.hardware.camera2.params.InputConfiguration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;
import android.view.Surface;

import com.brivodor.klik.camera.HandlerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageReaderRepository {
    private static final String TAG = "KLIK>ReaderRepository";
    private static final boolean LOGGING = false;
    /**
     * Maximum image counts passed to new readers: JPEG capture readers get 10, preview readers 20
     * and YUV capture readers 15.
     */
    private static final int JPEG_IMAGE_READER_SIZE = 10;
    private static final int PREVIEW_IMAGE_READER_SIZE = 20;
    /**
     * Evaluates to 15, the largest of the three values.
     */
    private static final int YUV_IMAGE_READER_SIZE = Math.max(7, Math.max(8, 15));

    /**
     * Idle readers grouped by width, height and format. Each list is used as a stack, so the most
     * recently released reader is the first one reused.
     */
    private final HashMap<InputConfiguration, List<SelfClosingImageReader>> imageReaderCache =
            new HashMap<>();
    private final HandlerProvider handlerProvider;
    private CaptureFrameReader mMainJpegFrameReader;
    private CaptureFrameReader mAuxYuvFrameReader;
    private CaptureFrameReader mMainYuvFrameReader;
    private SelfClosingImageReader mAuxPreviewReader;
    private SelfClosingImageReader mMainPreviewReader;
    private Size mCaptureSize;
    private Size mPreviewSize;

    ImageReaderRepository(HandlerProvider handlerProvider) {
        this.handlerProvider = handlerProvider;
    }

    /**
     * Returns a cached ImageReader matching the requested configuration, or creates a new one
     * if none is cached.
     */
    @NonNull
    private synchronized SelfClosingImageReader getImageReader(int width, int height, int format,
            boolean preview) {
        // Built from the same three values that a released reader is filed under, so a later
        // request of equal size and format finds that reader.
        final InputConfiguration imageReaderKey = new InputConfiguration(width, height, format);
        final List<SelfClosingImageReader> readers = imageReaderCache.get(imageReaderKey);
        if (readers != null && readers.size() > 0) {
            return readers.remove(readers.size() - 1);
        }
        // The preview flag is not part of the cache key. A pooled reader therefore keeps the image
        // count it was created with: a preview reader made with 20 can be reused as a YUV capture
        // reader of the same size.
        final int maxImgs =
                preview ? PREVIEW_IMAGE_READER_SIZE
                        : format == ImageFormat.YUV_420_888 ? YUV_IMAGE_READER_SIZE
                                : JPEG_IMAGE_READER_SIZE;
        return new SelfClosingImageReader(width, height, format, maxImgs);
    }

    /**
     * Reads mCaptureSize, so setCaptureSize must have been called first, or this throws
     * NullPointerException.
     */
    @NonNull
    private synchronized SelfClosingImageReader getImageReaderForCapture(int format) {
        return getImageReader(mCaptureSize.getWidth(), mCaptureSize.getHeight(), format, false);
    }

    /**
     * Reads mPreviewSize, so setPreviewSize must have been called first; preview readers are
     * always YUV_420_888.
     */
    @NonNull
    private synchronized SelfClosingImageReader getImageReaderForPreview() {
        return getImageReader(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                ImageFormat.YUV_420_888, true);
    }

    /**
     * Clears the frame reader and removes its listener before pooling its ImageReader, so the old
     * listener gets nothing once the ImageReader goes to a new owner.
     */
    private void releaseFrameReader(@Nullable CaptureFrameReader reader) {
        if (reader != null) {
            reader.clear();
            reader.setFrameListener(null, null);
            releaseImageReader(reader.getImageReader());
        }
    }

    /**
     * Not synchronized itself; every caller already holds the instance lock. The listener is
     * cleared so a pooled reader delivers to no one until a new owner sets one.
     */
    private void releaseImageReader(@Nullable SelfClosingImageReader reader) {
        if (reader != null) {
            reader.setListener(null, null);
            List<SelfClosingImageReader> cache = imageReaderCache.get(reader.getInputConfiguration());
            if (cache == null) {
                cache = new ArrayList<>(2);
                imageReaderCache.put(reader.getInputConfiguration(), cache);
            }
            cache.add(reader);
        }
    }

    /**
     * Releasing the slots first moves the active readers into the pool, so the loop below calls
     * closeWhenReady on them along with the idle ones.
     */
    synchronized void close() {
        releaseCaptureReaders();
        releasePreviewReaders();
        for (List<SelfClosingImageReader> readers : imageReaderCache.values()) {
            for (SelfClosingImageReader reader : readers) {
                reader.closeWhenReady();
            }
        }
        imageReaderCache.clear();
    }

    /**
     * Front-facing requests use the auxiliary YUV reader and never include the JPEG surface. For
     * example, isFrontFacing false with both flags true gives the main YUV surface, then the JPEG
     * surface; any slot that is null is skipped.
     */
    synchronized List<Surface> getAllCaptureSurfaces(boolean isFrontFacing, boolean useYuvReader,
            boolean useJpegReader) {
        List<Surface> surfaces = new ArrayList<>();
        if (useYuvReader) {
            CaptureFrameReader reader = isFrontFacing ? mAuxYuvFrameReader : mMainYuvFrameReader;
            if (reader != null) {
                surfaces.add(reader.getSurface());
            }
        }
        if (useJpegReader && !isFrontFacing && mMainJpegFrameReader != null) {
            surfaces.add(mMainJpegFrameReader.getSurface());
        }
        return surfaces;
    }

    @Nullable
    public synchronized CaptureFrameReader getFrameReader(String cameraId, boolean isYuvReader) {
        CaptureFrameReader reader = null;
        if (!isYuvReader) {
            if (mMainJpegFrameReader != null && mMainJpegFrameReader.getCameraId().equals(cameraId)) {
                reader = mMainJpegFrameReader;
            }
        } else {
            if (mMainYuvFrameReader != null && mMainYuvFrameReader.getCameraId().equals(cameraId)) {
                reader = mMainYuvFrameReader;
            } else if (mAuxYuvFrameReader != null && mAuxYuvFrameReader.getCameraId()
                    .equals(cameraId)) {
                reader = mAuxYuvFrameReader;
            }
        }
        return reader;
    }

    @Nullable
    synchronized SelfClosingImageReader getPreviewReader(@NonNull String cameraId) {
        // Calls getCameraId on both slots, so initPreviewReader must have set both before this is
        // used; the main slot is checked first.
        if (cameraId.equals(mMainPreviewReader.getCameraId())) {
            return mMainPreviewReader;
        } else if (cameraId.equals(mAuxPreviewReader.getCameraId())) {
            return mAuxPreviewReader;
        }
        return null;
    }

    synchronized void initJpegFrameReader(String cameraId, CaptureFrameReader.FrameListener listener) {
        // The previous JPEG reader is pooled before a new one is taken, so a reader of the same
        // size can be handed straight back.
        releaseFrameReader(mMainJpegFrameReader);

        SelfClosingImageReader reader = getImageReaderForCapture(ImageFormat.JPEG);
        reader.setCameraId(cameraId);
        mMainJpegFrameReader = new CaptureFrameReader(reader);
        // Capture frames are delivered on the background handler, while preview images go to the
        // processing handler.
        mMainJpegFrameReader.setFrameListener(listener, handlerProvider.getBackgroundHandler());

    }

    synchronized void initPreviewReader(String cameraId, boolean isMain,
            SelfClosingImageReader.ImageListener listener) {
        // Only the slot being replaced is pooled; the other preview slot keeps its reader.
        if (isMain) {
            releaseImageReader(mMainPreviewReader);
        } else {
            releaseImageReader(mAuxPreviewReader);
        }

        final SelfClosingImageReader previewReader = getImageReaderForPreview();
        previewReader.setCameraId(cameraId);
        previewReader.setListener(listener, handlerProvider.getProcessingHandler());
        if (isMain) {
            mMainPreviewReader = previewReader;
        } else {
            mAuxPreviewReader = previewReader;
        }
    }

    synchronized void initYuvFrameReader(String cameraId, boolean isMain,
            CaptureFrameReader.FrameListener listener) {
        if (isMain) {
            releaseFrameReader(mMainYuvFrameReader);
        } else {
            releaseFrameReader(mAuxYuvFrameReader);
        }

        // Uses the capture size, so main and auxiliary YUV readers always have the same
        // dimensions.
        SelfClosingImageReader reader = getImageReaderForCapture(ImageFormat.YUV_420_888);
        reader.setCameraId(cameraId);
        CaptureFrameReader frameReader = new CaptureFrameReader(reader);
        frameReader.setFrameListener(listener, handlerProvider.getBackgroundHandler());
        if (isMain) {
            mMainYuvFrameReader = frameReader;
        } else {
            mAuxYuvFrameReader = frameReader;
        }
    }

    /**
     * Each frame reader is cleared and pooled, and its slot is set to null so getFrameReader and
     * getAllCaptureSurfaces skip it.
     */
    public synchronized void releaseCaptureReaders() {
        releaseFrameReader(mMainJpegFrameReader);
        mMainJpegFrameReader = null;

        releaseFrameReader(mMainYuvFrameReader);
        mMainYuvFrameReader = null;

        releaseFrameReader(mAuxYuvFrameReader);
        mAuxYuvFrameReader = null;
    }

    /**
     * The preview readers go back to the pool, and both slots are nulled.
     */
    synchronized void releasePreviewReaders() {
        releaseImageReader(mMainPreviewReader);
        mMainPreviewReader = null;

        releaseImageReader(mAuxPreviewReader);
        mAuxPreviewReader = null;
    }

    /**
     * Affects only readers obtained afterwards; existing readers keep their size until they are
     * re-initialised.
     */
    synchronized void setCaptureSize(Size size) {
        mCaptureSize = size;
    }

    synchronized void setPreviewSize(Size size) {
        mPreviewSize = size;
    }
}
