package com.brivodor.klik;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link CameraCaptureSession.CaptureCallback} for preview capture, tracking auto-focus,
 * the AE flash mode, the torch and the zoom crop region.
 * <p>
 * The callback manages a simple state machine for the AF lock.
 * <p>
 * If some callback's method is overridden, make sure to always call the super's method.
 */
public class PreviewCallback extends CameraCaptureSession.CaptureCallback {
    private static final String TAG = "KLIK>" + PreviewCallback.class.getSimpleName();
    private static final boolean LOGGING = false;

    static final float MIN_ZOOM = 1F;

    /** Regions overlapping by at least this ratio are treated as the same region */
    private static final double RECT_OVERLAP_THRESHOLD = 0.5;

    /**
     * Indexed by CONTROL_AF_STATE value, so the order must match the constants 0..6 below.
     */
    private static final String[] AF_STATE_NAMES = {
            "Inactive",
            "Passive scan",
            "Passive focused",
            "Active scan",
            "Focused, locked",
            "Not focused, locked",
            "Passive unfocused"
    };

    private static final int INVALID = -1;
    private static final int INACTIVE = CameraMetadata.CONTROL_AF_STATE_INACTIVE;
    private static final int P_SCAN = CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN;
    private static final int P_FOCUSED = CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    private static final int SCAN = CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN;
    private static final int FOCUSED = CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
    private static final int NOT_FOCUSED = CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
    private static final int P_NOT_FOCUSED = CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED;

    static final int NO_FLASH = CameraMetadata.CONTROL_AE_MODE_ON;
    static final int AUTO_FLASH = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
    static final int ALWAYS_FLASH = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;

    @IntDef({AF_LOCK_IDLE, AF_WAIT_FLASH_OFF, AF_LOCKING, AF_LOCKED})
    public @interface AFLockState {}

    public static final int AF_LOCK_IDLE = 0;
    public static final int AF_WAIT_FLASH_OFF = 1;
    public static final int AF_LOCKING = 2;
    public static final int AF_LOCKED = 3;
    
    final CameraUiMode mCameraUiMode;
    final CameraController mController;
    final Camera mCamera;

    private AtomicBoolean mClosed = new AtomicBoolean();

    /** if 3A is supported (AF, at least) */
    private boolean mAFSupported;
    /**
     * Only written through updateAFLockState, except for this initial value.
     */
    @AFLockState
    private int mAFLockState = AF_LOCK_IDLE;
    /** CONTROL_AF_MODE value for normal preview capture (non-taking-picture) */
    private final int mBaseAFMode;
    private int mLastFocus = -1;
    /** Current CONTROL_AF_MODE value */
    private int mAFMode = -1;
    private int mMaxAERegions;
    private int mMaxAFRegions;
    private float mMaxZoom;
    private Rect mCropRegion;
    /** The last used focus regions */
    @NonNull
    private MeteringRectangle[] mFocusRegions = StillController.ZERO_WEIGHT_3A_REGION;
    /** If user just triggered a focus */
    private AtomicBoolean mTapToFocusRunning = new AtomicBoolean();
    /** Hash of the current AF trigger */
    private int mAFTriggerHash;
    private boolean mAFTriggerAcknowledged;
    private long mAFTriggerTS;
    private final Object mAFTriggerLock = new Object();
    /** A task used to stay on UI thread to update AF state */
    private final Runnable afLockStateUpdater = new Runnable() {
        // Reads mAFLockState when it runs, so a posted update reports the latest state, not the
        // one at posting time.
        @MainThread
        @Override
        public synchronized void run() {
            mController.onTapToFocusStateChanged(getCameraId(), mAFLockState);
        }
    };
    /** Order in which the AE flash modes are cycled through */
    static final int[] AE_FLASH_MODES = {
            AUTO_FLASH,
            NO_FLASH,
            ALWAYS_FLASH,
    };
    private static final int[] VIDEO_AE_FLASH_MODES = { NO_FLASH, ALWAYS_FLASH };
    private int mActualAEFlashMode = -1;
    private boolean mIsFlashSupported;
    AtomicBoolean mIsTorchOn = new AtomicBoolean();
    protected Handler mForegroundHandler;
    private boolean exposureStatEnabled;
    private boolean isoStatEnabled;
    @NonNull
    private String mCameraId;

