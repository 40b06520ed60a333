/*
 * Opens one or two camera2 devices (the main camera, plus the mono camera in dual setups), builds
 * their capture sessions, keeps preview requests repeating, and submits still, burst and video
 * snapshot captures. Per-mode behaviour comes from the CameraController that openMode creates.
 * Control moves from openMode to setupOutputSizes, then to openDevices once the preview texture
 * exists, then to mStateCallback.onOpened, restartCaptureSessions, createCaptureSession's
 * onConfigured, and finally restartPreview. Devices, sessions, builders and the controller swap
 * are guarded by the mDeviceLock semaphore, and the mode info by mCameraInfoLock. Captured frames
 * come back through the frame listeners, which route them to post processors or save them.
 */
package com.brivodor.klik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.brivodor.klik.camera.BurstShotController;
import com.brivodor.klik.camera.CameraErrorResolver;
import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.camera.CaptureType;
import com.brivodor.klik.camera.HandlerProvider;
import com.brivodor.klik.camera.ImageSaveDispatcherProvider;
import com.brivodor.klik.camera.PostProcessorProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.quateza.snapcam.filter.ClearSightImageProcessor;

/**
 * Controls camera preview and capture.
 */
public class Camera {
    private static final String TAG = "KLIK>" + Camera.class.getSimpleName();
    /**
     * Main rear camera id, also the id linked as the main camera when two cameras run together.
     */
    public static final String CAMERA_ID_BAYER = "0";
    /**
     * isFrontCamera compares the main camera id against this value to decide whether image
     * rotation is mirrored.
     */
    public static final String CAMERA_ID_FRONT = "1";
    /**
     * Opened as a second device in dual setups. There it is the secondary camera, with its own
     * session and preview builder.
     */
    public static final String CAMERA_ID_MONO = "2";

    @SuppressLint("NewApi")
    private static final CaptureRequest.Key<Integer> SATURATION =
            new CaptureRequest.Key<>("org.quateza.qcamera3.saturation.use_saturation", Integer.class);
    /**
     * The Key(String, Class) constructor is only public on newer API levels, hence the lint
     * suppression on each custom key.
     */
    @SuppressLint("NewApi")
    static CaptureRequest.Key<Integer> CdsModeKey =
            new CaptureRequest.Key<>("org.quateza.qcamera3.CDS.cds_mode", Integer.class);

    // Time to wait for the mDeviceLock.
    private static final int LOCK_ACQUIRE_WAIT_MS = 2000;
    private static final boolean LOGGING = false;
    private static final boolean DEBUG_STILL_CAPTURE_REQUEST = false;

    /**
     * The application context is kept so this object does not hold on to an activity. It is used
     * to create the RenderScript context for the mono dummy surface.
     */
    private final Context mAppContext;
    private final CaptureStateManager mCaptureStateManager;
    private final ImageReaderRepository mImageReaderRepository;
    private final ImageSaveDispatcherProvider mImageSaveDispatcherProvider;
    private final BurstShotController mBurstShotController;
    private final HandlerProvider mHandlerProvider;
    /**
     * Camera callbacks run on the camera callback handler and are re-posted here, so device and
     * session fields change on the main thread.
     */
    private final Handler mForegroundHandler;
    private final PostProcessorProvider mPostProcessorProvider;
    private final CameraManager mCameraManager;

    /**
     * Must be set through setCameraUiMode before openMode runs, because openMode reads its mMain
     * and setupOutputSizes prepares its texture view.
     */
    private CameraUiMode mCameraUiMode;
    private final boolean mIsPreviewFrameDumpOn;
    /**
     * The primary session. The secondary fields below are only used when isSecondaryCamera is
     * true, which needs a dual setup.
     */
    private CameraCaptureSession mCaptureSession;
    private CameraCaptureSession mSecondaryCaptureSession;
    private CameraDevice mDevice;
    private CameraDevice mSecondaryDevice;
    /**
     * Rebuilt by restartCaptureSessions and captureVideo, and filled in by the controller's
     * applyPreviewSettings. restartPreview and sendPreviewRequest build requests from it.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private CaptureRequest.Builder mSecondaryPreviewBuilder;
    /**
     * Replaced by openMode while holding mDeviceLock. Most methods here dereference it without a
     * null check.
     */
    private CameraController mController;
    private Size mPreviewSize;
    /**
     * Kept with its origin moved to (0,0) by setupOutputSizes, so only its width and height carry
     * meaning.
     */
    private Rect mSensorActiveArea;
    private int mSensorOrientation;
    private float mZoomLevel = 1f;
    /**
     * Lazily created sink for the secondary camera's preview stream. The flag below only turns
     * true once a buffer has arrived, and closeCamera destroys the allocation only in that case.
     */
    private Allocation mMonoDummyAllocation;
    private boolean mMonoDummyAllocationUsed;
    /**
     * Guards mCameraInfo, which getModeId and getMainCamId read from any thread.
     */
    private final Object mCameraInfoLock;
    private CameraInfo mCameraInfo;
    private OnCameraFailedListener mCameraFailedListener = null;

    /**
     * Read through getCaptureType. It decides the capture template, the frame reader kind and
     * whether the mono camera also captures.
     */
    private AtomicInteger mCaptureType = new AtomicInteger(CaptureType.NORMAL);
    /**
     * Set by closeCamera and onCameraFailed, cleared by openDevices. openDevice skips opening
     * while it is set, and onOpened's main-thread task does nothing while it is set.
     */
    private AtomicBoolean mCameraClosed;
    /**
     * Stops a second session start while one is in flight. It is cleared once the session (or, in
     * dual setups, both sessions) is configured, on configure failure, on CameraAccessException,
     * or by closeCaptureSession.
     */
    private AtomicBoolean mIsSessionStarting;
    /**
     * Makes createCaptureSession build a constrained high-speed session and setRepeatingRequest
     * send a repeating burst.
     */
    private AtomicBoolean mIsHighSpeedSession;
    /**
     * True while an issued openCamera still holds the mDeviceLock permit. releaseOpenPermit clears
     * it with compareAndSet, so the permit is returned at most once per open.
     */
    private final AtomicBoolean mOpenHoldsPermit = new AtomicBoolean();


    // Allows us to set the correct orientation on the taken image.
    private final AtomicInteger mScreenRotation;

    /**
     * Set on the preview builders in linkBayerMonoCameras and cleared right after.
     * unlinkBayerMonoCameras sends it as 0, and sendPreviewRequest sends any request carrying 1 as
     * a one-shot capture.
     */
    @SuppressLint("NewApi")
    private CaptureRequest.Key<Byte> BayerMonoLinkEnableKey =
            new CaptureRequest.Key<>("org.quateza.qcamera3.dualcam_link_meta_data.enable", Byte.class);
    @SuppressLint("NewApi")
    private CaptureRequest.Key<Byte> BayerMonoLinkMainKey =
            new CaptureRequest.Key<>("org.quateza.qcamera3.dualcam_link_meta_data.is_main", Byte.class);
    @SuppressLint("NewApi")
    private CaptureRequest.Key<Integer> BayerMonoLinkSessionIdKey =
            new CaptureRequest.Key<>("org.quateza.qcamera3.dualcam_link_meta_data.related_camera_id", Integer.class);

