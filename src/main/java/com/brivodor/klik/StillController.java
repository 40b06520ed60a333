/*
 * Runs still-photo capture for the camera screen: it picks a capture type for each shutter press,
 * starts metering on one or two preview callbacks, fires the capture, and tracks the capture count
 * until images are saved. startCaptureSequence (UI thread) picks the type, stamps
 * mNewCaptureSequenceTs and arms a 3.5 s fallback, and the preview callbacks then ask captureStill
 * to issue the capture. mMainCaptureCallback watches the capture requests, which
 * applyStillSettings tags with that timestamp, and uses them to play the shutter animation, count
 * captures, keep a burst going or finish. ClearSight fusion, HDR scene analysis, portrait preview
 * bokeh and face-driven 3A run alongside this. mIsClosed, written under the controller's monitor
 * by onClose, gates callbacks that may still arrive afterwards.
 */
package com.brivodor.klik;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.brivodor.klik.camera.BurstShotController;
import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.camera.CaptureType;
import com.brivodor.klik.camera.PostProcessorProvider;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.portrait.PortraitBlurCoordinator;
import com.brivodor.klik.portrait.PortraitPreviewProcessor;
import com.brivodor.klik.portrait.PortraitProcessor;
import com.brivodor.klik.pro.ExposureCompensationCoordinator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateza.snapcam.filter.ClearSightImageProcessor;

/**
 * Serves as the ClearSight processor callback, an image-save listener and the portrait debug
 * listener; the constructor registers it for each of these and onClose unregisters the save
 * listener and the ClearSight callbacks.
 */
