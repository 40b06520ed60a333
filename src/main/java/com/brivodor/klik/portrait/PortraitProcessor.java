/*
 * Turns a captured Bayer and mono frame pair into one refocused portrait image, and saves a plain
 * frame instead when the pair or the processing fails. onFrameAvailable forks each incoming frame,
 * groups frames by capture sequence timestamp and adds them to a FrameMatcher, which can report
 * dropped frames through onFrameDiscarded. Frames from a sequence no newer than the last completed
 * one are discarded. A newer sequence clears the matcher and re-arms a one-time thumbnail. A
 * usable pair is refocused by an ImageRefocusEngine in a task on the saver handler, and released
 * frames use FORK_TAG_FRAME_AVAILABLE.
 */
package com.brivodor.klik.portrait;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.brivodor.klik.BoostWrapper;
import com.brivodor.klik.CaptureFrame;
import com.brivodor.klik.FrameMatcher;
import com.brivodor.klik.ImageBytes;
import com.brivodor.klik.ImageSaveDispatcher;
import com.brivodor.klik.ImageSaver;
import com.brivodor.klik.SavedFrame;
import com.brivodor.klik.camera.HandlerProvider;

public class PortraitProcessor implements FrameMatcher.Listener {

    public interface PortraitDebugListener {
        void onPortraitProcessingFailed();
    }

    private static final String TAG = "KLIK>" + PortraitProcessor.class.getSimpleName();
    private static final boolean LOGGING = false;

    private static final String FORK_TAG_FRAME_AVAILABLE = "PortraitProcessor.onFrameAvailable";

    @NonNull
    private final ImageRefocusEngine mEngine;

    @NonNull
    private final FrameMatcher mFrameMatcher;

    @NonNull
    private final ImageSaveDispatcher mImageSaveDispatcher;

    @NonNull
    private final HandlerProvider mHandlerProvider;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Focus point in image pixels, derived by setRefocusParam and read by the saver task when it
     * runs.
     */
    private Point mFocusPoint;
    private int mBlurLevel;

    private PortraitDebugListener mListener;
    /**
     * mCurrentSequenceTs is the newest sequence seen; mLastCompletedSequenceTs is the sequence of
     * the last usable pair, and frames at or below it are discarded.
     */
    private long mLastCompletedSequenceTs;
    private long mCurrentSequenceTs;
    /**
     * True from the start of a sequence until its first discarded base frame is sent as a
     * thumbnail.
     */
    private boolean mNeedThumbUpdate;
    private final boolean mBayerPortrait;
    private final boolean mDumpRawImages;
    private final boolean mDumpAsYuv;

    public PortraitProcessor(@NonNull ImageSaveDispatcher imageSaveDispatcher,
                             @NonNull HandlerProvider handlerProvider,
                             boolean bayerPortrait, boolean dumpRawImages, boolean dumpAsYuv) {
        mImageSaveDispatcher = imageSaveDispatcher;
        mHandlerProvider = handlerProvider;
        mFrameMatcher = new FrameMatcher(8);
        mFrameMatcher.setListener(this);
        mEngine = new ImageRefocusEngine();
        mBayerPortrait = bayerPortrait;
        mDumpRawImages = dumpRawImages;
        mDumpAsYuv = dumpAsYuv;
    }

    private void dumpRawImage(@NonNull CaptureFrame capture) {
        SavedFrame frame = capture.toSavedFrame();
        if (frame != null) {
            frame.setDebugParams(true, mDumpAsYuv);
            if (mDumpAsYuv) {
                frame.setTitleSuffix(ImageSaver.getNv21DumpSuffix("0".equals(capture.getCameraId()),
                        frame.getWidth(), frame.getHeight()));
            }
            mImageSaveDispatcher.saveImage(frame, false);
        }
    }

    @WorkerThread
    private void startNewSequence() {
        mNeedThumbUpdate = true;
        mFrameMatcher.clear();
    }

    public void close() {
        mNeedThumbUpdate = false;
        mListener = null;
        mFrameMatcher.close();
        mEngine.close();
    }

    public void init(int imageWidth, int imageHeight, int monoAlignOffset, byte[] calibrationBytes) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;

