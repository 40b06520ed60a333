/*
 * Turns bursts of differently exposed camera frames into one HDR image, and separately watches
 * preview frames to decide whether a scene is backlit. onFrameAvailable sorts each burst's frames
 * into normal, low and high bracket slots, forking each image it keeps. When the burst's frame
 * count runs out, checkAndDispatchHdrInputs posts the three frames to the saver handler, where
 * submitHdrInputs merges them with the native engine and saves the result; if a slot is empty,
 * abortHdrSequence saves only the normal frame. On the other path, analyzeAndCloseImageAsync
 * queues the newest preview image for the auto-HDR handler, and analyzeImage votes over groups of
 * frames to set the backlight flag that isHdrNeeded reads in auto mode. setCameraCharacteristics
 * must run before captures, since it sets the compensation range that bracket sorting checks and
 * turns analysis on.
 */
package com.brivodor.klik;

import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Range;
import android.util.Rational;

import com.arcsoft.camera.hdr.HDR;
import com.brivodor.klik.camera.HandlerProvider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HdrProcessor {
    private static final String TAG = "KLIK>" + HdrProcessor.class.getSimpleName();
    private static final boolean LOGGING = false;

    /**
     * Number of analyzed frames per backlight vote; since both tallies grow by one per frame and
     * reset together, a vote sees exactly 13 frames, an odd count, so the backlit and not-backlit
     * tallies cannot tie.
     */
    private static final int HDR_DETECTION_UPDATE_FRAME_INTERVAL = 13;

    public static final int MAX_CONCURRENT_CAPTURES = 3;
    // Number of frames expected per HDR capture sequence
    public static final int HDR_BURST_COUNT = 5;

    /**
     * Marks int values holding one of the three HDR_MODE_* constants below.
     */
    public @interface HdrUserMode {}
    public static final int HDR_MODE_AUTO = 0;
    public static final int HDR_MODE_OFF = 1;
    public static final int HDR_MODE_ON = 2;
    /**
     * Order in which toggleHdrMode steps through the modes, via Utils.getNextValue.
     */
    public static final int[] HDR_USER_MODES = { HDR_MODE_AUTO, HDR_MODE_OFF, HDR_MODE_ON };

    // AE compensation steps for the low and high exposure brackets on the rear and front cameras.
    // The HDR library expects the brackets in the order NORMAL:index=0, UNDER_EXPOSE:index=1 and
    // OVER_EXPOSE:index=2.
    public static final int[] REAR_HDR_EV_STEPS =  { -10, 10 };
    public static final int[] FRONT_HDR_EV_STEPS = { -12, 6 };

    // Arcsoft HDR enum for NORMAL_EXPOSURE is zero
    private static final int NORMAL_HDR_BRACKET_INDEX = 0;
    // Arcsoft HDR enum for UNDER_EXPOSE is non-zero (currently 1)
    private static final int LOW_HDR_BRACKET_INDEX = 1;
    // Arcsoft HDR enum for OVER_EXPOSE is non-zero (currently 2)
    private static final int HIGH_HDR_BRACKET_INDEX = 2;
    /**
     * Size of mHdrInputBrackets; the three index constants above are its only slots.
     */
    private static final int NUM_HDR_BRACKETS = 3;

    /**
     * ISO levels at or above which getHdrParams switches camera "0" or camera "2" respectively to
     * HIGH_ISO_HDR_PARAMS.
     */
    private static final int RGB_HIGH_ISO_PARAMS_CUTOFF = 100;
    private static final int MONO_HIGH_ISO_PARAMS_CUTOFF = 200;
    /**
     * Tone length, tone saturation and brightness, passed as they are to the native engine's
     * setParams; the two sets differ only in brightness.
     */
    private static final HdrParams NORMAL_HDR_PARAMS = new HdrParams(25, 0, -10);
    private static final HdrParams HIGH_ISO_HDR_PARAMS = new HdrParams(25, 0, -35);

    /**
     * Tags pairing each fork with its release: bracket images forked in setHdrBracket are released
     * under the first tag, analysis images under the second.
     */
    private static final String FORK_TAG_SET_BRACKET = "HdrProcessor.setHdrBracket";
    private static final String FORK_TAG_ANALYZE_HDR = "HdrProcessor.analyzeAndCloseImageAsync";

    private static final String HDR_FILENAME_SUFFIX = "_HDR";

    public static final String SETTINGS_KEY_HDR_MODE = "HdrMode";

    /**
     * Starting value of mHdrDetectionThreshold, passed to detectHdr until setAutoHdrThreshold
     * replaces it.
     */
    public static float DEFAULT_HDR_THRESHOLD = 0.5f;

    private final HandlerProvider mHandlerProvider;
    /**
     * Holds one of HDR_USER_MODES; reads take no lock, but toggleHdrMode locks on this object so
     * two toggles cannot interleave their read and set.
     */
    private final AtomicInteger mCurrentHdrMode = new AtomicInteger();
    private final ImageSaveDispatcher mImageSaveDispatcher;
    /**
     * Single native engine shared by capture merging and backlight detection; every call on it
     * here is made while holding its monitor, so the two paths never run it at the same time.
     */
    private final HDR mHdrNativeEngine;
    private final boolean mDumpRawImages;   // Write out input and output HDR images as files
    private final boolean mDumpAsYuv;       // Write raw files as YUV format if possible
    /**
     * Guards mHdrListener, both when it is replaced and while it is being called back.
     */
    private final Object mHdrListenerLock;
    @Nullable
    private Handler mAutoHdrHandler; // Lazily initialized
    /**
     * Frames still expected in the current burst; set to HDR_BURST_COUNT when a new sequence
     * timestamp arrives and counted down per frame, dispatching at zero.
     */
    private int mNumFramesLeft;
    /**
     * Sequence timestamp of the burst now being collected; a frame carrying a different value
     * starts a new burst.
     */
    private long mLastFrameTs;
    private Range<Integer> mAeCompensationRange;
    private double mAeCompensationStep;
    /**
     * Bracket slots indexed by the *_HDR_BRACKET_INDEX constants; each non-null slot holds a
     * forked image that this class must either release or hand on at dispatch.
     */
    private HdrBracket[] mHdrInputBrackets = new HdrBracket[NUM_HDR_BRACKETS];
    /**
     * Exposure value of the current burst's normal frame, the reference against which later
     * frames' compensation is measured.
     */
    private double mNormalBracketEV;
    /**
     * Newest preview image waiting for analysis, forked under FORK_TAG_ANALYZE_HDR; at most one is
     * held, and it is only touched under this object's monitor.
     */
    private SelfClosingImage mImageToAnalyze;
    private HdrListener mHdrListener;
    private AtomicBoolean mIsBacklightDetected;
    /**
     * Checked both when an image arrives and again when the queued run starts.
     */
    private AtomicBoolean mIsAnalysisEnabled = new AtomicBoolean(false);
    private int mRotationToAnalyze;
    private AtomicBoolean mIsProcessingCapture = new AtomicBoolean(false);
    private BitmapManager mBufferManager;
    /**
     * Tallies for the current vote; only changed under this object's monitor, by analyzeImage and
     * resetAutoHdrDetection.
     */
    private int mBacklitFramesCount;
    private int mNotBacklitFramesCount;

    /**
     * Atomic so the threshold can be changed from any thread while analysis reads it.
     */
    private AtomicReference<Float> mHdrDetectionThreshold = new AtomicReference<>(DEFAULT_HDR_THRESHOLD);


    public interface HdrListener {
        void onBacklightDetected(boolean isBacklit);
    }

    private static class HdrParams {
        int mToneLength;
        int mToneSaturation;
        int mBrightness;

        private HdrParams(int toneLength, int toneSaturation, int brightness) {
            mToneLength = toneLength;
            mToneSaturation = toneSaturation;
            mBrightness = brightness;
        }
    }

    /**
     * Pairs a kept frame with its compensation relative to the normal frame; the normal bracket
     * itself always records 0.
     */
    private static class HdrBracket {
        CaptureFrame mFrame;
        int mExposureCompensation;
    }

    /**
     * Creates the native engine once per processor; analysis stays off until
     * setCameraCharacteristics or setIsAnalysisEnabled turns it on.
     */
    HdrProcessor(ImageSaveDispatcher imageSaveDispatcher, HandlerProvider handlerProvider,
                 BitmapManager bufferManager, boolean dumpRawImages, boolean dumpAsYuv) {
        mImageSaveDispatcher = imageSaveDispatcher;
        mHandlerProvider = handlerProvider;
        mBufferManager = bufferManager;
        mDumpRawImages = dumpRawImages;
        mDumpAsYuv = dumpAsYuv;
        mHdrNativeEngine = new HDR();
        mIsBacklightDetected = new AtomicBoolean();
        mHdrListenerLock = new Object();
    }

    /**
     * Drops the handler so getAutoHdrHandler builds a fresh one on next use, and releases every
     * held bracket image. With mAeCompensationRange null, later non-normal frames are ignored
     * until setCameraCharacteristics runs again.
     */
    @AnyThread synchronized void close() {
        mAutoHdrHandler = null;
        mAeCompensationRange = null;
        for (int i = 0; i < mHdrInputBrackets.length; i++) {
            clearHdrBracket(i);
        }
    }

    // Returns true if HDR should be used for the next capture in the current mode.
    @AnyThread boolean isHdrNeeded() {
        switch (mCurrentHdrMode.get()) {
            case HDR_MODE_OFF: return false;
            case HDR_MODE_ON: return true;
            // Auto mode and any unknown value follow the latest vote; for example, after 8 of 13
            // frames were found backlit, auto returns true.
            case HDR_MODE_AUTO: default: return mIsBacklightDetected.get();
        }
    }

    @AnyThread @HdrUserMode int getHdrMode() {
        return mCurrentHdrMode.get();
    }

    /**
     * Unlike toggleHdrMode, leaves the backlight tallies and flag as they are.
     */
    @AnyThread void setHdrMode(@HdrUserMode int newMode) {
        mCurrentHdrMode.set(newMode);
    }

    /**
     * Advances the mode and clears the backlight state, so after switching into auto, isHdrNeeded
     * returns false until a fresh vote finds the scene backlit; the flag is cleared directly, so
     * the listener is not told.
     */
    @AnyThread @HdrUserMode int toggleHdrMode() {
        int newMode;
        synchronized (mCurrentHdrMode) {
            int oldMode = mCurrentHdrMode.get();
            newMode = Utils.getNextValue(HDR_USER_MODES, oldMode);
            mCurrentHdrMode.set(newMode);
        }

        synchronized (this) {
            resetAutoHdrDetection();
        }

        return newMode;
    }

    private boolean isReadyToAnalyze() {
        return mIsAnalysisEnabled.get();
    }
    public void setAutoHdrThreshold(float threshold) {
        mHdrDetectionThreshold.set(threshold);
    }
    public void setIsAnalysisEnabled(boolean enable) {
        Log.i(TAG, (enable ? "Enabling" : "Disabling") + " Auto-HDR analysis");
        mIsAnalysisEnabled.set(enable);
    }


    /**
     * Stores the compensation step and range used for bracket sorting, passes the range bounds to
     * the engine under its lock, and only then enables analysis.
     */
    @AnyThread synchronized void setCameraCharacteristics(String cameraId, Rational aeCompensationStep,
                                                          Range<Integer> aeCompensationRange) {
        mAeCompensationStep = aeCompensationStep.doubleValue();
        mAeCompensationRange = aeCompensationRange;
        synchronized (mHdrNativeEngine) {
            mHdrNativeEngine.setCameraCharacteristics(cameraId, aeCompensationRange.getLower(),
                    aeCompensationRange.getUpper());
        }

        mIsAnalysisEnabled.set(true);
    }

    // Reset parameters and initiate a new HDR capture, or clear out previous leftover frames
    private void startNewHdrSequence() {
        // Any nonzero count, for example 2 when a burst delivered only 3 of 5 frames, marks an
        // unfinished burst; its brackets are dispatched now, falling back to the normal frame if a
        // slot is empty, before the slots are reused.
        if (mNumFramesLeft != 0) {
            Log.w(TAG, "Previous HDR capture did not complete; clearing out leftover frames");
            checkAndDispatchHdrInputs();
        }

        // Expect HDR_BURST_COUNT frames in this sequence
        mNumFramesLeft = HDR_BURST_COUNT;
    }

    /**
     * Sorts one burst frame into a bracket slot. A frame lacking an image or capture result keeps
     * no slot but still counts toward mNumFramesLeft, so a burst of HDR_BURST_COUNT frames
     * dispatches even when some of them are empty.
     */
    @WorkerThread synchronized void onFrameAvailable(CaptureFrame frame) {
        long sequenceTs = frame.getSequenceTs();
        if (sequenceTs != mLastFrameTs) {
            startNewHdrSequence();
            mLastFrameTs = sequenceTs;
        }

        if (frame.getImage() != null && frame.getCaptureResult() != null) {
            HdrBracket bracket = new HdrBracket();
            bracket.mFrame = frame;
            if (mHdrInputBrackets[NORMAL_HDR_BRACKET_INDEX] == null) {
                // Use first received frame of this burst as the normal exposure bracket
                // This bracket is always included in each HDR invocation
                Log.i(TAG, "Received first HDR bracket of exposure compensation 0");
                bracket.mExposureCompensation = 0;
                // Use normal exposure as reference for determining relative exposure of later frames
                mNormalBracketEV = Utils.getExposureValue(frame.getCaptureResult());
                setHdrBracket(NORMAL_HDR_BRACKET_INDEX, bracket);
            } else {
                // Exposure compensation of this frame relative to the normal bracket
                int adjustedExposureCompensation = Utils.getRealExposureCompensation(frame.getCaptureResult(),
                        mNormalBracketEV, mAeCompensationStep);

                int hdrBracketIndex;
                // Negative compensation goes to the low slot; zero fills low if it is empty and
                // otherwise high; positive goes to high. For example, -3 goes low, a first 0 goes
                // low and a second 0 goes high, and +4 goes high.
                if (adjustedExposureCompensation < 0 ||
                        adjustedExposureCompensation == 0 && mHdrInputBrackets[LOW_HDR_BRACKET_INDEX] == null) {
                    hdrBracketIndex = LOW_HDR_BRACKET_INDEX;
                } else {
                    hdrBracketIndex = HIGH_HDR_BRACKET_INDEX;
                }

                // Check if the exposure compensation required for this bracket is in range
                if (mAeCompensationRange != null && mAeCompensationRange.contains(adjustedExposureCompensation) &&
                        /* We have a free slot or possibly we found more aggressive exposure parameters */
                        (mHdrInputBrackets[hdrBracketIndex] == null || Math.abs(adjustedExposureCompensation)
                        > Math.abs(mHdrInputBrackets[hdrBracketIndex].mExposureCompensation))) {
                    Log.i(TAG, "Using HDR bracket of exposure compensation " + adjustedExposureCompensation +
                            " for " + (hdrBracketIndex == LOW_HDR_BRACKET_INDEX ? "low" : "high") + " bracket");
                    bracket.mExposureCompensation = adjustedExposureCompensation;
                    setHdrBracket(hdrBracketIndex, bracket);
                } else {
                    Log.i(TAG, "Ignoring received HDR bracket of exposure compensation " +
                            adjustedExposureCompensation);
                }
            }
        }

        // Dispatch once all frames of this sequence have arrived
        if (--mNumFramesLeft == 0) {
            // Passes full ownership of hdrInputBrackets[] to saver thread
            checkAndDispatchHdrInputs();
        }
    }

    // Replaces (and releases) any bracket already held at this index
    private void setHdrBracket(int hdrBracketIndex, HdrBracket bracket) {
        // Releasing the old occupant first keeps one fork per slot; the new frame is forked so the
        // slot holds its own reference, later released by clearHdrBracket or by whichever path
        // receives the frame at dispatch.
        clearHdrBracket(hdrBracketIndex);
        mHdrInputBrackets[hdrBracketIndex] = bracket;
        mHdrInputBrackets[hdrBracketIndex].mFrame.forkImage(FORK_TAG_SET_BRACKET);
    }

    /**
     * Releases and empties one slot; an empty slot is left as it is, so clearing every slot twice
     * releases nothing twice.
     */
    private void clearHdrBracket(int hdrBracketIndex) {
        if (mHdrInputBrackets[hdrBracketIndex] != null) {
            mHdrInputBrackets[hdrBracketIndex].mFrame.releaseImage(FORK_TAG_SET_BRACKET);
            mHdrInputBrackets[hdrBracketIndex] = null;
        }
    }

    /**
     * Takes the three frames out of their slots and empties the slots without releasing, because
     * the fork now belongs to abortHdrSequence or to the posted submitHdrInputs, each of which
     * releases every frame it gets once.
     */
    private void checkAndDispatchHdrInputs() {
        final CaptureFrame normalExposureFrame = getHdrFrame(NORMAL_HDR_BRACKET_INDEX);
        final CaptureFrame lowExposureFrame = getHdrFrame(LOW_HDR_BRACKET_INDEX);
        final CaptureFrame highExposureFrame = getHdrFrame(HIGH_HDR_BRACKET_INDEX);

        // We've consumed these frames so ensure main thread doesn't hold a stale reference
        for (int i = 0; i < mHdrInputBrackets.length; i++) {
            mHdrInputBrackets[i] = null;
        }

        // All three brackets are needed; for example, a burst where every later frame was out of
        // range leaves low and high empty, and only the normal frame is saved.
        if (normalExposureFrame == null || lowExposureFrame == null || highExposureFrame == null) {
            // Fall back to saving just the normal bracket
            abortHdrSequence(normalExposureFrame, lowExposureFrame, highExposureFrame);
        } else {
            // Merging runs on the saver handler's thread, so this call returns at once; the frames
            // travel in final locals because the slots were just cleared.
            mHandlerProvider.getSaverHandler().post(new Runnable() {
                public void run() {
                    submitHdrInputs(normalExposureFrame, lowExposureFrame, highExposureFrame);
                }
            });
        }
    }

    /**
     * Saves the normal frame unmerged if present and releases the fork of each non-null bracket;
     * used both before posting and by submitHdrInputs when images have gone away.
     */
    private void abortHdrSequence(@Nullable CaptureFrame normalExposureFrame,
                                  @Nullable CaptureFrame lowExposureFrame,
                                  @Nullable CaptureFrame highExposureFrame) {
        if (normalExposureFrame == null) {
            // This should never happen
            Log.w(TAG, "Aborting HDR sequence without saving any image because normal bracket is null; this should never happen!");
        } else {
            Log.i(TAG, "Aborting HDR sequence and saving normal bracket");
            mImageSaveDispatcher.saveImage(normalExposureFrame, false);
            normalExposureFrame.releaseImage(FORK_TAG_SET_BRACKET);
        }

        if (lowExposureFrame == null) {
            Log.w(TAG, "Aborting HDR sequence because low exposure bracket is null");
        } else {
            lowExposureFrame.releaseImage(FORK_TAG_SET_BRACKET);
        }

        if (highExposureFrame == null) {
            Log.w(TAG, "Aborting HDR sequence because high exposure bracket is null");
        } else {
            highExposureFrame.releaseImage(FORK_TAG_SET_BRACKET);
        }
    }

    @Nullable private CaptureFrame getHdrFrame(int hdrBracketIndex) {
        return mHdrInputBrackets[hdrBracketIndex] != null ?
                mHdrInputBrackets[hdrBracketIndex].mFrame : null;
    }

    /**
     * Merges the three brackets in place and saves the result. Dumping comes first because
     * processHdr overwrites the normal frame's image with the merged output, so a later dump would
     * capture the output instead of the input.
     */
    @WorkerThread
    private void submitHdrInputs(@NonNull CaptureFrame normalExposureFrame,
                                 @NonNull CaptureFrame lowExposureFrame,
                                 @NonNull CaptureFrame highExposureFrame) {
        // Dump the unprocessed HDR input frames to file for debugging
        if (mDumpRawImages) {
            synchronized (this) {
                dumpHdrBracketCopy(NORMAL_HDR_BRACKET_INDEX, normalExposureFrame);
                dumpHdrBracketCopy(LOW_HDR_BRACKET_INDEX, lowExposureFrame);
                dumpHdrBracketCopy(HIGH_HDR_BRACKET_INDEX, highExposureFrame);
            }
        }


        // These are all guaranteed non-null as they have been forked, but the analyzer and saver
        // may have concurrently released the images
        //noinspection ConstantConditions
        if (normalExposureFrame.getImage() == null || normalExposureFrame.getCaptureResult() == null ||
                lowExposureFrame.getImage() == null || highExposureFrame.getImage() == null) {
            // On this path the frames are released only inside abortHdrSequence, so each fork is
            // still released exactly once.
            abortHdrSequence(normalExposureFrame, lowExposureFrame, highExposureFrame);
        } else {
            if (LOGGING) Log.i(TAG, "HdrCapture has sufficient image data; invoking Boost HDR");

            // Stitch NUM_HDR_BRACKETS to form a single HDR image, which will now take the place of
            // the normal bracket image we got from our earlier capture request. That way, we can
            // reuse the existing saver and capture flow and avoid copying all this data around.
            synchronized (mHdrNativeEngine) {
                mIsProcessingCapture.set(true);

                // Engine calls run in this order: start, register all three brackets by index, set
                // parameters chosen from the normal frame's camera and ISO, process into the
                // normal image, release. The whole sequence holds the engine lock, so detectHdr
                // cannot run between these steps.
                mHdrNativeEngine.startEngine();
                mHdrNativeEngine.registerBracket(NORMAL_HDR_BRACKET_INDEX, normalExposureFrame.getImage());
                mHdrNativeEngine.registerBracket(LOW_HDR_BRACKET_INDEX, lowExposureFrame.getImage());
                mHdrNativeEngine.registerBracket(HIGH_HDR_BRACKET_INDEX, highExposureFrame.getImage());
                HdrParams hdrParams = getHdrParams(normalExposureFrame.getCameraId(), normalExposureFrame.getCaptureResult());
                mHdrNativeEngine.setParams(hdrParams.mToneLength, hdrParams.mToneSaturation, hdrParams.mBrightness);
                mHdrNativeEngine.processHdr(normalExposureFrame.getImage());
                mHdrNativeEngine.releaseEngine();

                BoostWrapper.releaseBoost();

                mIsProcessingCapture.set(false);
            }

            // The HDR data got copied into our normal-exposure frame buffer by processHdr()
            // When dumping raw images, mark the saved frame's title as HDR output
            final SavedFrame hdrFrame = new SavedFrame(normalExposureFrame.getImage(),
                    normalExposureFrame.getCaptureResult(), normalExposureFrame.getRequest());
            if (mDumpRawImages) {
                hdrFrame.setTitlePrefix(ImageSaver.getCameraIdPrefix(normalExposureFrame.getCameraId()));
                hdrFrame.setTitleSuffix(HDR_FILENAME_SUFFIX);
            }

            synchronized (this) {
                mImageSaveDispatcher.saveImage(hdrFrame, false);
            }

            // Released only after saveImage returns, since hdrFrame hands the saver the same image
            // object that the normal frame holds.
            lowExposureFrame.releaseImage(FORK_TAG_SET_BRACKET);
            normalExposureFrame.releaseImage(FORK_TAG_SET_BRACKET);
            highExposureFrame.releaseImage(FORK_TAG_SET_BRACKET);
        }
    }

    /**
     * Saves an NV21 copy of one bracket, titled with _HDR plus the counter suffix for its index;
     * copying leaves the bracket image untouched for merging. A bracket whose image is already
     * gone is skipped.
     */
    private void dumpHdrBracketCopy(int index, CaptureFrame frame) {
        if (frame.getImage() != null) {
            ImageBytes imageBytes = Utils.yuvImageToNv21Copy(frame.getImage(), mBufferManager);
            SavedFrame savedFrame = new SavedFrame(imageBytes, frame.getCaptureResult(), frame.getRequest());
            savedFrame.setDebugParams(true, mDumpAsYuv);
            savedFrame.setTitleSuffix(HDR_FILENAME_SUFFIX + ImageSaver.getCounterSuffix(index));
            mImageSaveDispatcher.saveImage(savedFrame, false);
        }
    }

    /**
     * Picks high-ISO parameters only for camera "0" at ISO 100 or more, or camera "2" at ISO 200
     * or more; for example, camera "2" at ISO 150, and any other camera id at any ISO, get
     * NORMAL_HDR_PARAMS.
     */
    @NonNull private HdrParams getHdrParams(@NonNull String cameraId, @NonNull TotalCaptureResult result) {
        int iso = Utils.getEffectiveIso(result);
        if (("0".equals(cameraId) && iso >= RGB_HIGH_ISO_PARAMS_CUTOFF) ||
                ("2".equals(cameraId) && iso >= MONO_HIGH_ISO_PARAMS_CUTOFF)) {
            return HIGH_ISO_HDR_PARAMS;
        } else {
            return NORMAL_HDR_PARAMS;
        }
    }

    @AnyThread void setIsBacklit(boolean isBacklit) {
        // compareAndSet succeeds only when the flag actually flips, so the listener hears changes
        // and not repeated equal votes; for example, two backlit votes in a row notify once.
        if (mIsBacklightDetected.compareAndSet(!isBacklit, isBacklit)) {
            synchronized (mHdrListenerLock) {
                if (mHdrListener != null) {
                    mHdrListener.onBacklightDetected(isBacklit);
                }
            }
        }
    }

    /**
     * Set under the same lock that setIsBacklit holds while calling back, so once this returns a
     * replaced listener receives no further callbacks.
     */
    @AnyThread void setHdrListener(@Nullable HdrListener listener) {
        synchronized (mHdrListenerLock) {
            mHdrListener = listener;
        }
    }

    // Enqueue image to be processed for potential backlight information
    @AnyThread void analyzeAndCloseImageAsync(SelfClosingImage image, int rotation) {
        // When analysis is off, the image is neither forked nor kept. Otherwise it is forked
        // before taking the lock, any older image still waiting is released, and the single
        // runnable is re-posted, so only the newest image gets analyzed and frames arriving faster
        // than analysis are dropped.
        if (isReadyToAnalyze()) {
            image.fork(FORK_TAG_ANALYZE_HDR);
            synchronized (this) {
                releaseImageToAnalyze();
                mImageToAnalyze = image;
                mRotationToAnalyze = rotation;

                getAutoHdrHandler().removeCallbacks(mAnalyzeImageRunnable);
                getAutoHdrHandler().post(mAnalyzeImageRunnable);
            }
        }
    }

    /**
     * Runs on the auto-HDR handler; analysis and release both happen under this object's monitor,
     * so analyzeAndCloseImageAsync cannot swap mImageToAnalyze during an analysis.
     */
    private Runnable mAnalyzeImageRunnable = new Runnable() {
        @Override
        public void run() {
            // Guard against the case where Auto-HDR analysis got shut off after this task was
            // enqueued but prior to the Runnable being called
            if (!isReadyToAnalyze()) {
                synchronized (HdrProcessor.this) {
                    releaseImageToAnalyze();
                }
                return;
            }

            synchronized (HdrProcessor.this) {
                // Null when an earlier run already consumed the image or stopAnalyzing released
                // it.
                if (mImageToAnalyze != null) {
                    analyzeImage(mImageToAnalyze, mRotationToAnalyze);
                    releaseImageToAnalyze();
                }
            }
        }
    };

    /**
     * Ends this class's hold on the pending image under FORK_TAG_ANALYZE_HDR; does nothing when no
     * image is pending.
     */
    private void releaseImageToAnalyze() {
        if (mImageToAnalyze != null) {
            mImageToAnalyze.release(FORK_TAG_ANALYZE_HDR);
            mImageToAnalyze = null;
        }
    }

    // Counts backlit frames and updates the backlight state every HDR_DETECTION_UPDATE_FRAME_INTERVAL frames
    @WorkerThread private void analyzeImage(SelfClosingImage image, int rotation) {
        if (LOGGING) Log.i(TAG, "analyzing image asynchronously rotation="+rotation);

        boolean isBacklit;
        synchronized (mHdrNativeEngine) {
            // The threshold is read on each call, so setAutoHdrThreshold takes effect from the
            // next analyzed frame.
            isBacklit = mHdrNativeEngine.detectHdr(image, rotation, mHdrDetectionThreshold.get());

        }

        if (isBacklit) {
            mBacklitFramesCount++;
        } else {
            mNotBacklitFramesCount++;
        }

        // For example, after 7 backlit and 6 not-backlit frames the sum reaches 13 and the flag
        // becomes true, while 6 and 7 would make it false; the tallies then restart for the next
        // group.
        if ((mBacklitFramesCount + mNotBacklitFramesCount) >= HDR_DETECTION_UPDATE_FRAME_INTERVAL) {
            setIsBacklit(mBacklitFramesCount > mNotBacklitFramesCount);

            // Start a fresh detection cycle
            mBacklitFramesCount = 0;
            mNotBacklitFramesCount = 0;
        }
    }

    /**
     * Built on the display-assist thread's looper on first use; every caller shown holds this
     * object's monitor, so only one handler is created.
     */
    @NonNull private Handler getAutoHdrHandler() {
        if (mAutoHdrHandler == null) {
            mAutoHdrHandler = new Handler(mHandlerProvider.getDisplayAssistThread().getLooper());
        }
        return mAutoHdrHandler;
    }

    /**
     * Clears the tallies and the flag without calling the listener, since the flag is set directly
     * and not through setIsBacklit.
     */
    private void resetAutoHdrDetection() {
        mBacklitFramesCount = 0;
        mNotBacklitFramesCount = 0;
        mIsBacklightDetected.set(false);
    }

    /**
     * Releases the pending image, disables analysis and cancels the queued run, so no stale frame
     * gets analyzed; a run already inside its locked block finishes first, because this method
     * waits for the same monitor.
     */
    @AnyThread synchronized void stopAnalyzing() {
        releaseImageToAnalyze();
        mIsAnalysisEnabled.set(false);
        getAutoHdrHandler().removeCallbacks(mAnalyzeImageRunnable);
        resetAutoHdrDetection();
    }
}
