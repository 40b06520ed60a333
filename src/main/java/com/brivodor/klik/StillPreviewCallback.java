package com.brivodor.klik;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Range;

/**
 * The {@link PreviewCallback} of still capture. On top of the preview tracking it runs the
 * capture sequence (AF trigger and AE precapture, then the capture once both have converged),
 * follows the AE state for the flash decision, applies the exposure compensation and reports
 * faces, ISO and focus distance.
 */
class StillPreviewCallback extends PreviewCallback {
    private static final String TAG = "KLIK>" + StillPreviewCallback.class.getSimpleName();

    /** No capture sequence is running */
    private static final int STATE_IDLE = 0;
    /** The AE precapture trigger was sent, its result has not been seen yet */
    private static final int STATE_WAIT_PRECAPTURE = 1;
    /** Waiting for AE to leave the precapture state and for AF to lock */
    private static final int STATE_WAIT_CONVERGENCE = 2;
    /** The capture was handed to the listener, waiting for {@link #onCaptureDone()} */
    private static final int STATE_CAPTURING = 3;

    @NonNull
    private final StillController mListener;
    @NonNull
    private final Handler mBackgroundHandler;
    private final Object mCaptureLock = new Object();
    private int mCaptureState = STATE_IDLE;
    /** Hash of the request carrying the AE precapture trigger */
    private int mPrecaptureTriggerHash;

    private volatile int mLastAeState = -1;
    private volatile int mLastIso;
    private volatile float mFocusDistanceMeters;
    private boolean mTrackFocusDistance;

    private Range<Integer> mExposureRange = new Range<>(0, 0);
    private volatile int mExposureCompensation;
    private int mFaceDetectMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF;

    private final Runnable mCaptureRunnable = new Runnable() {
        @Override
        @WorkerThread
        public void run() {
            mListener.captureStill(getCameraId());
        }
    };

    StillPreviewCallback(@NonNull String cameraId, @NonNull Camera camera,
            @NonNull CameraUiMode cameraUiMode, @NonNull StillController listener,
            @NonNull Handler backgroundHandler) {
        super(cameraId, camera, cameraUiMode, listener);
        mListener = listener;
        mBackgroundHandler = backgroundHandler;
    }

    @Override
    @CallSuper
    @MainThread
    public void init(@NonNull CameraCharacteristics characteristics) {
        super.init(characteristics);
        Range<Integer> range =
                characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        mExposureRange = range != null ? range : new Range<>(0, 0);
        // Simple detection gives the bounds and scores the face metering needs; full is only
        // used when simple is not offered.
        mFaceDetectMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF;
        int[] faceModes = characteristics.get(
                CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        if (faceModes != null) {
            for (int mode : faceModes) {
                if (mode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
                        || mode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL
                        && mFaceDetectMode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF) {
                    mFaceDetectMode = mode;
                }
            }
        }
    }

    @Override
    @CallSuper
    public void applyLatestParams(@NonNull CaptureRequest.Builder builder) {
        super.applyLatestParams(builder);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposureCompensation);
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mFaceDetectMode);
    }

    @Override
    @CallSuper
    @WorkerThread
    protected void onTotalResult(TotalCaptureResult result) {
        super.onTotalResult(result);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        mLastAeState = aeState != null ? aeState : -1;

        if (mTrackFocusDistance) {
            Float diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            if (diopters != null) {
                // The lens reports diopters; 0 means focused at infinity.
                mFocusDistanceMeters = diopters > 0 ? 1f / diopters : Float.POSITIVE_INFINITY;
                mCameraUiMode.updateFocusDistance(mFocusDistanceMeters);
            }
        }

        // Faces only steer the main camera's metering, and not while a capture is converging.
        if (!isAuxCamera() && !isCapturing()
                && mFaceDetectMode != CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF) {
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                mListener.updateFaces(faces);
            }
        }

        boolean fire = false;
        synchronized (mCaptureLock) {
            // The precapture has started once the trigger's own result (or a PRECAPTURE state) is
            // seen; it is done when AE leaves PRECAPTURE and AF has locked.
            if (mCaptureState == STATE_WAIT_PRECAPTURE
                    && (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                    || result.getRequest().hashCode() == mPrecaptureTriggerHash)) {
                mCaptureState = STATE_WAIT_CONVERGENCE;
            }
            if (mCaptureState == STATE_WAIT_CONVERGENCE
                    && (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
                    && (!isAFSupported() || isFocusLocked())) {
                mCaptureState = STATE_CAPTURING;
                fire = true;
            }
        }
        if (fire) {
            Log.d(TAG, "Capture sequence converged on camera " + getCameraId());
            mBackgroundHandler.post(mCaptureRunnable);
        }
    }

    @Override
    @CallSuper
    void updateIso(int isoValue) {
        mLastIso = isoValue;
        super.updateIso(isoValue);
    }

    /**
     * Forces the capture, whatever state the capture sequence is in. Used when the sequence
     * does not converge in time.
     */
    @WorkerThread
    void captureStill() {
        synchronized (mCaptureLock) {
            if (mCaptureState == STATE_CAPTURING) {
                return;
            }
            mCaptureState = STATE_CAPTURING;
        }
        mBackgroundHandler.post(mCaptureRunnable);
    }

    /** @return the last focus distance in meters, when tracking is enabled */
    float getFocusDistanceMeters() {
        return mFocusDistanceMeters;
    }

    int getLastIso() {
        return mLastIso;
    }

    boolean isCapturing() {
        synchronized (mCaptureLock) {
            return mCaptureState != STATE_IDLE;
        }
    }

    /**
     * @return whether the next capture fires the flash: always-flash, or auto-flash with AE
     * asking for it
     */
    @AnyThread
    boolean isFlashNeeded() {
        int flashMode = getBaselineAEFlashMode();
        return flashMode == ALWAYS_FLASH || flashMode == AUTO_FLASH
                && mLastAeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
    }

    /**
     * Ends the capture sequence and puts the baseline flash mode back. The triggers were already
     * set back to IDLE right after they were sent.
     */
    @WorkerThread
    void onCaptureDone() {
        synchronized (mCaptureLock) {
            mCaptureState = STATE_IDLE;
        }
        resetAEFlashMode();
    }

    /**
     * Maps the exposure control onto the AE compensation range: 0 is the lowest, 0.5 the middle
     * and 1 the highest compensation.
     *
     * @param percentage the control position, 0..1
     */
    void setExposure(float percentage) {
        int lower = mExposureRange.getLower();
        int compensation = Math.round(lower + percentage * (mExposureRange.getUpper() - lower));
        if (compensation != mExposureCompensation) {
            mExposureCompensation = compensation;
            mCamera.setPreviewParamAndSend(getCameraId(),
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
        }
    }

    void setTrackFocusDistance(boolean track) {
        mTrackFocusDistance = track;
    }

    /**
     * Starts the capture sequence: an AE precapture trigger, then an AF trigger unless focus is
     * already locked or locking (tap to focus). The capture goes to the listener once both have
     * converged.
     */
    @MainThread
    void startCaptureSequence() {
        // The lock is held while sending, so the trigger's result cannot be checked before its
        // hash is known. The trigger goes out in a single request; later requests carry IDLE.
        synchronized (mCaptureLock) {
            mCaptureState = STATE_WAIT_PRECAPTURE;
            CaptureRequest trigger = mCamera.setPreviewParamAndSend(getCameraId(),
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mCamera.setPreviewParam(getCameraId(), CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            mPrecaptureTriggerHash = trigger.hashCode();
        }
        if (!isFocusLocked() && !isFocusLocking()) {
            sendAFTrigger();
        }
    }
}