    PreviewCallback(@NonNull String cameraId, @NonNull Camera camera,
                    @NonNull CameraUiMode cameraUiMode, @NonNull CameraController controller) {
        mCameraId = cameraId;
        mCamera = camera;
        mCameraUiMode = cameraUiMode;
        mController = controller;
        mForegroundHandler = new Handler(Looper.getMainLooper());
        mBaseAFMode = isVideoCallback() ?
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    }

    /** @return the default AE flash mode */
    int getBaselineAEFlashMode() {
        // Video and flashless cameras always use plain AE ON; otherwise the user's setting
        // applies.
        return mIsFlashSupported && !isVideoCallback() ?
                mCameraUiMode.getFlashModeFromSettings() : NO_FLASH;
    }

    /** @return the current AF state; otherwise -1 (invalid) */
    private int getFocus(@NonNull CaptureResult partialResult) {
        // A result without an AF state maps to INVALID, which updateAF ignores.
        Integer s = partialResult.get(CaptureResult.CONTROL_AF_STATE);
        return s != null ? s : INVALID;
    }

    private boolean isFocusComplete(int focus) {
        return focus == P_FOCUSED ||
                focus == FOCUSED || focus == P_NOT_FOCUSED
                || focus == NOT_FOCUSED;
    }

    private boolean isVideoCallback() {
        return mController instanceof VideoController;
    }

    private void setAFSupported(@Nullable int[] modes) {
        // A single listed mode counts as no AF, as a fixed-focus camera lists only OFF.
        mAFSupported = modes != null && modes.length > 1;
    }

    private void setMaxAERegions(@Nullable Integer max) {
        mMaxAERegions = max == null ? 0 : max;
    }

    private void setMaxAFRegions(@Nullable Integer max) {
        mMaxAFRegions = max == null ? 0 : max;
    }

    private void setMaxZoom(@Nullable Float max) {
        if (max != null) {
            mMaxZoom = max;
        }
    }

    /**
     * Updates the AF listener with new state and advances the AF lock state machine.
     *
     * @param focus the AF state; <b>NOTE THAT</b> it's not {@link #mAFLockState}
     * @param aeState current AE mode
     * @param requestHash hash of the request that produced the result
     */
    @WorkerThread
    private void updateAF(int focus, @Nullable Integer aeState, int requestHash) {
        // INVALID (-1) results are skipped. Since mLastFocus starts at -1, the first valid state
        // is always reported.
        if (focus != mLastFocus && focus >= 0) {
            mLastFocus = focus;
            switch (focus) {
                case FOCUSED:
                case P_FOCUSED:
                    mController.onFocused();
                    break;

                case INACTIVE:
                case SCAN:
                case P_SCAN:
                case NOT_FOCUSED:
                case P_NOT_FOCUSED:
                    mController.onUnfocused();
                    break;
            }
        }
        if (!mAFSupported) {
            return;
        }
        synchronized (mAFTriggerLock) {
            switch (mAFLockState) {
                // Waits for a result whose AE mode is ON, meaning the flash-free mode set in
                // send3ARegion has taken effect. The trigger goes out first so its request still
                // carries AE ON; only then is the baseline flash mode restored.
                case AF_WAIT_FLASH_OFF:
                    if (aeState != null && aeState == CameraMetadata.CONTROL_AE_MODE_ON) {
                        sendAFTrigger();
                        resetAEFlashMode();
                    }
                    break;

                // While locking, stay in AF_LOCKING unless the AF state is complete and the result
                // comes from the trigger request or the trigger was already acknowledged. Because
                // && binds before ||, a complete state from an unrelated request before
                // acknowledgement does not lock. A trigger result that is still scanning only sets
                // the acknowledged flag, so a later complete state from any request locks.
                case AF_LOCKING:
                    if (requestHash != mAFTriggerHash && !mAFTriggerAcknowledged
                            || !isFocusComplete(focus)) {
                        if (requestHash == mAFTriggerHash) {
                            Log.d(TAG, "AF trigger acknowledged, but still scanning on camera: "
                                    + getCameraId());
                            mAFTriggerAcknowledged = true;
                        }
                    } else {
                        updateAFLockState(AF_LOCKED, mTapToFocusRunning.get());
                    }
                    break;
            }
        }
    }