    /**
     * Read from the Bayer camera's characteristics by getCalibrationData, and handed to the
     * ClearSight and portrait processors.
     */
    @SuppressLint("NewApi")
    private static CameraCharacteristics.Key<byte[]> OTP_CALIBRATION_DATA =
            new CameraCharacteristics.Key<>("org.quateza.qcamera3.dualcam_calib_meta_data.dualcam_calib_meta_data_blob", byte[].class);

    /**
     * Called on the main thread through dispatchCameraFailed, while holding this Camera's monitor.
     */
    public interface OnCameraFailedListener {
        @MainThread
        void onCameraFailed(@NonNull Camera camera, @CameraErrorResolver.StateErrorCode int stateError);
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    public static class CompareSizesByArea implements Comparator<Size> {
        /**
         * Example: 4000x3000 gives 12,000,000 and 1920x1080 gives 2,073,600, so the result is 1.
         * Only the sign of the difference is returned.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * @param appContext A context whose application context is kept.
     * @param captureStateManager A CaptureStateManager to raise events on.
     * @param imageSaveDispatcherProvider To save images through.
     * @param burstShotController Passed on to the camera modes.
     * @param cameraManager Access to camera states and settings
     * @param handlerProvider To use background handlers with.
     * @param postProcessorProvider For various post processing on the camera-captured data.
     * @param screenRotation The initial orientation of the screen.
     * @param isPreviewFrameDumpOn Whether the preview goes through the preview ImageReader.
     */
    public Camera(@NonNull Context appContext, @NonNull CaptureStateManager captureStateManager,
                  @NonNull ImageSaveDispatcherProvider imageSaveDispatcherProvider,
                  @NonNull BurstShotController burstShotController,
                  @NonNull CameraManager cameraManager,
                  @NonNull HandlerProvider handlerProvider,
                  @NonNull PostProcessorProvider postProcessorProvider,
                  int screenRotation, boolean isPreviewFrameDumpOn) {
        mAppContext = appContext.getApplicationContext();
        mCaptureStateManager = captureStateManager;
        mImageSaveDispatcherProvider = imageSaveDispatcherProvider;
        mBurstShotController = burstShotController;
        mHandlerProvider = handlerProvider;
        mPostProcessorProvider = postProcessorProvider;
        mCameraManager = cameraManager;

        mIsPreviewFrameDumpOn = isPreviewFrameDumpOn;

        mCameraClosed = new AtomicBoolean();
        mIsSessionStarting = new AtomicBoolean();
        mIsHighSpeedSession = new AtomicBoolean();

        // The repository owns every preview, YUV and JPEG reader. setupOutputSizes sizes and
        // initialises them.
        mImageReaderRepository = new ImageReaderRepository(handlerProvider);
        // Bound to the main looper. Every hop from a camera or worker callback back to main-thread
        // state goes through this handler.
        mForegroundHandler = new Handler(Looper.getMainLooper());

        mScreenRotation = new AtomicInteger();
        mScreenRotation.set(screenRotation);

        // Fair, single-permit lock over the devices, sessions and controller swap. A successful
        // openDevice keeps its permit and mStateCallback releases it in onOpened, onError or
        // onDisconnected (through mOpenHoldsPermit), so the permit is released on a different
        // thread. A monitor lock could not do this, since only its owner may release it.
        mDeviceLock = new Semaphore(1, true);
        mCameraInfoLock = new Object();
    }

    /**
     * Does nothing when the device for this id is not open, because getCaptureBuilder then returns
     * null. Access errors are only printed.
     */
    private void captureStill(String cameraId, boolean burst) {
        try {
            CaptureRequest.Builder builder = getCaptureBuilder(cameraId);
            if (builder != null) {
                mController.applyStillSettings(builder);
                submitCapture(cameraId, builder, burst);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the repeating request and aborts in-flight captures before closing each session. The
     * fields are nulled and the starting flag cleared even after an exception, so
     * restartCaptureSessions can start again.
     */
    private void closeCaptureSession() {
        try {
            if (mCaptureSession != null) {
                Log.i(TAG, "Closing capture session " + mCaptureSession.getDevice().getId());
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
                mCaptureSession.close();
            }
            if (mSecondaryCaptureSession != null) {
                Log.i(TAG, "Closing capture session " + mSecondaryCaptureSession.getDevice().getId());
                mSecondaryCaptureSession.stopRepeating();
                mSecondaryCaptureSession.abortCaptures();
                mSecondaryCaptureSession.close();
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, "Error accessing camera to close capture session");
            e.printStackTrace();
        }
        mCaptureSession = null;
        mSecondaryCaptureSession = null;
        mIsSessionStarting.set(false);
    }

    /**
     * Session creation is posted to the background handler, and session state arrives on the
     * camera callback handler. onConfigured hops to the main thread and takes mDeviceLock before
     * it touches shared fields, so callers must not hold the lock while waiting for the session.
     */
    @MainThread
    private void createCaptureSession(final CameraDevice device, final List<Surface> surfaces,
                                      final Runnable callback) {
        // With no surfaces, no session is created and the callback never runs.
        if (surfaces.size() == 0) {
            Log.w(TAG, "Cannot create capture session for camera " + device.getId() +
                    " because no target surfaces have been provided");
            return;
        }
        final CameraCaptureSession.StateCallback stateCallback =
                new CameraCaptureSession.StateCallback() {
                    @Override
                    @WorkerThread
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Log.e(TAG, "Failed to configure capture session for camera " + device.getId());
                        // Clearing the flag lets a later restartCaptureSessions try again.
                        mIsSessionStarting.set(false);
                    }

                    @Override
                    @WorkerThread
                    public void onConfigured(@NonNull final CameraCaptureSession session) {
                        mForegroundHandler.post(new Runnable() {
                            @Override
                            @MainThread
                            public void run() {
                                // This blocks the main thread until the permit is free, including
                                // while an issued open still holds it. restartCaptureSessions has
                                // already released the lock by the time this posted task runs.
                                mDeviceLock.acquireUninterruptibly();

                                // If device disconnected and this callback is invoked, the session may be stale.
                                if (mDevice != device && mSecondaryDevice != device) {
                                    Log.w(TAG, "Device does not match any currently open device; " +
                                            "may have been closed while capture session was being configured");
                                } else {
                                    String camId = device.getId();
                                    Log.i(TAG, "Capture session ready for camera " + camId);
                                    if (isSecondaryCamera(camId)) {
                                        mSecondaryCaptureSession = session;
                                    } else {
                                        mCaptureSession = session;
                                    }
                                    // Fills the builder that restartCaptureSessions created for
                                    // this camera with the controller's preview settings, before
                                    // any request is built from it.
                                    mController.applyPreviewSettings(camId, getPreviewBuilder(camId));

                                    // If we are using two cameras, wait until both sessions are ready.
                                    if (!isDualCameraSetup() || (mCaptureSession != null && mSecondaryCaptureSession != null)) {
                                        mIsSessionStarting.set(false);

                                        if (callback != null) {
                                            callback.run();
                                        }

                                        if (isDualCameraSetup()) {
                                            // Linking comes before restartPreview, so each camera
                                            // gets one linked request before its repeating
                                            // preview, which is built from builders that no longer
                                            // carry the link keys.
                                            linkBayerMonoCameras();
                                        }
                                        restartPreview();
                                    }

                                    // Every session in a ClearSight setup is reported, flagged
                                    // true only for the Bayer id "0".
                                    if (isClearSightSetup()) {
                                        ClearSightImageProcessor.getInstance()
                                                .onCaptureSessionConfigured("0".equals(device.getId()), session);
                                    }
                                }
                                mDeviceLock.release();
                            }
                        });
                    }
                };

        // Creating the session off the main thread keeps the UI responsive. Its state callbacks
        // are delivered on the camera callback handler.
        Handler backgroundHandler = mHandlerProvider.getBackgroundHandler();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // ClearSight and mono with HDR use a reprocessable session
                    if (isClearSightSetup() || ((getModeId() == CameraInfo.MODE_MONO) && isHdrSetup())) {
                        CaptureFrameReader yuvReader = mImageReaderRepository.getFrameReader(device.getId(), true);
                        // A null reader means the repository has closed it. No session is created
                        // in that case.
                        if (yuvReader == null) {
                            Log.w(TAG, "Not creating ClearSight capture session because YUVCaptureFrameReader has been closed");
                            return;
                        }
                        InputConfiguration inputConfiguration = new InputConfiguration(yuvReader.getWidth(),
                                yuvReader.getHeight(), yuvReader.getImageFormat());
                        device.createReprocessableCaptureSession(inputConfiguration, surfaces,
                                stateCallback, mHandlerProvider.getCameraCallbackHandler());
                        return;
                    }
                    if (isHighSpeedSession()) {
                        device.createConstrainedHighSpeedCaptureSession(surfaces, stateCallback, mHandlerProvider.getCameraCallbackHandler());
                    } else {
                        device.createCaptureSession(surfaces, stateCallback, mHandlerProvider.getCameraCallbackHandler());
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    mIsSessionStarting.set(false);
                }
            }
        });
    }