public class StillController extends CameraController implements
        ClearSightImageProcessor.Callback, ImageSaver.Listener, PortraitProcessor.PortraitDebugListener {
    /**
     * Created at the end of the constructor; startCaptureSequence drives it for SELFIE_FLASH
     * captures, and both onCaptureDone and onClose reset it.
     */
    @NonNull
    private final SelfieFlashController mSelfieFlashController;
    private static final String TAG = "KLIK>" + StillController.class.getSimpleName();
    private static final boolean LOGGING = false;
    /**
     * Delay after startCaptureSequence before mCaptureWaitRunnable forces a capture even if focus
     * and metering have not converged.
     */
    public static final int CAPTURE_WAIT_MS = 3500;
    public static final int YUV_IMAGE_FORMAT = 35;
    private ImageSaveDispatcher mImageSaveDispatcher;
    /**
     * Set when captureStill postpones a capture because ClearSight is still busy;
     * onClearSightReady clears it with compareAndSet, so a queued capture fires at most once.
     * While it is set, onShutterReleased starts nothing and onCaptureDone keeps the current
     * capture type.
     */
    private AtomicBoolean mIsCaptureQueued = new AtomicBoolean();
    /**
     * This flag and the one below record which dual cameras have reached captureStill; both must
     * be true before a dual capture proceeds, and both are cleared after the capture is issued or
     * postponed.
     */
    private boolean mIsBayerCameraReady = false;
    private boolean mIsMonoCameraReady = false;
    /**
     * Default blur level until onFocused derives one from the focus distance; updateBlurLevel adds
     * mBlurOffset and clamps the sum.
     */
    private int mSuggestedBlurLevel = 60;
    // User adjustment added to the suggested blur level
    private int mBlurOffset = 0;
    private final Handler mForegroundHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onClose and read under the controller's monitor by the capture callbacks, the face
     * updater and preview frame handling; getStillCaptureSize sets it back to false.
     */
    private boolean mIsClosed;
    private PostProcessorProvider mPostProcessorProvider;
    /**
     * Makes the HDR low-light warning show at most once for the lifetime of this controller.
     */
    private boolean mIsHdrWarningAlreadyShown;
    /**
     * True for a capture-intent launch; it disables burst and blocks further shutter releases once
     * one capture has been counted.
     */
    private boolean mIsSingleCapture;
    // Fires the capture if the capture sequence doesn't complete in time
    private Runnable mCaptureWaitRunnable = new Runnable() {
        @Override
        @WorkerThread
        public void run() {
            Log.w(TAG, "Firing off capture because capture sequence timed out");
            mMainPreviewCallback.captureStill();
            if(isDualCameraCapture()) {
                mAuxPreviewCallback.captureStill();
            }
        }
    };
    /**
     * Tag passed to both fork and release in onPreviewImageAvailable so the image's fork and
     * release calls stay paired.
     */
    private static final String FORK_TAG_PREVIEW_IMAGE = "StillController.onPreviewImageAvailable";
    private final BurstShotController mBurstController;
    /**
     * mCurrentCaptureSequenceTs is the sequence timestamp last seen in onCaptureStarted;
     * mNewCaptureSequenceTs is the one startCaptureSequence stamps and applyStillSettings writes
     * into each request tag.
     */
    private long mCurrentCaptureSequenceTs;
    private long mNewCaptureSequenceTs;
    private final CaptureStateManager mCaptureStateManager;
    private final Settings mSettings;
    private StillPreviewCallback mMainPreviewCallback;
    private StillPreviewCallback mAuxPreviewCallback;
    /**
     * ISO thresholds from resources: the first selects ClearSight in startCaptureSequence and
     * gates the HDR low-light warning, the second stops auto HDR analysis on ClearSight setups.
     */
    private final int mClearSightNeededIso;
    private final int mClearSightOverrideHdrIso;
    private final int mFocusLockDurationMs;
    private final int mHdrWarningDurationMs;
    /**
     * Stored only when an aux callback exists, so the same focus rectangle can be sent to the aux
     * camera once the main camera reports its focus locked.
     */
    private Rect lastSensorRect;
    /**
     * Written by updateFaces on a worker thread and read by faceUpdater on the main thread, both
     * while holding the faceUpdater monitor.
     */
    private Face[] lastFaces;
    private int lastFocusFaceIndex;
    private PortraitPreviewProcessor mPortraitPreviewProcessor;
    /**
     * Armed by captureStill when preview-frame dumping is on; the next non-reprocess capture
     * result clears it and caches itself in mPreviewDumpResult.
     */
    private AtomicBoolean mDumpNextPreviewFrame;
    private TotalCaptureResult mPreviewDumpResult;
    /**
     * 7,680,000 pixels; for listed calling packages, isValidStillSize rejects any size strictly
     * above this, so 3200x2400 passes and 3264x2448 (7,990,272) does not.
     */
    private static final int REDUCED_STILL_SIZE_MAX_PIXELS = 7680 * 1000;
    /**
     * onCameraOpened passes one of these to setAutoHdrThreshold: camera id "1" gets
     * FRONT_CAMERA_HDR_THRESHOLD and every other id gets REAR_CAMERA_HDR_THRESHOLD.
     */
    private static final float FRONT_CAMERA_HDR_THRESHOLD = 0.6f;
    private static final float REAR_CAMERA_HDR_THRESHOLD = 0.5f;
    // Package names to limit still resolution to 7.68 MP
    private static final String[] REDUCED_STILL_SIZE_PACKAGES = { "com.google.android.contacts" };
    /**
     * Computed once in the constructor from the calling package, so a change of caller needs a new
     * controller.
     */
    private final boolean mIsReducedStillSizePackage;
    /**
     * Handed to SelfieFlashController.captureStart so the main preview capture sequence only
     * starts once the selfie flash signals it is ready.
     */
    private Runnable mSelfieFlashReadyRunnable = new Runnable() {
        @Override
        public void run() {
            mMainPreviewCallback.startCaptureSequence();
        }
    };
    /**
     * Posted from onCaptureStarted for each new sequence or burst frame: it plays the sound, shows
     * the capture animation and hides it again after 150 ms.
     */
    private Runnable mCaptureAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mCameraUiMode.checkAndPlaySound(0);
            mCameraUiMode.getPreviewOverlay().showCaptureAnimation(true);
            mForegroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCameraUiMode.getPreviewOverlay().showCaptureAnimation(false);
                }
            }, 150);
        }
    };

    /**
     * Tracks capture progress and caches the result used to dump a preview frame.
     */
    private CameraCaptureSession.CaptureCallback mMainCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // Shared by all three callbacks: the request-based callbacks record whether the latest
        // request was a reprocess, and onCaptureSequenceCompleted, which gets no request, relies
        // on that value to skip reprocess sequences.
        boolean isReprocSequence = false;
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            isReprocSequence = request.isReprocess();
            if (isReprocSequence) {
                return;
            }
            synchronized (StillController.this) {
                if (mIsClosed) {
                    return;
                }
                // compareAndSet consumes the arming exactly once, and a result already cached is
                // kept until dumpPreviewImageIfNeeded uses and clears it.
                if (mDumpNextPreviewFrame.compareAndSet(true, false)) {
                    if (mPreviewDumpResult == null) {
                        Log.d(TAG, "Caching CaptureResult to dump preview frame");
                        mPreviewDumpResult = result;
                    }
                }
            }
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session,
                int sequenceId, long frameNumber) {
            if (isReprocSequence) {
                return;
            }
            synchronized (StillController.this) {
                if (mIsClosed) {
                    return;
                }
                // While a burst is still capturing, each completed sequence issues the next still
                // on the same device instead of finishing, so the burst runs until the burst
                // controller stops it.
                if (mCamera.getCaptureType() == CaptureType.BURST && mBurstController.isCapturingBurst()) {
                    // If we are in burst mode and still have yet to fire all captures, keep going if possible!
                    captureStill(session.getDevice().getId());
                } else {
                    // Only a callback that is still capturing is finished, so a repeated
                    // completion does not call onCaptureDone twice for the main camera.
                    if (mMainPreviewCallback.isCapturing()) {
                        mMainPreviewCallback.onCaptureDone();
                        StillController.this.onCaptureDone();
                    }
                    if(mAuxPreviewCallback != null && mAuxPreviewCallback.isCapturing()){
                        mAuxPreviewCallback.onCaptureDone();
                    }
                }
            }
        }

        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session,
                @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            isReprocSequence = request.isReprocess();
            if (isReprocSequence) {
                return;
            }
            synchronized (StillController.this) {
                if (mIsClosed) {
                    return;
                }
                long requestCaptureStartTimestamp = CaptureRequestTag.getTaggedTimestamp(request);
                final boolean isCapturingBurst = mCamera.getCaptureType() == CaptureType.BURST;
                // Every request of a multi-frame capture carries the same sequence timestamp, so
                // only the first frame of an HDR, ClearSight or portrait sequence passes this
                // check and counts as one capture; in burst mode each frame counts, because each
                // is its own capture.
                if (mCurrentCaptureSequenceTs != requestCaptureStartTimestamp || isCapturingBurst) {
                    mCurrentCaptureSequenceTs = requestCaptureStartTimestamp;
                    // Set off sound effect and animation on capture start
                    mForegroundHandler.post(mCaptureAnimationRunnable);
                    // For a non-burst sequence, the new total is checked with
                    // isMaxCapturesReached; for example the third HDR-setup capture in flight
                    // disables the shutter until onSaveComplete sees the count drop.
                    int numCaptures = mCaptureStateManager.addAndGet(1);
                    if (isCapturingBurst) {
                        mBurstController.incrementBurstCaptureCount();
                    } else if (isMaxCapturesReached(numCaptures)) {
                        mCameraUiMode.setShutterEnabled(false);
                    }
                }
            }
        }
    };

    /**
     * Posted to the main thread by captureStill so the focus indicator reacts as the still is
     * issued.
     */
    private final Runnable onCaptureStillDispatcher = new Runnable() {
        @Override
        public void run() {
            mCameraUiMode.getFocusIndicator().onCaptureStill();
        }
    };

    /**
     * Posted after every scene analysis so the flash indicator follows the main callback's current
     * flash decision.
     */
    private Runnable mFlashActiveUiUpdater =
            new Runnable() {
                @Override
                public void run() {
                    mCameraUiMode.showFlashActive(mMainPreviewCallback.isFlashNeeded());
                }
            };

    /**
     * Holds both its own monitor and the controller's: its own guards lastFaces and
     * lastFocusFaceIndex against updateFaces, and the controller's lets it skip the UI update once
     * onClose has run.
     */
    private final Runnable faceUpdater = new Runnable() {
        @Override
        public synchronized void run() {
            synchronized (StillController.this) {
                if (!mIsClosed) {
                    mCameraUiMode.getFocusIndicator()
                            .updateFaces(lastFaces, lastFocusFaceIndex, isPortraitMode());
                }
            }
        }
    };

    /**
     * Scheduled by scheduleFocusUnlock after the configured lock duration; releaseFocusLock,
     * startCaptureSequence and onClose remove it.
     */
    private Runnable mUnlockFocusRunnable = new Runnable() {
        @Override
        @MainThread
        public void run() {
            Log.i(TAG, "Releasing focus lock after lock timeout");
            releaseFocusLock();
        }
    };

    /**
     * Builds the main preview callback, plus an aux one with camera id "2" on dual setups, reads
     * thresholds and durations from resources, and registers this controller with the save
     * dispatcher, the portrait processor and the ClearSight processor as the mode requires.
     */
    public StillController(@NonNull MainActivity mainActivity,
            @NonNull CaptureStateManager captureStateManager,
            @NonNull BurstShotController burstShotController,
            @NonNull PostProcessorProvider postProcessorProvider,
            @NonNull CameraUiMode cameraUiMode,
            @NonNull Camera camera, @NonNull CameraInfo cameraInfo) {
        super(mainActivity, camera, cameraUiMode);
        Log.i(TAG, "Instantiating StillController");
        mCaptureStateManager = captureStateManager;
        mSettings =  mActivity.getSettings();
        mBurstController = burstShotController;
        mPostProcessorProvider = postProcessorProvider;
        mMainPreviewCallback =
                new StillPreviewCallback(cameraInfo.cameraId, mCamera, mCameraUiMode,
                        this /* listener */, mainActivity.getBackgroundHandler());
        boolean isOn = mSettings.isDebugStatsOn();
        // Portrait mode always tracks focus distance, which onFocused needs for the suggested blur
        // level; otherwise tracking follows the debug-stats setting.
        mMainPreviewCallback.setTrackFocusDistance(isPortraitMode() ? true : isOn);
        mMainPreviewCallback.setIsoStatEnabled(isOn);
        mMainPreviewCallback.setExposureStatEnabled(isOn);
        if (mCamera.isDualCameraSetup()) {
            mAuxPreviewCallback =
                    new StillPreviewCallback("2", mCamera, mCameraUiMode,
                            this /* listener */, mainActivity.getBackgroundHandler());
        }
        mIsSingleCapture = mActivity.getLaunchConfig().isCaptureIntent();

        final Resources res = mainActivity.getResources();
        mClearSightNeededIso = res.getInteger(R.integer.clearsight_needed_iso);
        mClearSightOverrideHdrIso = res.getInteger(R.integer.clearsight_override_hdr_iso);
        // Portrait mode reads its own tap-focus lock duration; this value is fixed for the
        // controller's lifetime.
        final int focusLockDurationId = isPortraitMode() ? R.integer.tap_focus_portrait_lock_ms :
                R.integer.tap_focus_lock_ms;
        mFocusLockDurationMs = res.getInteger(focusLockDurationId);
        mHdrWarningDurationMs = res.getInteger(R.integer.hdr_warning_duration_ms);

        mIsReducedStillSizePackage =
                Arrays.asList(REDUCED_STILL_SIZE_PACKAGES).contains(mActivity.getCallingPackage());

        mImageSaveDispatcher = mainActivity.getImageSaveDispatcher();
        // Paired with removeImageSaveListener in onClose; onImageSaved and onImageSaveFailed then
        // drive checkSaveComplete.
        mImageSaveDispatcher.addImageSaveListener(this);
        // Portrait mode builds the preview processor that renders bokeh and provides the focus
        // point and blur level used at capture; other modes only update the resolution display.
        if (isPortraitMode()) {
            mPortraitPreviewProcessor =
                    new PortraitPreviewProcessor(mCameraUiMode.getPreviewRenderer(),
                            mSettings.isBayerPortrait());
            if (mSettings.isPortraitPreviewInputsDumpOn() ||
                    mSettings.isPortraitPreviewOutputDumpOn()) {
                mPortraitPreviewProcessor.setDumpParams(mImageSaveDispatcher,
                        mActivity.getUi().getBitmapManager(), mSettings.isYuvDumpOn());
            }
            mPostProcessorProvider.getPortraitProcessor().setDebugListener(this);
            mCameraUiMode.getPortraitBlurCoordinator().showControl();
            mCameraUiMode.showPortraitModeDisclaimer();
        } else {
            mCameraUiMode.updateResolution(cameraInfo);
        }

        // ClearSightImageProcessor is a shared instance, so its debug listener and callback point
        // to this controller until onClose sets them to null.
        if (isClearSightSetup()) {
            ClearSightImageProcessor csProcessor = ClearSightImageProcessor.getInstance();
            csProcessor.setDebugListener(new ClearSightImageProcessor.FusionDebugListener() {
                @Override
                public void onFusedImages(int bayerCount, int monoCount) {
                    mActivity.showToast("Fusing " + bayerCount + " Bayer " +
                            "and " + monoCount + " Mono frames.");
                }
            });
            csProcessor.setCallback(this);
            if (mSettings.isClearSightSourceImagesDumpOn()) {
                csProcessor.enableSourceImagesDump(mSettings.isYuvDumpOn());
            }
        }

        mDumpNextPreviewFrame = new AtomicBoolean();
        if (mSettings.isPreviewFrameDumpOn()) {
            mActivity.showToast("Each capture will dump an extra preview frame to /mnt/sdcard/CameraDump.");
        }

        // Created last because it only needs the selfie flash view from the UI mode.
        mSelfieFlashController = new SelfieFlashController(mCameraUiMode.getSelfieFlashView());
    }

    /**
     * Analyzes the scene to decide whether HDR is needed and then closes the image.
     *
     * @param selfClosingImage the preview image to analyze
     */
    @WorkerThread
    private void analyzeSceneAndClose(SelfClosingImage selfClosingImage) {
        HdrProcessor hdrProcessor = mPostProcessorProvider.getHdrProcessor();
        int lastIso = mMainPreviewCallback.getLastIso();
        // We don't want to run the HDR scene analysis step if flash is needed; this saves CPU
        // resources.
        if (mMainPreviewCallback.isFlashNeeded()) {
            hdrProcessor.setIsBacklit(false);
        } else {
            // HDR on always marks the scene as backlit and may show the low-light warning once per
            // controller. HDR off never does. Auto runs the analysis unless ClearSight is set up
            // and ISO is at least the override threshold.
            switch (hdrProcessor.getHdrMode()) {
                case HdrProcessor.HDR_MODE_AUTO:
                    if (isClearSightSetup() && lastIso >= mClearSightOverrideHdrIso) {
                        hdrProcessor.setIsBacklit(false);
                    } else {
                        hdrProcessor.analyzeAndCloseImageAsync(selfClosingImage,
                                mCamera.getJpegRotation());
                    }
                    break;
                case HdrProcessor.HDR_MODE_ON:
                    hdrProcessor.setIsBacklit(true);
                    if (isClearSightSetup() && lastIso >= mClearSightNeededIso &&
                            !mIsHdrWarningAlreadyShown) {
                        mCameraUiMode.showInfoBar(R.string.hdr_low_light_warning,
                                mHdrWarningDurationMs);
                        mIsHdrWarningAlreadyShown = true;
                    }
                    break;
                case HdrProcessor.HDR_MODE_OFF:
                    hdrProcessor.setIsBacklit(false);
                    break;
                default:
            }
        }
        // Runs after every branch above, so the flash indicator updates even when no analysis was
        // started.
        mForegroundHandler.post(mFlashActiveUiUpdater);
    }

    /**
     * Applies common settings shared by preview and capture requests.
     *
     * @param builder The request builder to use.
     */
    private void applyCommonSettings(CaptureRequest.Builder builder) {
        final int cdsMode = 2;
        builder.set(Camera.CdsModeKey, cdsMode);

        // Front-camera requests switch control mode to use-scene-mode with face priority; both
        // preview and still requests get this through applyCommonSettings.
        if (mCamera.isFrontCamera()) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE,
                    CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
        }
    }

    /**
     * Gives each built request its own new CaptureRequestTag made from the given one; with a null
     * tag the builder's existing tag is left as it is.
     */
    private CaptureRequest buildRequestWithTagCopy(CaptureRequest.Builder builder, CaptureRequestTag requestTag) {
        if (requestTag != null) {
            builder.setTag(new CaptureRequestTag(requestTag));
        }
        return builder.build();
    }

    /**
     * Posts to the main thread, so calls from any thread are handled there one at a time; only
     * when the capture count reaches zero does it re-enable HDR analysis and call onSaveComplete.
     */
    @AnyThread
    private void checkSaveComplete() {
        mForegroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCaptureStateManager.getCaptureCount() == 0) {
                    // Re-enable HDR analysis as it's only needed for capture
                    mPostProcessorProvider.getHdrProcessor().setIsAnalysisEnabled(true);
                    onSaveComplete();
                }
            }
        });
    }

    /**
     * Pairs the current preview image with the capture result cached by mMainCaptureCallback and
     * saves it as a debug frame, then clears the cache so each arming dumps at most one frame.
     */
    private void dumpPreviewImageIfNeeded(@NonNull SelfClosingImage image) {
        if (mPreviewDumpResult != null) {
            Log.i(TAG, "Dumping preview frame");
            SavedFrame savedFrame =
                    new SavedFrame(image, mPreviewDumpResult, mPreviewDumpResult.getRequest());
            savedFrame.setDebugParams(true, mSettings.isYuvDumpOn());
            mImageSaveDispatcher.saveImage(savedFrame, false /* isManualSaveRequest */);
            mPreviewDumpResult = null;
        }
    }

    /**
     * Face area multiplied by its score; for example a 500x500 face with score 80 gives
     * 20,000,000.
     */
    private static int getEffectiveScore(Face face) {
        return face.getBounds().width() * face.getBounds().height() * face.getScore();
    }

    @Nullable
    private CaptureFrameReader getFrameReader(String id, boolean isHdr) {
        return mCamera.getImageReaderRepository().getFrameReader(id, isHdr);
    }

    /**
     * A null id is treated like any other id and gets the rear threshold.
     */
    private float getHdrThresholdFromCameraId(@Nullable String id) {
        if("1".equals(id)) {
            return FRONT_CAMERA_HDR_THRESHOLD;
        } else {
            return REAR_CAMERA_HDR_THRESHOLD;
        }
    }
    /**
     * Only faces larger than 400 pixels in both width and height count. The top score must exceed
     * 1.2 times the runner-up: scores 20,000,000 and 18,000,000 give -1 because the limit is
     * 21,600,000. A single qualifying face always wins because the runner-up stays 0, and two
     * equal top scores give -1.
     */
    private static int getPortraitFaceIndex(Face[] faces) {
        // Find the face with the highest score
        // Prioritize the face by its size
        int highestFaceIndex = -1;
        int highestFaceScore = 0;
        int secondFaceScore = 0;
        for (int i = 0; i < faces.length; i++) {
            if (faces[i] != null && faces[i].getBounds().width() > 400 &&
                    faces[i].getBounds().height() > 400) {
                int score = getEffectiveScore(faces[i]);
                if (score > highestFaceScore) {
                    secondFaceScore = highestFaceScore;
                    highestFaceScore = score;
                    highestFaceIndex = i;
                } else if (score > secondFaceScore) {
                    secondFaceScore = score;
                }
            }
        }

        // If the highest face score is 20% higher than the second then use that face
        if(highestFaceScore > secondFaceScore * 1.2){
            return highestFaceIndex;
        }
        return -1;
    }

    /**
     * Returns the face with the highest area-times-score, keeping the first on ties; it returns -1
     * for an empty array, all-null entries or all-zero scores.
     */
    private static int getTopFaceIndex(@NonNull Face[] faces) {
        int topScore = 0;
        int faceIndex = -1;
        for (int i = 0; i < faces.length; i++) {
            if (faces[i] != null) {
                int score = getEffectiveScore(faces[i]);
                if (score > topScore) {
                    faceIndex = i;
                    topScore = score;
                }
            }
        }
        return faceIndex;
    }

    /**
     * Increases CPU resources in order to keep up with the needs of the capture.
     */
    private void increaseCpuResources() {
        // HDR preview analysis stays disabled from here until checkSaveComplete sees the capture
        // count reach zero and re-enables it.
        BoostWrapper.boostAllCores(7000);
        mPostProcessorProvider.getHdrProcessor().setIsAnalysisEnabled(false);
    }

    /**
     * Burst needs a long press; it is refused for capture-intent launches and in portrait mode.
     */
    private boolean isBurstAllowed() {
        return !mIsSingleCapture && !isPortraitMode();
    }

    public boolean isClearSightCapture() {
        return mCamera.isClearSightCapture();
    }

    public boolean isClearSightSetup() {
        return mCamera.isClearSightSetup();
    }

    public boolean isDualCameraCapture() {
        return mCamera.isDualCameraCapture();
    }

    public boolean isFlashCapture() {
        return mCamera.getCaptureType() == CaptureType.FLASH;
    }

    public boolean isHdrCapture() {
        return mCamera.isHdrCapture();
    }

    public boolean isHdrSetup() {
        return mCamera.isHdrSetup();
    }

    public boolean isPortraitMode() {
        return mCamera.isPortraitMode();
    }

    /**
     * Portrait mode allows at most three captures in flight and HDR setups at most two; the
     * shutter is disabled once the count reaches 4 or 3 respectively.
     */
    private boolean isMaxCapturesReached(int numCaptures) {
        return isPortraitMode() && numCaptures >= 4 ||
                isHdrSetup() && numCaptures >= 3;
    }

    /**
     * Cleanup after a capture completes.
     */
    @WorkerThread
    private synchronized void onCaptureDone() {
        Log.i(TAG, "onCaptureDone");
        mForegroundHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseFocusLock();
                mSelfieFlashController.reset();
            }
        });
        mCameraUiMode.getExposureCompensationCoordinator().unlockExposure();
        // A capture queued behind ClearSight still needs its capture type, so the type is only
        // reset when nothing is queued.
        if (!mIsCaptureQueued.get()) {
            // Another capture was not queued before this completed
            mCamera.setCaptureType(CaptureType.NORMAL);
        }
    }

    /**
     * A count of 1 or less means no further capture is waiting, so the CPU boost taken in
     * increaseCpuResources is released.
     */
    private void onClearSightDone() {
        // Release ClearSight "boost" if there are no more captures
        if (mCaptureStateManager.getCaptureCount() <= 1) {
            BoostWrapper.releaseBoost();
        }
    }

    /**
     * Re-enables the shutter unless the limit still applies, and hides save progress only once no
     * captures remain.
     */
    private void onSaveComplete() {
        int captureCount = mCaptureStateManager.getCaptureCount();
        if (!isMaxCapturesReached(captureCount)) {
            mCameraUiMode.setShutterEnabled(true);
        }
        if (captureCount <= 0) {
            mCameraUiMode.showSaveProgress(false);
        }
    }

    @Override
    boolean isValidStillSize(Size size) {
        boolean areStillSizesLimited = mIsReducedStillSizePackage &&
                size.getWidth() * size.getHeight() > REDUCED_STILL_SIZE_MAX_PIXELS;
        boolean is3To4 = false;
        if (mCamera.isFrontCamera()) {
            is3To4 = Utils.similarAspectRatio(size.getWidth(), size.getHeight(), 4, 3);
        }
        return !areStillSizesLimited && !is3To4;
    }

    @Override
    @NonNull
    Size getStillCaptureSize(@NonNull StreamConfigurationMap map) {
        // Size selection happens when a camera session is being set up, so clearing the flag here
        // lets the callbacks work again after an earlier onClose.
        mIsClosed = false;
        return super.getStillCaptureSize(map);
    }

    @Override
    public void applyStillSettings(CaptureRequest.Builder builder) {
        super.applyStillSettings(builder);

        applyCommonSettings(builder);

        mMainPreviewCallback.applyLatestParams(builder);

        // Tag this request with the sequence timestamp
        CaptureRequestTag tag = new CaptureRequestTag();
        tag.mCaptureType = mCamera.getCaptureType();
        tag.mTimestamp = mNewCaptureSequenceTs;
        builder.setTag(tag);
    }

    @Override
    @NonNull
    public List<CaptureRequest> createBurstRequests(CaptureRequest.Builder builder) {
        int numRequests;
        switch (mCamera.getCaptureType()) {
            case CaptureType.CLEARSIGHT:
                numRequests = 4;
                break;
            case CaptureType.HDR:
                numRequests = 5;
                break;
            case CaptureType.PORTRAIT:
                numRequests = 2;
                break;
            default:
                Log.w(TAG, "createBurstRequests called for non-burst CaptureType of " +
                        mCamera.getCaptureType());
                numRequests = 1;
        }
        // The built request carries the tag set by applyStillSettings, and each request below gets
        // its own copy of it.
        CaptureRequest req = builder.build();
        CaptureRequestTag tag = CaptureRequestTag.getFrom(req);
        List<CaptureRequest> requests = new ArrayList<>(numRequests);
        if (mCamera.getCaptureType() == CaptureType.HDR) {
            requests = new ArrayList<>(numRequests);
            // HDR produces one request at the current exposure, then two per EV step, so
            // numRequests only sets the list's initial capacity; a two-step array would yield five
            // requests.
            final int[] evSteps = mCamera.isFrontCamera() ? HdrProcessor.FRONT_HDR_EV_STEPS
                    : HdrProcessor.REAR_HDR_EV_STEPS;
            requests.add(buildRequestWithTagCopy(builder, tag));
            Integer currentExposureCompensation =
                    builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            // Each step is added to the compensation the request already had; with a current value
            // of 2, a step of -4 gives -2. A null current value leaves the steps unchanged.
            for (int compensation : evSteps) {
                if (currentExposureCompensation != null) {
                    compensation += currentExposureCompensation;
                }
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
                // Two frames per EV step
                requests.add(buildRequestWithTagCopy(builder, tag));
                requests.add(buildRequestWithTagCopy(builder, tag));
            }
        } else {
            for (int i = 0; i < numRequests; i++) {
                requests.add(buildRequestWithTagCopy(builder, tag));
            }
        }

        return requests;
    }

    @Override
    public List<Surface> getAllCaptureSurfaces(String cameraId) {
        boolean supportMonoCapture = !mCamera.isDualCameraSetup() ? isHdrSetup() : true;
        boolean supportFusionCapture = !isClearSightSetup()? !isPortraitMode() : true;
        return mCamera.getImageReaderRepository()
                .getAllCaptureSurfaces(mCamera.isSecondaryCamera(cameraId), supportMonoCapture,
                        supportFusionCapture);
    }

    @Override
    @Nullable
    public Surface getCaptureSurface(String cameraId) {
        // Dual captures always use the HDR frame reader; single-camera captures use it only for
        // HDR captures. A missing reader gives a null surface.
        CaptureFrameReader reader = getFrameReader(cameraId, isDualCameraCapture()? true : isHdrCapture());
        if (reader != null) {
            return reader.getSurface();
        }
        return null;
    }

    @Override
    @NonNull
    public PreviewCallback getPreviewCallback(String cameraId) {
        // Secondary camera ids get the aux callback, which is null on non-dual setups.
        return mCamera.isSecondaryCamera(cameraId) ? mAuxPreviewCallback : mMainPreviewCallback;
    }

    @Override
    @NonNull
    public Size getPreviewSize(@NonNull StreamConfigurationMap map, @NonNull Size captureSize,
            int width, int height) {
        // Preview height is capped at 1280 before choosing a size, so a 1440-pixel-high view is
        // matched as 1280.
        Size previewSize = Utils.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                Math.min(height, 1280), width, captureSize);
        if (isPortraitMode()) {
            // Portrait mode gives the preview processor both sizes and the calibration data here,
            // so it is ready before preview frames arrive.
            mPortraitPreviewProcessor.init(previewSize.getWidth(), previewSize.getHeight(),
                    captureSize.getWidth(), captureSize.getHeight(), mCamera.getCalibrationData());
        }
        return previewSize;
    }

    @WorkerThread
    public void captureStill(String cameraId) {
        // For dual camera capture, one image is captured with each camera.  Either camera may
        // capture first. After the first camera capture, no capture should be enqueued until both
        // images have been captured.
        if (isDualCameraCapture()) {
            if ("0".equals(cameraId)) {
                mIsBayerCameraReady = true;
            } else if ("2".equals(cameraId)) {
                mIsMonoCameraReady = true;
            }
        }
        if (isDualCameraCapture() && !(mIsBayerCameraReady && mIsMonoCameraReady)) {
            // Wait for all dual-cameras to become ready before a capture.
            return;
        }
        // Cancel the metering timeout
        mActivity.getBackgroundHandler().removeCallbacks(mCaptureWaitRunnable);

        // Both ready flags are cleared so onClearSightReady can replay the pair from scratch with
        // ids "0" and "2".
        if (isClearSightCapture() && !ClearSightImageProcessor.getInstance().isReadyForCapture()) {
            Log.w(TAG, "Postponing capture until current ClearSight request is completed");
            mIsBayerCameraReady = false;
            mIsMonoCameraReady = false;
            mIsCaptureQueued.set(true);
            return;
        }

        mForegroundHandler.post(onCaptureStillDispatcher);
        // Increase CPU resources if we're doing ClearSight or HDR
        if (isDualCameraCapture() || isHdrCapture()) {
            increaseCpuResources();
        }

        if (isPortraitMode()) {
            PointF point = mPortraitPreviewProcessor.getUnitFocusPoint();
            mPostProcessorProvider.getPortraitProcessor().setRefocusParam(point.x, point.y,
                    mPortraitPreviewProcessor.getBlurLevel());
            if (mSettings.isPortraitPreviewInputsDumpOn()) {
                mPortraitPreviewProcessor.dumpNextInputPair(mCamera.getJpegRotation());
            }
            if (mSettings.isPortraitPreviewOutputDumpOn()) {
                mPortraitPreviewProcessor.dumpNextOutput(mCamera.getJpegRotation());
            }
        } else if (mSettings.isPreviewFrameDumpOn()) {
            mDumpNextPreviewFrame.set(true);
        }

        mPreviewDumpResult = null;
        // Multi-frame types pass true to mCamera.captureStill; NORMAL, BURST, FLASH and
        // SELFIE_FLASH pass false.
        boolean discardImage = false;
        switch (mCamera.getCaptureType()) {
            case CaptureType.CLEARSIGHT:
            case CaptureType.HDR:
            case CaptureType.PORTRAIT:
                discardImage = true;
                break;
        }
        mCamera.captureStill(discardImage);
        // Cleared so the next dual capture again waits for both cameras.
        mIsBayerCameraReady = false;
        mIsMonoCameraReady = false;
    }

    @Override
    public int changeFlashMode() {
        if (mMainPreviewCallback.isCapturing()) {
            return mCameraUiMode.getFlashModeFromSettings();
        }
        return super.changeFlashMode();
    }

    public void setExposure(float ev) {
        if (mCamera.isCaptureSessionStarted()) {
            mMainPreviewCallback.setExposure(ev);
        }
    }

    @WorkerThread
    public void updateFaces(@NonNull Face[] faces) {
        if (mMainPreviewCallback.isTapToFocusRunning()) {
            return;
        }
        int attentionFaceIndex = -1;
        if (mCamera.isPortraitMode()) {
            // Get the attention face
            attentionFaceIndex = getPortraitFaceIndex(faces);
        } else {
            // Get the face with the highest score
            attentionFaceIndex = getTopFaceIndex(faces);
        }
        // Regardless of whether we place the focus there, there may be other areas
        // that we should adjust metering for
        Rect activeRect = attentionFaceIndex >= 0 ? faces[attentionFaceIndex].getBounds() : null;
        send3ARect(mMainPreviewCallback, activeRect, false);
        if(mAuxPreviewCallback != null) {
            send3ARect(mAuxPreviewCallback, activeRect, false);
        }

        // In portrait mode, faces are shown only when one was chosen. Removing before posting
        // keeps at most one pending UI update, which then reads the latest values.
        synchronized (faceUpdater) {
            lastFaces = attentionFaceIndex >= 0 || !isPortraitMode() ? faces : null;
            lastFocusFaceIndex = attentionFaceIndex;
            mForegroundHandler.removeCallbacks(faceUpdater);
            mForegroundHandler.post(faceUpdater);
        }
    }

    @Override
    @MainThread
    public void onCameraOpened(String cameraId, @NonNull CameraCharacteristics characteristics) {
        super.onCameraOpened(cameraId, characteristics);
        if (mCamera.isSecondaryCamera(cameraId)) {
            mAuxPreviewCallback.setFlashSupported(false);
        } else {
            if (isHdrSetup()) {
                HdrProcessor hdrProcessor = mPostProcessorProvider.getHdrProcessor();
                hdrProcessor.setCameraCharacteristics(
                        cameraId,
                        characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP),
                        characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                );
                hdrProcessor.setAutoHdrThreshold(getHdrThresholdFromCameraId(cameraId));
            }

            if (mCamera.isFrontCamera()) {
                mMainPreviewCallback.setFlashSupported(true);
            } else if (isPortraitMode()) {
                mMainPreviewCallback.setFlashSupported(false);
            }
            mCameraUiMode.showFlashToggle(mMainPreviewCallback.isFlashSupported());
            mCaptureStateManager.reset();
            mCameraUiMode.showSaveProgress(false);

            // Both the HDR and the non-HDR reader get the callback, because the capture type
            // decides per capture which of them is used.
            CaptureFrameReader reader = getFrameReader(cameraId, true /* isHdr */);
            if (reader != null) {
                reader.setCaptureCallback(mMainCaptureCallback);
            }
            reader = getFrameReader(cameraId, false /* isHdr */);
            if (reader != null) {
                reader.setCaptureCallback(mMainCaptureCallback);
            }
        }
    }

    /**
     * Called when fusing the ClearSight images fails.
     */
    @Override
    public void onClearSightFailure() {
        Log.d(TAG, "onClearSightFailure");
        onClearSightDone();
        if (mActivity.isDogfoodDevice()) {
            mActivity.showToast("Saving image without ClearSight fusion. Please send a bug " +
                    "report.");
        }
    }

    @Override
    public synchronized void onClearSightReady() {
        if (mIsCaptureQueued.compareAndSet(true, false) && !mIsClosed) {
            Log.i(TAG, "Firing off postponed ClearSight capture");
            captureStill("0");
            captureStill("2");
        }
    }

    @Override
    public void onClearSightSuccess() {
        Log.d(TAG, "onClearSightSuccess");
        onClearSightDone();
    }

    @Override
    public synchronized void onClose() {
        if (mIsClosed) {
            return;
        }
        Log.i(TAG, "Closing StillController");
        mSelfieFlashController.reset();
        // Avoid re-entrancy
        mIsClosed = true;
        if (mMainPreviewCallback != null) {
            mMainPreviewCallback.close();
        }
        if (mAuxPreviewCallback != null) {
            mAuxPreviewCallback.close();
        }
        ClearSightImageProcessor csProc = ClearSightImageProcessor.getInstance();
        csProc.setDebugListener(null);
        csProc.setCallback(null);

        if (mPortraitPreviewProcessor != null) {
            mPortraitPreviewProcessor.close();
            mPortraitPreviewProcessor = null;
        }

        // Ensure shutter press monitoring gets reset
        mBurstController.setShutterLongPressed(false);

        if (mActivity.getBackgroundHandler() != null) {
            mActivity.getBackgroundHandler().removeCallbacks(mCaptureWaitRunnable);
        }
        mForegroundHandler.removeCallbacks(mUnlockFocusRunnable);

        // Stops HDR analysis before the repeating requests end on the main camera and, on dual
        // setups, on camera "2".
        mPostProcessorProvider.getHdrProcessor().stopAnalyzing();
        mCamera.stopRepeating(mCamera.getMainCamId());
        if (mCamera.isDualCameraSetup()) {
            mCamera.stopRepeating("2");
        }

        mCameraUiMode.setShutterEnabled(true);
        mCameraUiMode.onPreviewStopped();
        mCameraUiMode.hideInfoBar();

        if (mImageSaveDispatcher != null) {
            mImageSaveDispatcher.removeImageSaveListener(this);
        }
        super.onClose();
    }

    @Override
    public void onFocused() {
        //Enable portrait preview processing
        if (isPortraitMode() && mMainPreviewCallback.isFocusComplete() &&  mAuxPreviewCallback.isFocusComplete()) {
            mPortraitPreviewProcessor.setBokehOn(true);
            mSuggestedBlurLevel =
                    PortraitPreviewProcessor.getSuggestedBlurLevel(
                            mMainPreviewCallback.getFocusDistanceMeters());
            updateBlurLevel();
        }
    }

    @Override
    public void onImageAddedToMediaStore(MediaItem mediaItem) {
    }

    @Override
    @AnyThread
    public void onImageSaveFailed() {
        Log.e(TAG, "onImageSaveFailed");
        checkSaveComplete();
    }

    @Override
    @WorkerThread
    public void onImageSaved(Uri uri) {
        checkSaveComplete();
    }

    @Override
    public void onPortraitProcessingFailed() {
        Log.w(TAG, "Unable to save portrait mode photo");
    }

    @WorkerThread
    public synchronized void onPreviewImageAvailable(SelfClosingImageReader imageReader) {
        if (mPortraitPreviewProcessor != null) {
            mPortraitPreviewProcessor.onPreviewImageAvailable(imageReader);
            return;
        }
        SelfClosingImage selfClosingImage = imageReader.acquireNextImage();
        if (selfClosingImage == null) {
            Log.w(TAG, "Obtained null preview Image from camera " + imageReader.getCameraId());
            return;
        }
        selfClosingImage.fork(FORK_TAG_PREVIEW_IMAGE);
        if (!mIsClosed) {

            mCameraUiMode.getPreviewRenderer().renderYuvImage(selfClosingImage);
            dumpPreviewImageIfNeeded(selfClosingImage);
            if (isHdrSetup()) {
                analyzeSceneAndClose(selfClosingImage);
            }
        }
        selfClosingImage.release(FORK_TAG_PREVIEW_IMAGE);
    }

    @Override
    public void onScrollHorizontal(float distance) {
        if (isPortraitMode()) {
            PortraitBlurCoordinator coordinator = mCameraUiMode.getPortraitBlurCoordinator();
            coordinator.showControl();
            coordinator.offset(distance);
        }
    }

    @Override
    public void onScrollVertical(float distance) {
        ExposureCompensationCoordinator coordinator =
                mCameraUiMode.getExposureCompensationCoordinator();
        coordinator.showControl();
        coordinator.offset(distance);
    }

    @Override
    public void onShutterLongPressed() {
        Log.d(TAG, "onShutterLongPressed");
        if (mCaptureStateManager.getCaptureCount() == 0 && isBurstAllowed()) {
            mBurstController.reset();
            mBurstController.setShutterLongPressed(true);
            mCameraUiMode.setTimerEnabled(false);
            startCaptureSequence();
        }
    }

    @Override
    public void onShutterReleased() {
        Log.d(TAG, "onShutterReleased");
        if (mBurstController.isShutterLongPressed()) {
            mBurstController.setShutterLongPressed(false);
            mCameraUiMode.setTimerEnabled(true);
        } else if (!mMainPreviewCallback.isCapturing() && !mIsCaptureQueued.get()
                // This ensures that we don't get another capture once we've reached one since
                // we're in single capture mode
                && !(mIsSingleCapture && mCaptureStateManager.getCaptureCount() > 0)) {
            startCaptureSequence();
        }
    }

    @Override
    boolean onTapToFocus(Rect sensorFocusRect) {
        // Tap to focus is ignored while a capture is in progress.
        if (mMainPreviewCallback.isCapturing()) {
            return false;
        }
        mCameraUiMode.getExposureCompensationCoordinator().showControl();
        if (isPortraitMode()) {
            mCameraUiMode.getPortraitBlurCoordinator().showControl();
        }

        if(mAuxPreviewCallback != null) {
            lastSensorRect = sensorFocusRect;
        }
        // The result shows whether tap to focus was set for the main camera;
        // in dual camera mode, tap to focus is only checked for the main lens.
        return send3ARect(mMainPreviewCallback, sensorFocusRect, true);
    }

    @Override
    @MainThread
    public void onTapToFocusStateChanged(@NonNull String cameraId,
            @PreviewCallback.AFLockState int afState) {
        switch (afState) {
            case 0:
                // Intentionally fall through
            case 1:
                super.onTapToFocusStateChanged(cameraId, afState);
                break;
            case 2:
                if (!mCamera.isSecondaryCamera(cameraId)) {
                    super.onTapToFocusStateChanged(cameraId,
                            afState);
                    //Change the focus request to auxiliary camera only after it is locked in
                    // main camera and only if tap to focus was successfully set
                    if(mAuxPreviewCallback != null && lastSensorRect != null) {
                        send3ARect(mAuxPreviewCallback, lastSensorRect, true);
                    }
                    //Schedule the focus unlock
                    scheduleFocusUnlock();
                }
                break;
            case 3:
                if(mMainPreviewCallback.isFocusLocked() &&
                        (mAuxPreviewCallback == null || mAuxPreviewCallback.isFocusLocked())){
                    super.onTapToFocusStateChanged(cameraId,
                            afState);
                    //Schedule the focus unlock
                    scheduleFocusUnlock();
                }
                break;
        }
    }

    @Override
    @WorkerThread
    public void onThumbnailAvailable(Bitmap thumbnail, long timestamp) {
        mForegroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCaptureStateManager.getCaptureCount() > 0) {
                    mCameraUiMode.showSaveProgress(true);
                }
            }
        });
    }

    @Override
    public void onUnfocused() {
        if (isPortraitMode()) {
            mPortraitPreviewProcessor.setBokehOn(false);
        }
    }

    @MainThread
    public void releaseFocusLock() {
        mForegroundHandler.removeCallbacks(mUnlockFocusRunnable);
        mMainPreviewCallback.releaseFocusLock();
        if (mAuxPreviewCallback != null) {
            mAuxPreviewCallback.releaseFocusLock();
        }
    }

    @AnyThread
    public void scheduleFocusUnlock() {
        mForegroundHandler.removeCallbacks(mUnlockFocusRunnable);
        mForegroundHandler.postDelayed(mUnlockFocusRunnable, mFocusLockDurationMs);
    }

    @Override
    boolean send3ARect(@NonNull PreviewCallback receiver, @Nullable Rect rect,
            boolean useTapToFocus) {
        boolean isRectSet = super.send3ARect(receiver, rect, useTapToFocus);
        if (isRectSet && !receiver.isAuxCamera() && isPortraitMode()) {
            if (rect == null) {
                mPortraitPreviewProcessor.setUnitFocusPoint(0.5f, 0.5f);
            } else {
                Rect sensorRect = mCamera.getSensorActiveArea();
                mPortraitPreviewProcessor.setUnitFocusPoint(
                        rect.exactCenterX() / sensorRect.width(),
                        rect.exactCenterY() / sensorRect.height());
            }
        }
        return isRectSet;
    }

    /**
     * Stored only in portrait mode and applied at once on top of the suggested level.
     */
    public void setBlurOffset(int blurOffset) {
        if (isPortraitMode()) {
            mBlurOffset = blurOffset;
            updateBlurLevel();
        }
    }
    /**
     * The sum is clamped to 10..100: a suggested 60 with offset 50 gives 100, and with offset -60
     * it gives 10.
     */
    private void updateBlurLevel() {
        if (isPortraitMode()) {
            int blurLevel = Utils.clamp(mSuggestedBlurLevel + mBlurOffset, 10, 100);
            mPortraitPreviewProcessor.setBlurLevel(blurLevel);
            mCameraUiMode.updateBlurLevel(blurLevel);
        }
    }

    @UiThread
    public synchronized void startCaptureSequence() {
        int captureType = CaptureType.NORMAL;
        if (isPortraitMode()) {
            captureType = CaptureType.PORTRAIT;
        } else if (mBurstController.isCapturingBurst()) {
            captureType = CaptureType.BURST;
        } else if (mMainPreviewCallback.isFlashNeeded()) {
            if(mCamera.isFrontCamera()){
                captureType = CaptureType.SELFIE_FLASH;
            }else {
                captureType = CaptureType.FLASH;
            }
        } else if (isHdrSetup() && mPostProcessorProvider.getHdrProcessor().isHdrNeeded()) {
            captureType = CaptureType.HDR;
        } else if (isClearSightSetup() && (mMainPreviewCallback.getLastIso()
                >= mClearSightNeededIso)) {
            captureType = CaptureType.CLEARSIGHT;
        }
        mCamera.setCaptureType(captureType);
        Log.d(TAG, "Starting capture sequence with CaptureType of " + captureType);
        mNewCaptureSequenceTs = System.currentTimeMillis();
        mCameraUiMode.getExposureCompensationCoordinator().lockExposure();
        // The precapture animation is skipped for flash captures and while tap to focus is still
        // running.
        if (captureType != CaptureType.SELFIE_FLASH &&
                captureType != CaptureType.FLASH
                && !mMainPreviewCallback.isTapToFocusRunning()) {
            mCameraUiMode.getFocusIndicator().startPrecaptureAnimation();
        }

        if (isDualCameraCapture()) {
            mAuxPreviewCallback.startCaptureSequence();
        }

        // Cancel any focus unlock, but don't issue a cancel focus trigger
        // focus must stay locked until capture completes
        mForegroundHandler.removeCallbacks(mUnlockFocusRunnable);

        // Start the capture regardless of focus/metering convergence after a timeout
        mActivity.getBackgroundHandler().postDelayed(mCaptureWaitRunnable, CAPTURE_WAIT_MS);

        // For selfie flash, the AE mode is set and the main callback's sequence is deferred to
        // mSelfieFlashReadyRunnable; other types start it immediately.
        if(captureType == CaptureType.SELFIE_FLASH){
            mMainPreviewCallback.setAEFlashMode(CaptureRequest.CONTROL_AE_MODE_ON, true);
            mSelfieFlashController.captureStart(mSelfieFlashReadyRunnable);
        }else {
            mMainPreviewCallback.startCaptureSequence();
        }


        // Log analytics event for the start of the capture sequence
        AnalyticsUtils.logStillCaptureEvent(mPostProcessorProvider.getHdrProcessor().getHdrMode());
    }
}
