package com.brivodor.klik;

import android.animation.ObjectAnimator;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This handles all the logic necessary to satisfy the requirements of a particular camera mode.
 * Subclasses contain mode-specific camera logic.
 * A controller should interact with the system camera directly -- it is allowed to send
 * repeating requests. These results will be consumed by a PreviewCallback.
 */
public abstract class CameraController implements PreviewOverlayView.PreviewGestureListener {

    private static final String TAG = "KLIK>CameraController";

    /**
     * Amplifies pinch steps before they reach setZoomLevel. Example: at zoom 2 a scale of 1.1
     * gives 2 * (1 + 0.1 * 2) = 2.4, and 0.9 gives 1.6.
     */
    private static final float ZOOM_SENSITIVITY_MULTIPLIER = 2;

    /**
     * A zero-area region at minimum weight, used whenever no metering region is wanted. The array
     * is shared, so callers must not modify it.
     */
    static final MeteringRectangle[] ZERO_WEIGHT_3A_REGION = new MeteringRectangle[]{
            new MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_MIN)
    };

    final MainActivity mActivity;

    final CameraUiMode mCameraUiMode;

    final Camera mCamera;

    private final int mMeteringWeight;

    private final ObjectAnimator mZoomResetAnim;

    CameraController(MainActivity activity, Camera camera, CameraUiMode cameraUiMode) {
        mActivity = activity;
        mCamera = camera;
        mCameraUiMode = cameraUiMode;
        // Must lie within METERING_WEIGHT_MIN..METERING_WEIGHT_MAX, or construction fails with
        // IllegalArgumentException.
        mMeteringWeight = activity.getResources().getInteger(R.integer.metering_weight);
        if (mMeteringWeight > MeteringRectangle.METERING_WEIGHT_MAX
                || mMeteringWeight < MeteringRectangle.METERING_WEIGHT_MIN) {
            throw new IllegalArgumentException("Metering weight in config is not within valid" +
                    " bounds.");
        }
        // Animates the "zoomLevel" property through setZoomLevel/getZoomLevel by name, so renaming
        // those methods breaks the reset. Only the end value 1 is given; the start is read when
        // the reset runs.
        mZoomResetAnim = ObjectAnimator.ofFloat(this, "zoomLevel", 1f);
        mZoomResetAnim.setInterpolator(new FastOutSlowInInterpolator());
    }

    @Nullable
    private Rect applyZoomLevel(float zoomLevel) {
        // A null crop means the callback rejected this zoom. Camera zoom, the indicator and the
        // sensor matrices then stay unchanged.
        Rect crop = getPreviewCallback(mCamera.getMainCamId()).updateCropRegion(zoomLevel);
        if (crop != null) {
            mCamera.setZoomLevel(zoomLevel);
            mCameraUiMode.updateZoomIndicator(zoomLevel);
            mCameraUiMode.updateSensorMatrices(crop);
        }
        return crop;
    }

    /**
     * @param preferable Region we would prefer to meter at.
     */
    @NonNull
    private MeteringRectangle[] buildMeteringRectangles(@Nullable Rect preferable) {
        if (preferable == null) {
            return ZERO_WEIGHT_3A_REGION;
        }
        // Constrain assuming mapping crop region is the full sensor array
        int l = Math.max(0, preferable.left);
        int t = Math.max(0, preferable.top);
        int r = Math.max(l, preferable.right);
        int b = Math.max(t, preferable.bottom);
        Rect constrained = new Rect(l, t, r, b);
        return new MeteringRectangle[]{
                new MeteringRectangle(constrained, mMeteringWeight)
        };
    }

    /**
     * Sets parameters on {@code builder} for the default preview case for this mode.
     * Subclasses should override this information, applying mode-specific logic.
     */
    @CallSuper
    public void applyPreviewSettings(String camId, CaptureRequest.Builder builder) {
        // Secondary cameras do not drive zoom, so they only get the callback's latest params.
        if (!mCamera.isSecondaryCamera(camId)) {
            // Reapply the current zoom so the crop region and sensor matrices stay in sync.
            applyZoomLevel(mCamera.getZoomLevel());
        }
        PreviewCallback previewCallback = getPreviewCallback(camId);
        previewCallback.applyLatestParams(builder);
    }

    /**
     * Sets parameters on {@code builder} for the default still capture settings for this mode.
     */
    @CallSuper
    public void applyStillSettings(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.JPEG_ORIENTATION, mCamera.getJpegRotation());
        // JPEG quality is fixed at 95 for every still.
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);

        Location loc = mActivity.getLocationProvider().getLatestLocation();
        if (loc != null) {
            // On API 25 and below the GPS time is given in seconds rather than milliseconds.
            long timeMillis = System.currentTimeMillis();
            // Example: 12,345 ms becomes 12 s; the fraction is truncated.
            long time = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ?
                    TimeUnit.MILLISECONDS.toSeconds(timeMillis):
                    timeMillis;

            // Patch the time on a copy of the location.
            loc = new Location(loc);
            loc.setTime(time);
            builder.set(CaptureRequest.JPEG_GPS_LOCATION, loc);
        }
    }

    /**
     * Implementation of {@link PreviewOverlayView.PreviewGestureListener}
     */
    @Override
    @MainThread
    public void applyZoom(float scaleFactor, float focusX, float focusY) {
        // The result may be out of range, or zero or below when scaleFactor is 0.5 or less;
        // setZoomLevel clamps it.
        setZoomLevel(mCamera.getZoomLevel() * (1 + (scaleFactor - 1) * ZOOM_SENSITIVITY_MULTIPLIER));
    }

    public int changeFlashMode(){
        return getPreviewCallback(mCamera.getMainCamId()).changeFlashMode();
    };

    /**
     * Returns true if {@code size} is a valid still capture size for this mode.
     */
    abstract boolean isValidStillSize(Size size);

    /**
     * Gets the size of the preview output surface for the given stream map, requested size
     * and dimensions.
     */
    @NonNull
    abstract Size getPreviewSize(StreamConfigurationMap streamMap, Size requested, int w, int h);

    /**
     * Called when this is the mode selected by the user.
     * This is called on the main thread.
     */
    @CallSuper
    @MainThread
    public void onCameraOpened(String camId, @NonNull CameraCharacteristics characteristics) {
        getPreviewCallback(camId).init(characteristics);
    }

    /**
     * Called when focus is requested; no-op by default.
     */
    public void onFocused() {
        // intentional no-op
    }

    /**
     * Called when this is no longer the mode selected by the user.
     */
    @CallSuper
    public void onClose() {
        // Cancelling leaves the zoom at whatever intermediate level the reset had reached.
        mZoomResetAnim.cancel();
    }

    public float getZoomLevel() {
        return mCamera.getZoomLevel();
    }

    /**
     * Returns the capture surface needed.
     */
    @Nullable
    abstract Surface getCaptureSurface(String camId);

    /**
     * Returns a list of all surfaces needed for current controller.
     */
    abstract List<Surface> getAllCaptureSurfaces(String camId);

    /**
     * Default still capture output size is the largest valid YUV_420_888 size.
     */
    @NonNull
    Size getStillCaptureSize(@NonNull StreamConfigurationMap map) {
        List<Size> sizes = new ArrayList<>();
        for (Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
            if (isValidStillSize(size)) {
                sizes.add(size);
            }
        }
        // Throws NoSuchElementException if no YUV_420_888 size passes isValidStillSize.
        return Collections.max(sizes, new Camera.CompareSizesByArea());
    }

    /**
     * @return The capture requests to be used for capture. This list could contain just a single
     * request.
     */
    @NonNull
    abstract List<CaptureRequest> createBurstRequests(CaptureRequest.Builder template);

    /**
     * Handle when the camera shutter is released.
     */
    abstract void onShutterReleased();

    /**
     * Handle when the camera shutter is long pressed.
     */
    abstract void onShutterLongPressed();

    /**
     * @return the callback object which will consume results of the preview request.
     */
    @NonNull
    abstract PreviewCallback getPreviewCallback(String camId);

    /**
     * Implementation of {@link PreviewOverlayView.PreviewGestureListener}.
     */
    @Override
    public final void onTapToFocus(RectF preferable) {
        // Map a copy, so that preferable stays in overlay coordinates for the focus indicator.
        RectF cropToSensorMapped = new RectF(preferable);
        Matrix sensorCropTransform = mCameraUiMode.getOverlayToSensorMatrix();
        sensorCropTransform.mapRect(cropToSensorMapped); // this is now sensor coordinates
        Rect sensorRegion = new Rect();
        // roundOut grows the region to the enclosing integer rect, so it never shrinks.
        cropToSensorMapped.roundOut(sensorRegion);
        // The indicator appears only when the 3A request was actually sent.
        if (onTapToFocus(sensorRegion)) {
            mCameraUiMode.getFocusIndicator().setTapRect(preferable);
        }
    }
    
    /**
     * @param sensorRegion region in sensor coordinates at which to run 3A.
     */
    boolean onTapToFocus(Rect sensorRegion) {
        // Tap-to-focus is not offered in high-speed sessions; false also suppresses the indicator.
        if (mCamera.isHighSpeedSession()) {
            return false;
        }
        return send3ARect(getPreviewCallback(mCamera.getMainCamId()), sensorRegion, true);
    }

    /**
     * Called when the tap-to-focus AF state changes.
     */
    @MainThread
    public void onTapToFocusStateChanged(@NonNull String camId, @PreviewCallback.AFLockState int state) {
        mCameraUiMode.getFocusIndicator().setTapToFocusState(state);
    }

    /**
     * Called when focus is released; no-op by default.
     */
    public void onUnfocused() {
        // intentional no-op
    }

    @MainThread
    public void resetZoom() {
        // Runs only when zoom is not already 1 and no reset is running. setupStartValues takes the
        // current zoom as the start value.
        if (getZoomLevel() != 1f && !mZoomResetAnim.isStarted()) {
            mZoomResetAnim.setupStartValues();
            mZoomResetAnim.start();
        }
    }

    /**
     * Update the camera repeating request to target the new metering rects.
     * @param cb The preview callback
     * @param region Mapped to the sensor preCorrection array.
     * @param triggerAfAe Whether to trigger the AF and AE states
     * @return true if we will send the request, false if there was an error.
     */
    boolean send3ARect(@NonNull PreviewCallback cb, @Nullable Rect region, boolean triggerAfAe) {
        // A null region sends the zero-weight region, which clears any earlier tap metering.
        MeteringRectangle[] weights = ZERO_WEIGHT_3A_REGION;
        if (region != null) {
            // if null, will not set tap to focus metering rect
            // otherwise, update the metering weights.
            weights = buildMeteringRectangles(region);
        }
        return cb.send3ARegion(weights, triggerAfAe);
    }

    public void setZoomLevel(float zoomLevel) {
        float clamped = getPreviewCallback(mCamera.getMainCamId())
                .clampZoomLevel(zoomLevel);
        // Exact float comparison: a clamped value equal to the current zoom sends no request.
        if (clamped != getZoomLevel()) {
            Rect region = applyZoomLevel(clamped);
            // The repeating request is updated only when the callback accepted the crop.
            if (region != null) {
                mCamera.setPreviewParamAndSend(
                        mCamera.getMainCamId(),
                        CaptureRequest.SCALER_CROP_REGION,
                        region
                );
            }
        }
    }
}