    // Dispatches the failure to the registered OnCameraFailedListener on the main UI thread.
    private void dispatchCameraFailed(@CameraErrorResolver.StateErrorCode final int stateError) {
        mForegroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Synchronizing on this Camera matches setOnCameraFailedListener, so the listener
                // read here is the latest one set.
                synchronized (Camera.this) {
                    if (mCameraFailedListener != null) {
                        mCameraFailedListener.onCameraFailed(Camera.this, stateError);
                    }
                }
            }
        });
    }

    @Nullable
    private CaptureRequest.Builder getCaptureBuilder(String camId) throws CameraAccessException {
        CameraDevice device = isSecondaryCamera(camId) ? mSecondaryDevice : mDevice;
        if (device == null) {
            return null;
        }

        int template = isClearSightCapture() ? CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG :
                CameraDevice.TEMPLATE_STILL_CAPTURE;
        CaptureRequest.Builder builder = device.createCaptureRequest(template);

        if (isDualCameraCapture()) {
            if (Build.VERSION.SDK_INT >= 26 && mZslInHal) {
                Log.d(TAG, "Setting CONTROL_ENABLE_ZSL to true");
                builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            }
        }

        setupSurfaces(camId, true, builder, null);
        return builder;
    }

    /**
     * The front camera counts screen rotation in the opposite direction. Example: sensor 270,
     * screen 90, front camera gives (360-90)%360=270, then (270+270)%360=180. The same values on a
     * back camera give (270+90)%360=0.
     */
    private static int getImageRotation(int sensorOrientation, int screenRotation, boolean isFrontCamera) {
        int rotation;
        if (isFrontCamera) {
            rotation = (360 - screenRotation) % 360;
        } else {
            rotation = screenRotation;
        }
        return (sensorOrientation + rotation) % 360;
    }

    /**
     * Invalid when no mode has been opened, which matches none of the mode checks.
     */
    private int getModeId() {
        synchronized (mCameraInfoLock) {
            return mCameraInfo != null ? mCameraInfo.modeId : CameraInfo.MODE_INVALID;
        }
    }

    /**
     * The allocation is YUV_420_888, sized to mPreviewSize, and marked IO_INPUT so its surface can
     * be a camera output. Each arriving buffer is taken with ioReceive so the stream keeps
     * flowing. mPreviewSize must already be set by setupOutputSizes.
     */
    private Surface getMonoDummySurface() {
        if (mMonoDummyAllocation == null) {
            RenderScript rs = RenderScript.create(mAppContext);
            Type.Builder yuvTypeBuilder = new Type.Builder(rs, Element.YUV(rs));
            yuvTypeBuilder.setX(mPreviewSize.getWidth());
            yuvTypeBuilder.setY(mPreviewSize.getHeight());
            yuvTypeBuilder.setYuvFormat(ImageFormat.YUV_420_888);
            int usage = (Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_INPUT);
            mMonoDummyAllocation = Allocation.createTyped(rs, yuvTypeBuilder.create(), usage);
            mMonoDummyAllocation.setOnBufferAvailableListener(new Allocation.OnBufferAvailableListener() {
                @Override
                public void onBufferAvailable(Allocation a) {
                    mMonoDummyAllocation.ioReceive();
                    mMonoDummyAllocationUsed = true;
                }
            });
            mMonoDummyAllocationUsed = false;
        }
        return mMonoDummyAllocation.getSurface();
    }

    /**
     * Lookup order: the preview ImageReader when this camera uses one and it is configured, then
     * the mono dummy surface for the secondary camera, then the UI mode's preview surface. A
     * missing reader is only logged, and the lookup falls through.
     */
    private Surface getPreviewSurface(String camId) {
        if (isUsingPreviewReaderSurface(camId)) {
            SelfClosingImageReader reader = mImageReaderRepository.getPreviewReader(camId);
            if (reader != null) {
                return reader.getSurface();
            } else {
                Log.w(TAG, "Trying to use preview ImageReader surface but it is not configured for camera " + camId);
            }
        }

        if (isSecondaryCamera(camId)) {
            return getMonoDummySurface();
        }

        return mCameraUiMode.getPreviewSurface();
    }

    @Nullable
    private VideoController getVideoController() {
        if (mController instanceof VideoController) {
            return (VideoController) mController;
        }
        return null;
    }

    /**
     * Portrait mode routes both cameras through preview readers. Otherwise only the main camera
     * does, in HDR-capable modes or with frame dump on, and never in video mode. mCameraInfo is
     * read here without its lock and must already be set by openMode.
     */
    private boolean isUsingPreviewReaderSurface(String camId) {
        if (isPortraitMode()) {
            return true; // Portrait mode always uses the preview ImageReaders
        } else {
            return (isHdrSetup() || mIsPreviewFrameDumpOn)
                    && !isSecondaryCamera(camId) && !mCameraInfo.isVideoMode();
        }
    }

    /**
     * Both preview builders and both sessions must exist, as in onConfigured's dual branch. The
     * Bayer camera is linked first, then the mono camera.
     */
    private void linkBayerMonoCameras() {
        // Link Bayer as the main camera, then clear the link settings from its builder.
        mPreviewBuilder.set(BayerMonoLinkEnableKey, (byte) 1);
        mPreviewBuilder.set(BayerMonoLinkMainKey, (byte) 1);
        // The related id is the other camera's id string parsed as an int, so "2" becomes 2 here
        // and "0" becomes 0 below.
        mPreviewBuilder.set(BayerMonoLinkSessionIdKey, Integer.valueOf(Camera.CAMERA_ID_MONO));
        sendPreviewRequest(CAMERA_ID_BAYER);

        // Setting the keys back to null removes them from the builder, so later repeating previews
        // go out without the link.
        mPreviewBuilder.set(BayerMonoLinkEnableKey, null);
        mPreviewBuilder.set(BayerMonoLinkMainKey, null);
        mPreviewBuilder.set(BayerMonoLinkSessionIdKey, null);

        // Link Mono as the secondary camera, then clear the link settings from its builder.
        mSecondaryPreviewBuilder.set(BayerMonoLinkEnableKey, (byte) 1);
        mSecondaryPreviewBuilder.set(BayerMonoLinkMainKey, (byte) 0);
        mSecondaryPreviewBuilder.set(BayerMonoLinkSessionIdKey, Integer.valueOf(Camera.CAMERA_ID_BAYER));
        sendPreviewRequest(CAMERA_ID_MONO);

        mSecondaryPreviewBuilder.set(BayerMonoLinkEnableKey, null);
        mSecondaryPreviewBuilder.set(BayerMonoLinkMainKey, null);
        mSecondaryPreviewBuilder.set(BayerMonoLinkSessionIdKey, null);
    }

    /**
     * Marks the camera as closed and notifies the OnCameraFailedListener.
     */
    @AnyThread
    private void onCameraFailed(@CameraErrorResolver.StateErrorCode final int stateError) {
        // Marking the camera closed makes pending onOpened tasks and later opens bail out before
        // the listener hears of the failure.
        mCameraClosed.set(true);
        dispatchCameraFailed(stateError);
    }

    @WorkerThread
    private void openDevice(final String id) {
        boolean acquiredLock = false;
        boolean opened = false;
        try {
            acquiredLock = mDeviceLock.tryAcquire(LOCK_ACQUIRE_WAIT_MS, TimeUnit.MILLISECONDS);
            if (!acquiredLock) {
                Log.w(TAG, "Time out waiting to lock camera opening.");
            }
            // closeCamera may have run while this thread waited for the permit, in which case no
            // open is issued.
            if (!mCameraClosed.get()) {
                Log.i(TAG, "Opening camera " + id);
                if (acquiredLock) {
                    // Set before openCamera, so a callback arriving quickly on the camera handler
                    // finds the permit marked as held.
                    mOpenHoldsPermit.set(true);
                }
                mCameraManager.openCamera(id, mStateCallback, mHandlerProvider.getCameraCallbackHandler());
                opened = true;
            }
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
            onCameraFailed(CameraErrorResolver.getStateErrorCode(ex.getReason()));
        } catch (InterruptedException | SecurityException e) {
            Log.e(TAG, "Failed to open camera " + id);
            e.printStackTrace();
        }
        // Release only if this call took the permit and openCamera was never issued. Once
        // openCamera is issued, the permit belongs to mStateCallback until onOpened, onError or
        // onDisconnected.
        if (acquiredLock && !opened) {
            mOpenHoldsPermit.set(false);
            mDeviceLock.release();
        }
    }

    /**
     * compareAndSet makes only the first of onOpened, onError or onDisconnected return the permit.
     * A later call for the same open finds false and leaves the semaphore alone, so it can never
     * grow past one permit.
     */
    private void releaseOpenPermit() {
        if (mOpenHoldsPermit.compareAndSet(true, false)) {
            mDeviceLock.release();
        }
    }

    @WorkerThread
    private void openDevices() {
        mCameraClosed.set(false);

        openDevice(getMainCamId());

        if (isDualCameraSetup()) {
            openDevice(CAMERA_ID_MONO);
        }
    }

    @MainThread
    private void restartCaptureSessions(boolean isVideoMode, Runnable runnable) {
        mDeviceLock.acquireUninterruptibly();
        if (mDevice != null && (!isDualCameraSetup() || mSecondaryDevice != null) &&
                mIsSessionStarting.compareAndSet(false, true)) {
            Log.i(TAG, "Restarting capture sessions");
            try {
                int template = isVideoMode ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW;
                mPreviewBuilder = mDevice.createCaptureRequest(template);
                List<Surface> surfaces = new ArrayList<>();
                setupSurfaces(getMainCamId(), isVideoMode, mPreviewBuilder, surfaces);
                createCaptureSession(mDevice, surfaces, runnable);

                // If we have two cameras, we have two capture sessions
                if (isDualCameraSetup() && mSecondaryCaptureSession == null) {
                    mSecondaryPreviewBuilder = mSecondaryDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    List<Surface> secondarySurfaces = new ArrayList<>();
                    setupSurfaces(CAMERA_ID_MONO, false, mSecondaryPreviewBuilder, secondarySurfaces);
                    createCaptureSession(mSecondaryDevice, secondarySurfaces, null);
                }
            } catch (CameraAccessException ex) {
                Log.e(TAG, "Failed to start capture session");
                ex.printStackTrace();
                mIsSessionStarting.set(false);
            }
        } else {
            Log.w(TAG, "Not restarting capture session because either the device has been closed, " +
                    "or we are already in the middle of starting a session");
        }
        mDeviceLock.release();
    }

    /**
     * Sends a single, non-repeating request and returns its sequence id, or -1 when the session
     * rejects it. The callback runs on the background handler.
     */
    private int setRequest(String camId, CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        CameraCaptureSession captureSession = isSecondaryCamera(camId) ? mSecondaryCaptureSession : mCaptureSession;
        try {
            return captureSession.capture(request, callback, mHandlerProvider.getBackgroundHandler());
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
            Log.e(TAG, "Error submitting capture request; app might be closing");
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads the main camera's characteristics, picks capture and preview sizes through the
     * controller, stores them in the reader repository and sets up the readers. Device opening
     * waits for the texture view to be ready. With no characteristics, nothing is set up.
     */
    private void setupOutputSizes(int availableWidth, int availableHeight) {
        Log.i(TAG, "Available screen size for preview: " + availableWidth + "x" + availableHeight);
        final CameraCharacteristics characteristics = getCharacteristics(getMainCamId());
        if (characteristics == null) {
            Log.w(TAG, "No camera characteristics to set up output sizes");
            return;
        }

        // Kept for getJpegRotation and getSensorOrientation.
        mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        mSensorActiveArea = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (mSensorActiveArea != null) {
            // Example: an active area of (8,8)-(4008,3008) becomes (0,0)-(4000,3000), with the
            // same size and its origin at zero.
            mSensorActiveArea.offsetTo(0, 0);
        } else {
            Log.w(TAG, "Active sensor area null");
        }

        // The preview size is picked from the capture size and the space available on screen, so
        // the capture size must be chosen first.
        Size captureSize = mController.getStillCaptureSize(map);

        mPreviewSize = mController.getPreviewSize(map, captureSize, availableWidth, availableHeight);

        // Set up capture sizes available to the readers.
        mImageReaderRepository.setCaptureSize(captureSize);
        mImageReaderRepository.setPreviewSize(mPreviewSize);

        // Open the devices once the preview surface is available
        mCameraUiMode.prepareTextureView(mPreviewSize.getWidth(), mPreviewSize.getHeight(), new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                mHandlerProvider.getProcessingHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        openDevices();
                    }
                });
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });

        // The main camera's preview reader is created with true and the mono one with false. Each
        // is created only where isUsingPreviewReaderSurface would route that camera's preview to
        // it.
        if (isUsingPreviewReaderSurface(getMainCamId())) {
            mImageReaderRepository.initPreviewReader(getMainCamId(), true, previewListener);
        }

        if (isUsingPreviewReaderSurface(CAMERA_ID_MONO)) {
            mImageReaderRepository.initPreviewReader(CAMERA_ID_MONO, false, previewListener);
        }

        // YUV frame readers feed yuvListener. They exist for dual and HDR setups, and the mono one
        // only in dual setups.
        if (isDualCameraSetup() || isHdrSetup()) {
            mImageReaderRepository.initYuvFrameReader(getMainCamId(), true, yuvListener);
            if (isDualCameraSetup()) {
                mImageReaderRepository.initYuvFrameReader(CAMERA_ID_MONO, false, yuvListener);
            }
        }

        // No JPEG reader is set up in portrait mode. Slow motion keeps one for its 60 fps
        // session, which the fps toggle may switch to without reopening the mode.
        if (!isPortraitMode()) {
            mImageReaderRepository.initJpegFrameReader(getMainCamId(), jpegListener);
        }

        // The ClearSight processor receives the calibration blob, the reader repository and the
        // save dispatcher. Portrait mode instead sets up its processor with the capture size and
        // calibration.
        if (isClearSightSetup()) {
            ClearSightImageProcessor.getInstance()
                    .init(getCalibrationData(), mImageReaderRepository, mImageSaveDispatcherProvider.getImageSaveDispatcher());
        } else if (isPortraitMode()) {
            mPostProcessorProvider.getPortraitProcessor().init(
                    captureSize.getWidth(),
                    captureSize.getHeight(),
                    1,
                    getCalibrationData());
        }
    }

    /**
     * The session list, when given, gets the preview surface and all of the controller's capture
     * surfaces. The request target gets the preview surface unless this is the secondary camera in
     * video mode, and gets the controller's capture surface only when isVideoMode is true.
     * Example: restartCaptureSessions for mono passes false, so its request targets only the dummy
     * surface.
     */
    private void setupSurfaces(String camId, boolean isVideoMode, @NonNull CaptureRequest.Builder builder,
                               @Nullable List<Surface> allSurfaces) {
        Surface previewSurface = getPreviewSurface(camId);
        if (previewSurface != null) {
            if (allSurfaces != null) {
                allSurfaces.add(previewSurface);
            }
            if (!isSecondaryCamera(camId) || !isVideoMode) {
                builder.addTarget(previewSurface);
            }
        }

        if (allSurfaces != null) {
            allSurfaces.addAll(mController.getAllCaptureSurfaces(camId));
        }

        if (isVideoMode) {
            Surface videoSurface = mController.getCaptureSurface(camId);
            if (videoSurface == null) {
                Log.e(TAG, "No capture surface provided for capture request");
            } else {
                builder.addTarget(videoSurface);
            }
        }
    }

    // Single, burst and video snapshot captures go through here.
    private void submitCapture(String camId, CaptureRequest.Builder builder, boolean burst) {
        // No capture is sent for a camera without a session.
        CameraCaptureSession captureSession = isSecondaryCamera(camId) ? mSecondaryCaptureSession : mCaptureSession;
        if (captureSession == null) {
            return;
        }

        // A YUV reader is used for portrait, ClearSight and HDR captures, and the JPEG reader
        // otherwise. Requests are inserted into the reader before submission, and the reader is
        // also the capture callback, so it can match each result to its request.
        CaptureFrameReader frameReader = mImageReaderRepository.getFrameReader(camId, isYuvCapture());
        try {
            if (burst) {
                List<CaptureRequest> requests = mController.createBurstRequests(builder);
                Log.i(TAG, "Capturing burst shot of " + requests.size() + " images on camera " + camId);
                frameReader.insertRequests(requests);
                captureSession.captureBurst(requests, frameReader, mHandlerProvider.getBackgroundHandler());
            } else {
                Log.i(TAG, "Capturing single image on camera " + camId);
                CaptureRequest request = builder.build();
                frameReader.insertRequest(request);
                captureSession.capture(request, frameReader, mHandlerProvider.getBackgroundHandler());
            }
        } catch (CameraAccessException ex) {
            Log.e(TAG, "Error when submitting capture");
            ex.printStackTrace();
        }
    }

    /**
     * The mono repeating stream is stopped first. Then each open session gets one preview request
     * with the link enable key set to 0, built from a fresh builder.
     */
    private void unlinkBayerMonoCameras() {
        if (mSecondaryCaptureSession != null) {
            try {
                mSecondaryCaptureSession.stopRepeating();
            } catch (CameraAccessException ex) {
                Log.e(TAG, "Error trying to stop Mono stream");
                ex.printStackTrace();
            }
            try {
                CaptureRequest.Builder monoBuilder = mSecondaryDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                setupSurfaces(CAMERA_ID_MONO, false, monoBuilder, null);
                monoBuilder.set(BayerMonoLinkEnableKey, (byte) 0);
                CaptureRequest monoRequest = monoBuilder.build();
                setRequest(CAMERA_ID_MONO, monoRequest, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        if (mCaptureSession != null) {
            try {
                CaptureRequest.Builder bayerBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                setupSurfaces(CAMERA_ID_BAYER, false, bayerBuilder, null);
                bayerBuilder.set(BayerMonoLinkEnableKey, (byte) 0);
                CaptureRequest bayerRequest = bayerBuilder.build();
                setRequest(CAMERA_ID_BAYER, bayerRequest, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a still image.
     *
     * @param burst Whether to capture a burst shot instead of a single image.
     */
    void captureStill(boolean burst) {
        // Holding the lock keeps devices, sessions and the controller from being swapped during
        // submission. ClearSight is prepared before any request goes out, and the main camera's
        // capture is submitted before the mono one.
        mDeviceLock.acquireUninterruptibly();
        // Inform ClearSight that a capture request is being submitted so that it knows how to match up
        // Bayer/Mono images captured in the upcoming session
        if (isClearSightCapture()) {
            ClearSightImageProcessor.getInstance().prepareForCapture();
        }
        captureStill(getMainCamId(), burst);
        if (isDualCameraCapture()) {
            captureStill(CAMERA_ID_MONO, burst);
        }
        mDeviceLock.release();
    }

    /**
     * Sets up the preview request for video recording, restarting the capture session if needed.
     *
     * @param onComplete Dispatched when the video session is ready to go.
     */
    @MainThread
    void captureVideo(Runnable onComplete) {
        // A closed device or a controller that is not a video controller ends the call without
        // running onComplete. When the capture surface is outdated, the whole session is rebuilt
        // with the record template. Otherwise the existing session gets a new record builder,
        // onComplete runs, and restartPreview sends it as the repeating request.
        VideoController videoController = getVideoController();
        if (mDevice == null || videoController == null) {
            Log.w(TAG, "Cannot start video capture because camera has been closed");
            return;
        }

        if (videoController.isCaptureSurfaceOutdated()) {
            restartCaptureSessions(true, onComplete);
        } else {
            // We can re-use the existing session
            try {
                mPreviewBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                videoController.applyPreviewSettings(getMainCamId(), mPreviewBuilder);
                setupSurfaces(getMainCamId(), true, mPreviewBuilder, null);
            } catch (CameraAccessException e) {
                Log.w(TAG, "Failed to create new mPreviewBuilder");
                e.printStackTrace();
                // A fresh RECORD session runs onComplete once it is configured.
                restartCaptureSessions(true, onComplete);
                return;
            }

            onComplete.run();
            restartPreview();
        }
    }

    public void captureVideoSnapshot() {
        // Not offered in high-speed sessions.
        if (isHighSpeedSession()) {
            return;
        }

        Log.i(TAG, "Capturing video snapshot");
        try {
            // Uses the video snapshot template, with the main camera's non-YUV frame reader
            // surface added as a target. submitCapture then sends it as a single capture.
            CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
            mController.applyStillSettings(builder);
            Surface surface = mImageReaderRepository.getFrameReader(getMainCamId(), false).getSurface();
            builder.addTarget(surface);
            submitCapture(getMainCamId(), builder, false);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @MainThread
    public void closeCamera() {
        // The flag is set before waiting for the lock, so opens and onOpened tasks that are still
        // pending bail out.
        mCameraClosed.set(true);

        boolean readLock = false;
        try {
            // If the permit cannot be had within the timeout, sessions and devices are still
            // closed without it, and release is skipped.
            readLock = mDeviceLock.tryAcquire(LOCK_ACQUIRE_WAIT_MS, TimeUnit.MILLISECONDS);
            if (!readLock) {
                Log.w(TAG, "Time out waiting to lock camera closing.");
            }
        } catch (InterruptedException ex) {
            Log.w(TAG, "Interrupted while trying to lock camera closing.");
            ex.printStackTrace();
        }

        closeCaptureSession();

        if (mDevice != null) {
            Log.i(TAG, "Closing camera " + mDevice.getId());
            mDevice.close();
            mDevice = null;
        }
        if (mSecondaryDevice != null) {
            Log.i(TAG, "Closing camera " + mSecondaryDevice.getId());
            mSecondaryDevice.close();
            mSecondaryDevice = null;
        }
        // Characteristics are fetched again after the next open.
        mCameraCharacteristicsCache.clear();

        if (readLock) {
            mDeviceLock.release();
        }

        // The allocation is destroyed only after it has received a buffer. RenderScript state
        // errors on teardown are ignored.
        if (mMonoDummyAllocation != null && mMonoDummyAllocationUsed) {
            try {
                mMonoDummyAllocation.setOnBufferAvailableListener(null);
                mMonoDummyAllocation.destroy();
                mMonoDummyAllocation = null;
                mMonoDummyAllocationUsed = false;
            } catch (RSInvalidStateException ex) {
                // Do nothing
            }
        }

        if (mImageReaderRepository != null) {
            mImageReaderRepository.releasePreviewReaders();
        }
    }

    @Nullable
    byte[] getCalibrationData() {
        CameraCharacteristics chars = getCharacteristics(CAMERA_ID_BAYER);
        if (chars != null) {
            return chars.get(OTP_CALIBRATION_DATA);
        }
        return null;
    }

    @CaptureType
    int getCaptureType() {
        return mCaptureType.get();
    }

    @Nullable
    CameraCharacteristics getCharacteristics(String currentCameraId) {
        try {
            CameraCharacteristics cameraCharacteristics = mCameraCharacteristicsCache.get(currentCameraId);
            if (cameraCharacteristics == null) {
                cameraCharacteristics = mCameraManager.getCameraCharacteristics(currentCameraId);
                mCameraCharacteristicsCache.put(currentCameraId, cameraCharacteristics);
            }
            return cameraCharacteristics;
        } catch (CameraAccessException | IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Unable to obtain camera characteristics for camera id: " + currentCameraId);
            onCameraFailed(ex instanceof CameraAccessException
                    ? CameraErrorResolver.getStateErrorCode(((CameraAccessException) ex).getReason())
                    : 5);
        }
        return null;
    }

    @NonNull
    public ImageReaderRepository getImageReaderRepository() {
        return mImageReaderRepository;
    }

    /**
     * Uses the screen rotation last stored through the constructor or setScreenRotation.
     */
    int getJpegRotation() {
        return getJpegRotation(mScreenRotation.get());
    }

    int getJpegRotation(int screenRotation) {
        return getImageRotation(mSensorOrientation, screenRotation, isFrontCamera());
    }

    @Nullable
    String getMainCamId() {
        synchronized (mCameraInfoLock) {
            return mCameraInfo != null ? mCameraInfo.cameraId : null;
        }
    }

    /**
     * Only the mono id in a dual setup maps to the secondary builder. Every other id maps to the
     * primary one.
     */
    CaptureRequest.Builder getPreviewBuilder(String camId) {
        return isSecondaryCamera(camId) ? mSecondaryPreviewBuilder : mPreviewBuilder;
    }

    @Nullable
    Rect getSensorActiveArea() {
        return mSensorActiveArea;
    }

    int getSensorOrientation() {
        return mSensorOrientation;
    }

    float getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * The dual check is needed because a dual setup is only ready once both sessions exist.
     */
    public boolean isCaptureSessionStarted() {
        boolean started = mCaptureSession != null;
        if (isDualCameraSetup()) {
            // When using two cameras, both sessions must be valid
            started &= mSecondaryCaptureSession != null;
        }
        return started;
    }

    boolean isClearSightCapture() {
        return getCaptureType() == CaptureType.CLEARSIGHT;
    }

    /**
     * True exactly in MODE_STILL, which also makes it a dual and HDR setup.
     */
    public boolean isClearSightSetup() {
        return getModeId() == CameraInfo.MODE_STILL;
    }

    /**
     * Only these two capture types also capture on the mono camera.
     */
    boolean isDualCameraCapture() {
        int captureType = getCaptureType();
        return captureType == CaptureType.CLEARSIGHT || captureType == CaptureType.PORTRAIT;
    }

    /**
     * Dual means ClearSight or portrait.
     */
    boolean isDualCameraSetup() {
        return isClearSightSetup()
                || isPortraitMode();
    }

    boolean isFrontCamera() {
        return CAMERA_ID_FRONT.equals(getMainCamId());
    }

    boolean isHdrCapture() {
        return getCaptureType() == CaptureType.HDR;
    }

    /**
     * The still, front still and mono modes count as HDR setups. They get a YUV reader, and may
     * route preview through a preview reader.
     */
    boolean isHdrSetup() {
        switch (getModeId()) {
            case CameraInfo.MODE_STILL:
            case CameraInfo.MODE_STILL_FRONT:
            case CameraInfo.MODE_MONO:
                return true;
            default:
                return false;
        }
    }

    boolean isHighSpeedSession() {
        return mIsHighSpeedSession.get();
    }

    boolean isPortraitMode() {
        return getModeId() == CameraInfo.MODE_PORTRAIT;
    }

    /**
     * Outside a dual setup, the id "2" routes to the primary device, session and builder.
     */
    boolean isSecondaryCamera(String camId) {
        return CAMERA_ID_MONO.equals(camId) && isDualCameraSetup();
    }

    boolean isSecondarySessionOpen() {
        return mSecondaryCaptureSession != null;
    }

    boolean isSlowmoMode() {
        return getModeId() == CameraInfo.MODE_SLOWMO;
    }

    boolean isUsingPreviewReaderSurface() {
        return isUsingPreviewReaderSurface(getMainCamId());
    }

    boolean isYuvCapture() {
        int captureType = getCaptureType();
        return captureType == CaptureType.PORTRAIT || captureType == CaptureType.CLEARSIGHT
                || captureType == CaptureType.HDR;
    }

    /**
     * Switches to the given camera mode and sets up its output sizes.
     *
     * @param cameraInfo The mode to open.
     * @param initialDisplayX The available width for the preview.
     * @param initialDisplayY The available height for the preview.
     * @param captureOnLoad Passed on to the mode factory.
     */
    @MainThread
    CameraController openMode(@NonNull CameraInfo cameraInfo, int initialDisplayX, int initialDisplayY, boolean captureOnLoad) {
        mCaptureStateManager.blockingTeardown(this, ClearSightImageProcessor.getInstance());
        mImageReaderRepository.releaseCaptureReaders();
        mDeviceLock.acquireUninterruptibly();

        synchronized (mCameraInfoLock) {
            mCameraInfo = cameraInfo;
        }
        mController = null;
        mController = CameraModeFactory.instantiateMode(mCameraUiMode.mMain, mCaptureStateManager,
                mBurstShotController, mPostProcessorProvider, mCameraUiMode, this, cameraInfo, captureOnLoad);

        mDeviceLock.release();

        setupOutputSizes(initialDisplayX, initialDisplayY);
        return mController;
    }

    @MainThread
    void restartCaptureSessions() {
        restartCaptureSessions(false, null);
    }

    /**
     * The builders must exist, which means restartCaptureSessions has run. Both cameras get their
     * repeating requests before the UI is unlocked.
     */
    void restartPreview() {
        CaptureRequest previewRequest = mPreviewBuilder.build();
        setRepeatingRequest(getMainCamId(), previewRequest, mController.getPreviewCallback(getMainCamId()));
        if (isDualCameraSetup()) {
            previewRequest = mSecondaryPreviewBuilder.build();
            setRepeatingRequest(CAMERA_ID_MONO, previewRequest, mController.getPreviewCallback(CAMERA_ID_MONO));
        }
        mCameraUiMode.unlockUi();
    }

    /**
     * A request carrying an active AF or AE trigger, or the link enable key set to 1, is sent once
     * so it does not repeat every frame. Example: an AF trigger of START goes through setRequest,
     * while an IDLE trigger becomes the repeating request. Either way the built request is
     * returned.
     */
    CaptureRequest sendPreviewRequest(String camId) {
        CaptureRequest previewRequest = getPreviewBuilder(camId).build();
        PreviewCallback callback = mController.getPreviewCallback(camId);
        Integer afTrigger = previewRequest.get(CaptureRequest.CONTROL_AF_TRIGGER);
        Integer aeTrigger = previewRequest.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        Byte monoLinkEnable = previewRequest.get(BayerMonoLinkEnableKey);
        if ((afTrigger != null && afTrigger != CaptureRequest.CONTROL_AF_TRIGGER_IDLE) ||
                (aeTrigger != null && aeTrigger != CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE) ||
                (monoLinkEnable != null && monoLinkEnable == 1)) {
            Log.i(TAG, "Firing new trigger for camera " + camId + " with AF set to " + afTrigger +
                    ", AE set to " + aeTrigger);
            setRequest(camId, previewRequest, callback);
        } else {
            setRepeatingRequest(camId, previewRequest, callback);
        }
        return previewRequest;
    }

    void setCameraUiMode(@NonNull CameraUiMode cameraUiMode) {
        mCameraUiMode = cameraUiMode;
    }

    void setCaptureType(@CaptureType int captureType) {
        mCaptureType.set(captureType);
    }

    void setIsHighSpeedSession(boolean highSpeedSession) {
        mIsHighSpeedSession.set(highSpeedSession);
    }

    synchronized void setOnCameraFailedListener(@Nullable OnCameraFailedListener listener) {
        mCameraFailedListener = listener;
    }

    /**
     * Sets a parameter used by the preview/repeating capture request.
     */
    <T> void setPreviewParam(String camId, CaptureRequest.Key<T> param, T value) {
        // The change only takes effect on the next request built from this builder.
        getPreviewBuilder(camId).set(param, value);
    }

    /**
     * Sets a parameter used by the preview/repeating capture request and applies it immediately.
     */
    <T> CaptureRequest setPreviewParamAndSend(String camId, CaptureRequest.Key<T> param, T value) {
        setPreviewParam(camId, param, value);
        return sendPreviewRequest(camId);
    }

    /**
     * In high-speed sessions the request is expanded by createHighSpeedRequestList and repeated as
     * a burst. The session must then be a constrained high-speed one. Returns the sequence id, or
     * -1 when there is no session or it rejects the request.
     */
    int setRepeatingRequest(String camId, CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        CameraCaptureSession captureSession = isSecondaryCamera(camId) ? mSecondaryCaptureSession : mCaptureSession;
        if (captureSession != null) {
            try {
                if (isHighSpeedSession()) {
                    CameraConstrainedHighSpeedCaptureSession slowmoSession =
                            (CameraConstrainedHighSpeedCaptureSession) captureSession;
                    List<CaptureRequest> requests = slowmoSession.createHighSpeedRequestList(request);
                    return slowmoSession.setRepeatingBurst(requests, callback, mHandlerProvider.getBackgroundHandler());
                }
                return captureSession.setRepeatingRequest(request, callback, mHandlerProvider.getBackgroundHandler());
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                Log.e(TAG, "Error submitting repeating request; app might be closing");
                ex.printStackTrace();
            }
        } else {
            Log.w(TAG, "Cannot submit repeating request because capture session " + camId + " is null");
        }
        return -1;
    }

    public void setScreenRotation(int newRotation) {
        mScreenRotation.set(newRotation);
    }

    void setZoomLevel(float zoomLevel) {
        mZoomLevel = zoomLevel;
    }

    void setZslInHal(boolean enabled) {
        Log.d(TAG, "Setting ZSL in HAL enabled: " + enabled);
        // Read by getCaptureBuilder, and applied only to dual-camera captures on API 26 and up.
        mZslInHal = enabled;
    }

    /**
     * A missing session is skipped. Errors from a closing session are only logged.
     */
    void stopRepeating(String cameraId) {
        try {
            CameraCaptureSession captureSession = isSecondaryCamera(cameraId) ? mSecondaryCaptureSession : mCaptureSession;
            if (captureSession != null) {
                captureSession.stopRepeating();
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Error trying to stop preview for camera " + cameraId);
            e.printStackTrace();
        }
    }

    @MainThread
    void stopVideoCapture(boolean initPreview) {
        if (initPreview) {
            restartCaptureSessions();
        } else {
            closeCaptureSession();
        }
    }

    /**
     * A concurrent map, so lookups and the clear in closeCamera from different threads do not
     * corrupt it.
     */
    private Map<String, CameraCharacteristics> mCameraCharacteristicsCache = new ConcurrentHashMap<>();
    private final Semaphore mDeviceLock;
    /**
     * Written by setZslInHal and read when building capture requests.
     */
    private boolean mZslInHal;

    /*
     * FRAME LISTENERS
     */

    private CaptureFrameReader.FrameListener yuvListener = new CaptureFrameReader.FrameListener() {
        @Override
        public void onFrameAvailable(CaptureFrame frame) {
            // Routing by capture type. YUV frames of other types are dropped.
            switch (frame.getCaptureType()) {
                case CaptureType.CLEARSIGHT:
                    ClearSightImageProcessor.getInstance().onYuvFrameAvailable(frame);
                    break;
                case CaptureType.HDR:
                    mPostProcessorProvider.getHdrProcessor().onFrameAvailable(frame);
                    break;
                case CaptureType.PORTRAIT:
                    mPostProcessorProvider.getPortraitProcessor().onFrameAvailable(frame);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Given to the main camera's JPEG frame reader in setupOutputSizes.
     */
    private CaptureFrameReader.FrameListener jpegListener = new CaptureFrameReader.FrameListener() {
        @Override
        public void onFrameAvailable(CaptureFrame frame) {
            // ClearSight JPEGs go to ClearSight. All other types are saved directly.
            switch (frame.getCaptureType()) {
                case CaptureType.CLEARSIGHT:
                    ClearSightImageProcessor.getInstance().onJpegFrameAvailable(frame);
                    break;
                default:
                    mImageSaveDispatcherProvider.getImageSaveDispatcher().saveImage(frame, false);
            }
        }
    };

    /**
     * Given to the preview readers in setupOutputSizes. Each image goes to the current
     * controller's onPreviewImageAvailable.
     */
    private SelfClosingImageReader.ImageListener previewListener = new SelfClosingImageReader.ImageListener() {
        @Override
        public void onImageAvailable(SelfClosingImageReader reader) {
            ((StillController) mController).onPreviewImageAvailable(reader);
        }
    };

    /*
     * CAMERADEVICE.STATECALLBACK
     */

    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        @WorkerThread
        public void onDisconnected(@NonNull final CameraDevice device) {
            Log.w(TAG, "Disconnected from camera " + device.getId() + "; closing camera");
            releaseOpenPermit();
            mForegroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
        }

        @Override
        @WorkerThread
        public void onError(@NonNull final CameraDevice device, final int errorCode) {
            // The device error code is passed on as is, without going through CameraErrorResolver.
            // onCameraFailed marks the camera closed before the permit is returned.
            Log.e(TAG, "Error code " + errorCode + " for camera: " + device.getId());
            onCameraFailed(errorCode);

            // Release the camera lock if an open still holds it.
            releaseOpenPermit();
        }

        @Override
        @WorkerThread
        public void onOpened(@NonNull final CameraDevice device) {
            final String id = device.getId();
            Log.i(TAG, "Opened camera " + id);
            // In a dual setup the mono device goes into the secondary field. Any other device
            // becomes the primary one.
            if (isSecondaryCamera(id)) {
                mSecondaryDevice = device;
            } else {
                mDevice = device;
            }
            // Returns the permit, if openDevice kept one for this open.
            releaseOpenPermit();
            mForegroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // closeCamera or a failure may have happened since the device opened. In that
                    // case no sessions are started.
                    if (mCameraClosed.get()) {
                        return;
                    }

                    CameraCharacteristics characteristics = getCharacteristics(id);
                    if (characteristics == null) {
                        return;
                    }
                    // The controller is told about each opened camera, mono included, before
                    // session setup.
                    mController.onCameraOpened(id, characteristics);

                    // Skip rest of this callback when handling the secondary camera.
                    if (isSecondaryCamera(id)) {
                        // Sessions are started once, from the primary camera.
                        // restartCaptureSessions itself waits for the secondary device in dual
                        // setups.
                        return;
                    }

                    // Do this before creating the capture sessions.
                    mCameraUiMode.onCameraOpened();

                    // Skip restarting here if the video controller will initiate a record session itself.
                    if ((getVideoController() == null || !getVideoController().willInitiateRecordSession())) {
                        restartCaptureSessions();
                    }
                }
            });
        }
    };

}