        mEngine.init(imageWidth, imageHeight, monoAlignOffset, calibrationBytes);
        resetRefocusParam();
    }

    @WorkerThread
    public void onFrameAvailable(CaptureFrame capture) {
        // Forked first so the frame stays valid while held by the matcher or the saver task.
        capture.forkImage(FORK_TAG_FRAME_AVAILABLE);
        long sequenceTs = capture.getSequenceTs();
        // Example: with both timestamps at 100, a frame of sequence 200 starts a new sequence,
        // another frame of 200 just joins it, and a late frame of 100 is discarded.
        if (sequenceTs > mLastCompletedSequenceTs) {
            if (sequenceTs > mCurrentSequenceTs) {
                mCurrentSequenceTs = sequenceTs;
                startNewSequence();
            }

            boolean isBayer = "0".equals(capture.getCameraId());
            mFrameMatcher.addFrame(capture, isBayer);

            // if we have a matching frame, process it
            CaptureFrame[] frames = mFrameMatcher.pollCompleteFramePair(false);
            // if we have 2 frames of each kind, find the best match and discard the others
            if (frames == null && mFrameMatcher.numFrames(true) == 2
                    && mFrameMatcher.numFrames(false) == 2) {
                // With two of each kind and no exact pair, the matcher picks the best pairing; if
                // it finds none, a single Bayer frame goes to the incomplete-pair path.
                frames = mFrameMatcher.getBestCompleteFramePair();
                if (frames == null) {
                    // we failed to get a complete frame pair, so save a Bayer frame
                    onFramePairAvailable(mFrameMatcher.removeFrame(true), null);
                    return;
                }
            }

            if (frames != null) {
                onFramePairAvailable(frames[0], frames[1]);
            }
        } else {
            Log.i(TAG, "Discarding frame because we have already processed its capture sequence");
            // isBase is true for camera "0" when Bayer is the base and for other cameras when mono
            // is the base, so only base frames can become the thumbnail.
            onFrameDiscarded(capture, "0".equals(capture.getCameraId()) == mBayerPortrait);
        }
    }

    @Override
    public void onFrameDiscarded(@NonNull CaptureFrame frame, boolean isBase) {
        // Only the first base frame discarded in a sequence is saved, as a thumbnail; the fork is
        // released either way.
        if (isBase && mNeedThumbUpdate) {
            mNeedThumbUpdate = false;
            // send a thumbnail frame
            mImageSaveDispatcher.saveImage(frame, true);
        }
        frame.releaseImage(FORK_TAG_FRAME_AVAILABLE);
    }

    @WorkerThread
    public void onFramePairAvailable(@Nullable CaptureFrame bayer, @Nullable CaptureFrame mono) {
        mFrameMatcher.clear();
        // attempt to process the two images as a portrait
        CaptureFrame baseFrame = mBayerPortrait ? bayer : mono;
        CaptureFrame depthFrame = mBayerPortrait ? mono : bayer;
        if (baseFrame != null && depthFrame != null && baseFrame.getImage() != null
                && depthFrame.getImage() != null) {
            // Only a usable pair marks the sequence completed, so after an incomplete pair, later
            // frames of that sequence are still accepted.
            mLastCompletedSequenceTs = baseFrame.getSequenceTs();
            final CaptureFrame baseFrameFinal = baseFrame;
            final CaptureFrame depthFrameFinal = depthFrame;
            // Focus and blur are read when the task runs, not when it is posted.
            mHandlerProvider.getSaverHandler().post(new Runnable() {
                @Override
                public void run() {
                    byte[] result = null;
                    boolean registrationSuccessful = false;
                    mEngine.startEngine();
                    Log.i(TAG, "Applying refocus params of " + mFocusPoint + " with blur "
                            + mBlurLevel);
                    mEngine.setRefocusParam(mFocusPoint, mBlurLevel);

                    // The depth image is registered only after the base image succeeds; either
                    // failure leaves registrationSuccessful false and skips processImage.
                    if (mEngine.registerBayerImage(baseFrameFinal.getImage())) {
                        registrationSuccessful = mEngine.registerMonoImage(depthFrameFinal.getImage());
                    }

                    // Raw frames are dumped whether or not registration worked.
                    if (mDumpRawImages) {
                        Log.d(TAG, "Dumping portrait raw frame pair");
                        dumpRawImage(baseFrameFinal);
                        dumpRawImage(depthFrameFinal);
                    }

                    if (registrationSuccessful) {
                        result = mEngine.processImage();
                    } else {
                        Log.w(TAG, "Failed to register images for capture processing");
                    }

                    // Engine and boost are released before saving, on success and failure alike.
                    mEngine.releaseEngine();
                    BoostWrapper.releaseBoost();

                    if (result != null) {
                        // The engine output is wrapped as an NV21 buffer of the init size,
                        // carrying the base frame's capture result and request.
                        SavedFrame saveFrame = new SavedFrame(
                                new ImageBytes(result, result.length, mImageWidth, mImageHeight, ImageFormat.NV21),
                                baseFrameFinal.getCaptureResult(), baseFrameFinal.getRequest());

                        mImageSaveDispatcher.saveImage(saveFrame, false);
                    } else {
                        Log.w(TAG, "Portrait processing failed, saving regular image");
                        if (mListener != null) {
                            mListener.onPortraitProcessingFailed();
                        }

                        // fall back to normal capture
                        mImageSaveDispatcher.saveImage(baseFrameFinal, false);
                    }

                    // Both forks are released only after the save call has been made.
                    baseFrameFinal.releaseImage(FORK_TAG_FRAME_AVAILABLE);
                    depthFrameFinal.releaseImage(FORK_TAG_FRAME_AVAILABLE);
                }
            });
        } else {
            Log.e(TAG, "Cannot save portrait photo because we did not get a complete frame pair");
            // Fallback: a Bayer frame is saved as a normal image when present, otherwise the
            // dispatcher is told the save failed; a mono frame is only released.
            if (bayer != null) {
                mImageSaveDispatcher.saveImage(bayer, false);
                bayer.releaseImage(FORK_TAG_FRAME_AVAILABLE);
            } else {
                mImageSaveDispatcher.onImageSaveFailed();
            }

            if (mono != null) {
                mono.releaseImage(FORK_TAG_FRAME_AVAILABLE);
            }
        }
    }

    public void resetRefocusParam() {
        setRefocusParam(0.5f, 0.5f, 60);
    }

    public void setDebugListener(PortraitDebugListener listener) {
        mListener = listener;
    }

    public void setRefocusParam(@FloatRange(from = 0, to = 1) float unitFocusX,
                                @FloatRange(from = 0, to = 1) float unitFocusY, int blurLevel) {
        // Converts unit coordinates with the init size, truncating: (0.5, 0.5) on 4000x3000 gives
        // (2000, 1500). Before init the size is zero, which gives (0, 0).
        mFocusPoint = new Point((int) (mImageWidth * unitFocusX), (int) (mImageHeight * unitFocusY));
        mBlurLevel = blurLevel;
    }
}