    /**
     * Notifies of a new {@link #mAFLockState}
     * @param newState either {@link #AF_LOCKED}, {@link #AF_LOCKING}, {@link #AF_WAIT_FLASH_OFF}
     *                 or {@link #AF_LOCK_IDLE}
     * @param withCallback whether or not notify the listener. Usually {@code true} only for
     *                     tap-to-focus.
     * @see #afLockStateUpdater
     */
    private void updateAFLockState(@AFLockState int newState, boolean withCallback) {
        // Same monitor as the synchronized run(), so a state change and the listener reading
        // mAFLockState do not interleave. The listener is only called when the state actually
        // changes.
        synchronized (afLockStateUpdater) {
            if (mAFLockState != newState) {
                mAFLockState = newState;
                if (withCallback) {
                    // Runs inline on the main thread; from camera worker threads it is posted to
                    // the main looper.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        afLockStateUpdater.run();
                    } else {
                        mForegroundHandler.post(afLockStateUpdater);
                    }
                }
            }
        }
    }

    private void updateExposureTime(@Nullable Long exposureTimeNs) {
        if (!exposureStatEnabled || exposureTimeNs == null) {
            return;
        }
        // Truncates to whole milliseconds, e.g. 33,333,333 ns becomes 33 ms.
        mCameraUiMode.updateExposureTime(TimeUnit.NANOSECONDS.toMillis(exposureTimeNs));
    }

    @CallSuper
    public void applyLatestParams(@NonNull CaptureRequest.Builder builder) {
        // Resolved lazily on first build with -1 meaning unset, so that init has already recorded
        // flash support. AF and AE regions are applied here without the per-camera cap used in
        // send3ARegion.
        if (mActualAEFlashMode == -1) {
            mActualAEFlashMode = getBaselineAEFlashMode();
        }
        if (mAFMode == -1) {
            mAFMode = mBaseAFMode;
        }
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, mAFMode);
        builder.set(CaptureRequest.CONTROL_AE_MODE, mActualAEFlashMode);
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, mFocusRegions);
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, mFocusRegions);
        builder.set(CaptureRequest.FLASH_MODE, mIsTorchOn.get() ?
                CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        if (mCropRegion != null) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
        }
    }

    /**
     * Switches to the flash mode following the one in the settings.
     *
     * @return the next flash mode
     * @see #AE_FLASH_MODES
     */
    @IntRange(from = NO_FLASH, to = ALWAYS_FLASH)
    int changeFlashMode() {
        // The video order leaves out AUTO_FLASH.
        int[] flashOrder = isVideoCallback() ? VIDEO_AE_FLASH_MODES : AE_FLASH_MODES;
        int flashMode = mCameraUiMode.getFlashModeFromSettings();
        // Holds the next mode value, not an array index. It is compared to mode constants and
        // returned as a mode.
        int flashIndex = Utils.getNextValue(flashOrder, flashMode);
        // In video, flash is the torch: it is on only when the next mode is ALWAYS_FLASH, and AE
        // stays at NO_FLASH.
        if (isVideoCallback()) {
            sendTorchOn(flashIndex == ALWAYS_FLASH);
        } else {
            setAEFlashMode(flashIndex, true);
        }
        return flashIndex;
    }

    /**
     * mMaxZoom stays 0 until init sets it, and init never sets it for the aux camera or when the
     * key is null.
     */
    float clampZoomLevel(float zoomLevel) {
        return Utils.clamp(zoomLevel, MIN_ZOOM, mMaxZoom);
    }

    @CallSuper
    public void close() {
        mClosed.set(true);
    }

    public final String getCameraId() {
        return mCameraId;
    }

    @NonNull
    MeteringRectangle[] getFocusRegions() {
        return mFocusRegions;
    }

    /**
     * Init the camera callback. This method must be called after the constructor.
     *
     * @param characteristics   provides capabilities of a camera
     */
    @CallSuper
    @MainThread
    public void init(@NonNull CameraCharacteristics characteristics) {
        // Reopens the callback, so a closed instance can be reused after a new init.
        mClosed.set(false);
        setFlashSupported(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        setAFSupported(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
        setMaxAFRegions(characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
        if (!isAuxCamera()) {
            setMaxAERegions(characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE));
            setMaxZoom(characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        }
    }

    boolean isAFSupported() {
        return mAFSupported;
    }

    boolean isAuxCamera() {
        return mCamera.isSecondaryCamera(getCameraId());
    }

    boolean isClosed() {
        return mClosed.get();
    }

    @MainThread
    boolean isFlashSupported() {
        return mIsFlashSupported;
    }

    /** @return if the last AF state is a completed (focused or not focused) one */
    boolean isFocusComplete() {
        return isFocusComplete(mLastFocus);
    }

    boolean isFocusLocked() {
        return mAFLockState == AF_LOCKED;
    }

    boolean isFocusLocking() {
        return mAFLockState == AF_WAIT_FLASH_OFF || mAFLockState == AF_LOCKING;
    }

    boolean isTapToFocusRunning() {
        return mTapToFocusRunning.get();
    }

    @Override
    @CallSuper
    @WorkerThread
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        // Results arriving after close are dropped.
        if (mClosed.get()) {
            return;
        }
        onTotalResult(result);
    }

    @Override
    @CallSuper
    @WorkerThread
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        if (mClosed.get()) {
            return;
        }
        onPartialResult(partialResult);
    }

    @CallSuper
    @WorkerThread
    protected void onPartialResult(CaptureResult partialResult) {}

    @CallSuper
    @WorkerThread
    protected void onTotalResult(TotalCaptureResult result) {
        updateAF(getFocus(result), result.get(CaptureResult.CONTROL_AE_MODE),
                result.getRequest().hashCode());
        // ISO and exposure stats are reported only for the main camera.
        if (!isAuxCamera()) {
            updateIso(Utils.getEffectiveIso(result));
            updateExposureTime(result.get(CaptureResult.SENSOR_EXPOSURE_TIME));
        }
    }

    /**
     * Cancels an AF lock if it's running and returns AF to the base mode with zero-weight 3A
     * regions.
     */
    @MainThread
    void releaseFocusLock() {
        if (isFocusLocking() || isFocusLocked()) {
            Log.d(TAG, "Cancelling AF lock on camera " + getCameraId());
            // From docs,
            // (CameraMetadata.CONTROL_AF_TRIGGER_CANCEL) currently getting to the correct state
            // in this case is not well-defined when CONTROL_AF_MODE is AUTO or
            // MACRO. The application should prefer using CONTROL_AF_MODE_CONTINUOUS_*
            // modes when possible.
            mCamera.setPreviewParam(getCameraId(), CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mCamera.sendPreviewRequest(getCameraId());
            // CANCEL goes out in exactly one request; IDLE keeps later requests from cancelling
            // again.
            mCamera.setPreviewParam(getCameraId(),
                    CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // getAndSet clears the tap-to-focus flag before the regions are reset, and the
            // listener is notified only if a tap-to-focus was running.
            boolean tapToFocusWasRunning = mTapToFocusRunning.getAndSet(false);
            send3ARegion(StillController.ZERO_WEIGHT_3A_REGION, false);
            updateAFLockState(AF_LOCK_IDLE, tapToFocusWasRunning);
        }
    }

    void resetAEFlashMode() {
        int aeMode = getBaselineAEFlashMode();
        if (mActualAEFlashMode != aeMode) {
            setAEFlashMode(aeMode, true);
        }
    }

    /**
     * Sends a request for capturing the {@code focusRegions}.
     *
     * @param focusRegions the new AF, AE focus regions
     * @param autoLock whether to auto-lock AF (thus triggers AF as well)
     * @return whether some changes take place
     */
    boolean send3ARegion(@NonNull MeteringRectangle[] focusRegions, boolean autoLock) {
        // Plain region updates are ignored while a tap-to-focus is running; only another auto-lock
        // can replace it.
        if (!mAFSupported || mTapToFocusRunning.get() && !autoLock) {
            return false;
        }
        if (!autoLock) {
            // Only previous regions are matched against the new ones: each must equal one, or have
            // the same weight and overlap it by at least RECT_OVERLAP_THRESHOLD. Extra new regions
            // alone do not count as a change.
            boolean regionEqual = true;
            for (MeteringRectangle lastFocusRegion : mFocusRegions) {
                boolean found = false;
                for (MeteringRectangle newFocusRegion : focusRegions) {
                    if (lastFocusRegion.equals(newFocusRegion) ||
                            // further more, check if it's similar rect
                            // e.g. when landscape -> portrait
                            (lastFocusRegion.getMeteringWeight() ==
                                    newFocusRegion.getMeteringWeight() &&
                                    Utils.getRectOverlap(lastFocusRegion.getRect(),
                                            newFocusRegion.getRect()) >= RECT_OVERLAP_THRESHOLD)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    regionEqual = false;
                    break;
                }
            }
            if (regionEqual) {
                return false;
            }
        }
        int afMode = autoLock ? CameraMetadata.CONTROL_AF_MODE_AUTO : mBaseAFMode;
        if (afMode != mAFMode) {
            mCamera.setPreviewParam(getCameraId(), CaptureRequest.CONTROL_AF_MODE, afMode);
        }
        MeteringRectangle[] afRegions = focusRegions;
        // A longer array is cut to the reported maximum; with a maximum of 0 the camera gets an
        // empty array.
        if (focusRegions.length > mMaxAFRegions) {
            Log.w(TAG, "Number of AF regions exceeds max of " + mMaxAFRegions);
            afRegions = Arrays.copyOf(focusRegions, mMaxAFRegions);
        }
        mCamera.setPreviewParam(getCameraId(), CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        // mMaxAERegions is never read from the characteristics for the aux camera, so AE regions
        // are only sent on the main one.
        if (!isAuxCamera()) {
            MeteringRectangle[] aeRegions = focusRegions;
            if (focusRegions.length > mMaxAERegions) {
                Log.w(TAG, "Number of AE regions exceeds max of " + mMaxAERegions);
                aeRegions = Arrays.copyOf(focusRegions, mMaxAERegions);
            }
            mCamera.setPreviewParam(getCameraId(), CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
        }
        // Must be set before sendAFTrigger, which reads this flag to decide whether to notify the
        // listener of AF_LOCKING.
        mTapToFocusRunning.set(autoLock);
        if (autoLock) {
            // With an AE flash mode active, the flash-free mode rides on the request sent below.
            // The AF trigger is deferred until updateAF sees a result with AE mode ON.
            if (!isAuxCamera() && mActualAEFlashMode != NO_FLASH) {
                setAEFlashMode(NO_FLASH, false);
                updateAFLockState(AF_WAIT_FLASH_OFF, autoLock);
            } else {
                sendAFTrigger();
            }
        }
        mCamera.sendPreviewRequest(getCameraId());
        // mAFMode and mFocusRegions are only updated after the request is sent, so the comparison
        // above always uses the last applied values.
        mAFMode = afMode;
        mFocusRegions = focusRegions;
        return true;
    }

    /**
     * This <b>can</b> be called from any thread
     */
    @AnyThread
    void sendAFTrigger() {
        if (!mAFSupported)
            return;
        // START is set for a single request and immediately reset to IDLE. Otherwise every later
        // preview request built from these params would restart the AF scan.
        mCamera.setPreviewParam(getCameraId(),
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);
        CaptureRequest captureRequest = mCamera.sendPreviewRequest(getCameraId());
        mCamera.setPreviewParam(getCameraId(),
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        synchronized (mAFTriggerLock) {
            // Results are matched to this trigger by the hash of the sent request, as in
            // onTotalResult.
            mAFTriggerHash = captureRequest.hashCode();
            mAFTriggerAcknowledged = false;
            mAFTriggerTS = System.currentTimeMillis();
        }
        updateAFLockState(AF_LOCKING, mTapToFocusRunning.get());
    }

    /**
     * Turns on/off the torch for video recording. If it's a camera without flash, setting
     * {@code on} to true doesn't make any difference.
     *
     * @param on on/off
     */
    void sendTorchOn(boolean on) {
        if (!mIsFlashSupported) {
            return;
        }
        Log.i(TAG, "Sending flash mode torch on: " + on);
        setTorchOn(on);
        // AE is forced to plain ON so no AE-driven flash runs alongside the torch. Both params go
        // out in the single request below.
        setAEFlashMode(NO_FLASH, false);
        mCamera.setPreviewParam(getCameraId(), CaptureRequest.FLASH_MODE,
                on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        mCamera.sendPreviewRequest(getCameraId());
    }

    /**
     * Sets a new AE flash mode to camera
     *
     * @param aeFlashMode a new flash value
     * @param sendRequest whether to send repeating read request; it could be {@code false} when
     *                    we fire a request later by "setRepeatingRequest" or "capture"
     */
    void setAEFlashMode(@IntRange(from = NO_FLASH, to = ALWAYS_FLASH) int aeFlashMode,
                        boolean sendRequest) {
        // No-op when the mode is unchanged. With sendRequest false, the param only takes effect on
        // the next request sent.
        if (mActualAEFlashMode != aeFlashMode) {
            Log.d(TAG, "Setting AE flash mode of camera " + getCameraId() + " to " + aeFlashMode);
            mActualAEFlashMode = aeFlashMode;
            mCamera.setPreviewParam(getCameraId(),
                    CaptureRequest.CONTROL_AE_MODE, aeFlashMode);
            if (sendRequest) {
                mCamera.sendPreviewRequest(getCameraId());
            }
        }
    }

    void setExposureStatEnabled(boolean enabled) {
        exposureStatEnabled = enabled;
    }

    /**
     * Sets if flash is supported. Usually due to the camera, there's a chance that HAL framework
     * returns {@code null} for flash info. In such case, the value is set to {@code false}.
     *
     * @param supported whether flash is supported
     */
    @MainThread
    void setFlashSupported(@Nullable Boolean supported) {
        mIsFlashSupported = supported != null && supported;
    }

    void setIsoStatEnabled(boolean isoStatEnabled) {
        this.isoStatEnabled = isoStatEnabled;
    }

    void setTorchOn(boolean torchOn) {
        // Without flash the torch flag is always false, so applyLatestParams never requests TORCH.
        torchOn = mIsFlashSupported && torchOn;
        mIsTorchOn.set(torchOn);
    }

    @Nullable
    Rect updateCropRegion(float zoomLevel) {
        final Rect activeRegion = mCamera.getSensorActiveArea();
        if (activeRegion == null) {
            return null;
        }
        // Crop size shrinks by the zoom factor and is centred. For example, a 4000x3000 active
        // area at zoom 2 gives 2000x1500 at left 1000, top 750. Centring uses widths only, and the
        // offset below shifts the crop back inside the active area if it falls outside.
        final int croppedWidth = (int) (activeRegion.width() / zoomLevel);
        final int croppedHeight = (int) (activeRegion.height() / zoomLevel);
        final int left = (activeRegion.width() - croppedWidth) / 2;
        final int top = (activeRegion.height() - croppedHeight) / 2;
        Rect crop = new Rect(left, top, left + croppedWidth, top + croppedHeight);
        if (!activeRegion.contains(crop)) {
            final int xOffset = crop.left < activeRegion.left ?
                    activeRegion.left - crop.left
                    : crop.right > activeRegion.right ?
                    activeRegion.right - crop.right : 0;
            final int yOffset = crop.top < activeRegion.top ?
                    activeRegion.top - crop.top :
                    crop.bottom > activeRegion.bottom ?
                            activeRegion.bottom - crop.bottom : 0;
            crop.offset(xOffset, yOffset);
        }
        mCropRegion = crop;
        return crop;
    }

    @CallSuper
    void updateIso(int isoValue) {
        if (!isoStatEnabled) {
            return;
        }
        mCameraUiMode.updateIso(isoValue);
    }
}
