/*
 * Turns captured frames into ImageSaver tasks, sets each one up for the current mode and runs it
 * on the executor. In still-only mode a frame either becomes a reduced thumbnail with no file, or
 * is written to the caller's target URI outside the media store. In normal mode frames get
 * timestamp names with burst or same-second counter suffixes. The dispatcher is itself the savers'
 * listener. On each completion it decrements the pending-capture count in CaptureStateManager,
 * scans a finished burst into the media store and forwards every event to the registered
 * listeners.
 */
package com.brivodor.klik;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brivodor.klik.camera.BurstShotController;
import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.camera.CaptureType;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaProviderManager;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageSaveDispatcher implements ImageSaver.Listener {
    private static final String TAG = "KLIK>" + ImageSaveDispatcher.class.getSimpleName();

    @NonNull private final MediaProviderManager mMediaProviderManager;
    @NonNull private final BitmapManager mBitmapManager;

    /**
     * A copy-on-write list lets the callbacks iterate without the lock while listeners are added
     * or removed.
     */
    @NonNull private final CopyOnWriteArrayList<ImageSaver.Listener> mImageSaverListeners;

    @NonNull private final ContentResolver mContentResolver;
    @NonNull private final BurstShotController mBurstController;
    @NonNull private final CaptureStateManager mCaptureStateManager;
    @NonNull private final ExecutorService mExecutorService;

    // Per-second capture counter used for file name suffixes.
    private long mLastCaptureTimestampSec;
    /**
     * How many captures have been named in mLastCaptureTimestampSec so far; the first capture of a
     * second gets 0 and no suffix.
     */
    private final AtomicInteger mCurrentSecCaptureCount;

    /**
     * Square edge length used for thumbnails in normal mode.
     */
    private final int mThumbnailSizePx;

    private boolean mStillOnly; // false
    @Nullable private Uri mTargetUri; // null

    public ImageSaveDispatcher(@NonNull ContentResolver contentResolver,
            @NonNull BurstShotController burstController,
            @NonNull CaptureStateManager captureStateManager, @NonNull BitmapManager bitmapManager,
            @NonNull MediaProviderManager mediaProviderManager,
            @NonNull ExecutorService executorService, int thumbnailSizePx) {
        mStillOnly = false;
        mTargetUri = null;
        mImageSaverListeners = new CopyOnWriteArrayList<>();

        mContentResolver = contentResolver;
        mBurstController = burstController;
        mCaptureStateManager = captureStateManager;
        mBitmapManager = bitmapManager;
        mMediaProviderManager = mediaProviderManager;
        mExecutorService = executorService;

        mCurrentSecCaptureCount = new AtomicInteger();

        mThumbnailSizePx = thumbnailSizePx;
    }

    public synchronized void addImageSaveListener(@NonNull ImageSaver.Listener listener) {
        mImageSaverListeners.add(listener);
    }

    public synchronized Uri getUri() {
        return mTargetUri;
    }

    /**
     * True exactly in the saveImage branch that makes a thumbnail and writes no file, so the
     * thumbnail callback must end the capture.
     */
    public synchronized boolean isSavingToThumbnailOnly() {
        return isStillOnly() && (getUri() == null);
    }

    public synchronized boolean isStillOnly() {
        return (mStillOnly);
    }

    @Override
    public void onImageAddedToMediaStore(MediaItem image) {
        for (ImageSaver.Listener listener : mImageSaverListeners) {
            listener.onImageAddedToMediaStore(image);
        }
    }

    @Override
    public void onImageSaveFailed() {
        // Every failed save ends one pending capture before the listeners are told.
        mCaptureStateManager.decrementAndGet(1);
        for (ImageSaver.Listener listener : mImageSaverListeners) {
            listener.onImageSaveFailed();
        }
    }

    @Override
    public void onImageSaved(Uri imageUri) {
        mCaptureStateManager.decrementAndGet(1);
        // A burst index above -1 in the file name marks a burst image. Once the controller reports
        // every burst image saved, all collected paths are scanned in one call and the burst state
        // is reset.
        final int burstId = ImageSaver.getBurstCountFromFilename(imageUri.getLastPathSegment());
        if (burstId > -1) {
            mBurstController.onBurstSaved(imageUri);
            if (mBurstController.isBurstSaveComplete()) {
                Log.i(TAG, "Burst shot save complete");
                mMediaProviderManager.scanFile(MediaItem.TYPE_IMAGE,
                        mBurstController.getBurstSavedPaths(), null);
                mBurstController.reset();
            }
        }
        for (ImageSaver.Listener listener : mImageSaverListeners) {
            listener.onImageSaved(imageUri);
        }
    }

    @Override
    public void onThumbnailAvailable(Bitmap thumbnail, long taggedTimeMillis) {
        if (isSavingToThumbnailOnly()) {
            // No full image is saved in this mode, so the capture ends with the thumbnail.
            mCaptureStateManager.decrementAndGet(1);
        }
        for (ImageSaver.Listener listener : mImageSaverListeners) {
            listener.onThumbnailAvailable(thumbnail, taggedTimeMillis);
        }
    }

    public synchronized void removeAllListeners() {
        mImageSaverListeners.clear();
    }

    public synchronized void removeImageSaveListener(@NonNull ImageSaver.Listener listener) {
        mImageSaverListeners.remove(listener);
    }

    public void saveImage(@NonNull CaptureFrame frame, boolean thumbnailOnly) {
        // A frame that cannot be converted reports a failure only for full saves; thumbnail-only
        // requests return silently.
        final SavedFrame savedFrame = frame.toSavedFrame();
        if (savedFrame == null) {
            if (!thumbnailOnly) {
                onImageSaveFailed();
            }
            return;
        }
        savedFrame.setCaptureType(frame.getCaptureType());
        saveImage(savedFrame, thumbnailOnly);
    }

    public void saveImage(@NonNull SavedFrame frame, boolean thumbnailOnly) {
        try {
            Log.i(TAG, "Processing SavedFrame of format: " + frame.getImageFormat());
            // Debug dumps get no listener, so their completion neither decrements the capture
            // count nor reaches any listener.
            final ImageSaver saver = new ImageSaver(mContentResolver, mBitmapManager,
                    mMediaProviderManager, frame, frame.isDebugDump() ? null : this);
            // Still-only mode ignores thumbnail-only requests; the saver built above is dropped
            // without running.
            if (isStillOnly()) {
                if (thumbnailOnly) {
                    return;
                }
                if (mTargetUri == null) {
                    // For example, a 4000x3000 frame gives a 250x187 thumbnail and no file.
                    saver.setThumbnailSize(frame.getWidth() / 16, frame.getHeight() / 16);
                    saver.setWriteToFile(false);
                } else {
                    // Writes into the caller's URI and skips the media store insert.
                    saver.setUri(mTargetUri);
                    saver.setAddToMediaStore(false);
                }
            } else {
                final boolean isBurst = frame.getCaptureType() == CaptureType.BURST;
                // Names are generated only for full saves of untitled frames; a frame that already
                // has a title keeps its title and suffix.
                if (!thumbnailOnly && frame.getTitle() == null) {
                    long timestampSec = System.currentTimeMillis() / 1000;
                    final long taggedTimestamp = frame.getTaggedTimestamp();
                    // The tagged timestamp, in milliseconds, wins over the wall clock;
                    // 1712345678901 becomes second 1712345678.
                    if (taggedTimestamp > 0) {
                        timestampSec = taggedTimestamp / 1000;
                    }
                    frame.setTitle(ImageSaver.generateName(timestampSec));

                    if (isBurst) {
                        // The suffix comes from the controller's running burst count, which it
                        // also increments.
                        frame.setTitleSuffix(ImageSaver.getBurstSuffix(
                                mBurstController.incrementBurstSavingCount()));
                    } else if (frame.getTitleSuffix() == null) {
                        // For example, three non-burst saves within one second get no suffix,
                        // counter 1 and counter 2; a new second resets the count to 0.
                        if (timestampSec != mLastCaptureTimestampSec) {
                            mLastCaptureTimestampSec = timestampSec;
                            mCurrentSecCaptureCount.set(0);
                        }
                        final int seccnt = mCurrentSecCaptureCount.getAndIncrement();
                        if (seccnt > 0) {
                            frame.setTitleSuffix(ImageSaver.getCounterSuffix(seccnt));
                        }
                    }
                }
                saver.setThumbnailSize(mThumbnailSizePx, mThumbnailSizePx);
                saver.setWriteToFile(!thumbnailOnly);
                // Burst images are not inserted one by one; onImageSaved scans the whole burst
                // once it is complete.
                saver.setAddToMediaStore(!isBurst && !frame.isDebugDump());
            }
            // Runs asynchronously; results come back through this class's ImageSaver.Listener
            // methods.
            mExecutorService.execute(saver);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error trying to save image; might already have been closed");
            e.printStackTrace();
            // Debug dumps are not counted as captures and report nothing.
            if (!thumbnailOnly && !frame.isDebugDump()) {
                onImageSaveFailed();
            }
        }
    }

    /**
     * Read by saveImage and isSavingToThumbnailOnly, so it applies to saves dispatched after this
     * call.
     */
    public synchronized void setStillOnly(boolean isStillOnly) {
        mStillOnly = isStillOnly;
    }

    public synchronized void setUri(@Nullable Uri targetUri) {
        mTargetUri = targetUri;
    }
}
