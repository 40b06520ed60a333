/*
 * Records video from a camera session into a file through an Android MediaRecorder whose input
 * surface is one of the session's outputs, and drives the record, pause and stop flow from shutter
 * events. A CamcorderProfileWithFps built from a resolution id sets the encoder size, bit rate and
 * capture and playback frame rates. getCaptureSurface rebuilds and prepares the recorder whenever
 * that profile or the rotation changes. onShutterReleased toggles between startRecording and
 * stopRecording, which share the recorder and the atomic flags mRecordingSetupDone,
 * mMediaRecorderStarted and mClosed. A finished file goes back to the caller as an activity result
 * for launch type 2 with a matching URI, and is otherwise handed to the media scanner. Starting
 * the recorder is deferred twice: first until the camera's captureVideo callback runs, then by a
 * delay on the main looper, so mClosed is checked again at each step.
 */
package com.brivodor.klik;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.brivodor.klik.camera.CaptureType;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaProviderManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Video-mode controller: it adds video request settings, exposes the recorder surface plus a
 * frame-reader surface as capture outputs, and owns the MediaRecorder, its output file descriptor,
 * the audio focus and do-not-disturb changes, and a cleanup handler that lives for the length of
 * one recording.
 */
public class VideoController extends CameraController {
    /**
     * Of the defined resolutions only VIDEO_720P_120FPS (4 × 30 = 120 fps) reaches this, so it is
     * the only one that turns on a high-speed session in slow-motion mode.
     */
    private static final int HIGH_SPEED_FPS_THRESHOLD = 120;  // video recording with fps at or above this threshold is handled like slow motion
    public static final int VIDEO_HD = 0;  // corresponds to QUALITY_1080P
    public static final int VIDEO_HD_60 = 1;  // corresponds to QUALITY_1080P
    public static final int VIDEO_4K = 2;  // corresponds to QUALITY_2160P
    public static final int VIDEO_720P_120FPS = 3;  // corresponds to QUALITY_720P

    public static final String SETTINGS_VIDEO_RESOLUTION = "VideoResolution";
    public static final String SETTINGS_SLOWMO_RESOLUTION = "SlowmoResolution";
    /**
     * Candidates for normal video, checked in this order by getAvailableResolutions, so its result
     * keeps this order.
     */
    private static final int[] VIDEO_RESOLUTIONS = {VIDEO_HD, VIDEO_HD_60, VIDEO_4K};
    /**
     * Choices cycled by changeSlowmoFps in slow-motion mode: 120 fps at 720p, or 60 fps at 1080p,
     * which stays in a normal (non-high-speed) session.
     */
    private static final int[] HIGH_SPEED_RESOLUTIONS = {VIDEO_720P_120FPS, VIDEO_HD_60};

    // Tag used for logging
    private static final String TAG = "KLIK>" + VideoController.class.getSimpleName();
    private static final boolean LOGGING = false;

    private static final int DEFAULT_DELAY_MS = 200;
    /**
     * Used only to pick the error message when MediaRecorder.start fails: at or below 16 MB free,
     * the toast reports lack of space.
     */
    private static final long MIN_AVAILABLE_SPACE_BYTES = 16 * 1024 * 1024; // 16MB
    private static final int REGULAR_FPS = 30;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Both tables are keyed by the VIDEO_* ids; a missing key would give 0 from
     * SparseIntArray.get, so every id used in a profile must appear in both.
     */
    private static final SparseIntArray RESOLUTION_ID_TO_QUALITY = new SparseIntArray();
    private static final SparseIntArray RESOLUTION_ID_TO_FPS = new SparseIntArray();
    static {
        RESOLUTION_ID_TO_QUALITY.put(VIDEO_HD, CamcorderProfile.QUALITY_1080P);
        RESOLUTION_ID_TO_QUALITY.put(VIDEO_HD_60, CamcorderProfile.QUALITY_1080P);
        RESOLUTION_ID_TO_QUALITY.put(VIDEO_4K, CamcorderProfile.QUALITY_2160P);
        RESOLUTION_ID_TO_QUALITY.put(VIDEO_720P_120FPS, CamcorderProfile.QUALITY_720P);
        RESOLUTION_ID_TO_FPS.put(VIDEO_HD, REGULAR_FPS);
        RESOLUTION_ID_TO_FPS.put(VIDEO_HD_60, REGULAR_FPS * 2);
        RESOLUTION_ID_TO_FPS.put(VIDEO_4K, REGULAR_FPS);
        RESOLUTION_ID_TO_FPS.put(VIDEO_720P_120FPS, REGULAR_FPS * 4);
    }

    private final PreviewCallback mPreviewCallback;

    /**
     * -1 marks "no recorder configured yet", so isCaptureSurfaceOutdated reports a change against
     * the first rotation read.
     */
    private int mConfiguredRotation = -1;
    private boolean mIsConfigured;
    /**
     * Profile currently requested; replaced with a new object on every setCamcorderProfile call,
     * even for the same id.
     */
    private CamcorderProfileWithFps mProfile;
    /**
     * Profile the recorder was last prepared with; compared by reference with mProfile to decide
     * whether to reconfigure.
     */
    private CamcorderProfileWithFps mConfiguredProfile;
    /**
     * Owned here: opened for a caller-supplied URI in configureMediaRecorder and closed before
     * reopening and in onClose.
     */
    private ParcelFileDescriptor mFileDescriptor;
    private NotificationManager mNotificationManager;
    /**
     * True only while this class has changed the interruption filter, so releaseAudioFocus
     * restores ALL only after it was the one that lowered it.
     */
    private boolean mInterruptionFilterSet;

    // Video recording state.
    // Contains Camera and Media objects required for video recording.
    private MediaRecorder mMediaRecorder;
    private Uri mSaveUri;
    private CleanupUncaughtExceptionHandler mSaveRecordingHandler = null;
    /**
     * Whether a recording has been started by startRecording() and not stopped yet.
     * @see VideoController#mMediaRecorderStarted
     */
    private AtomicBoolean mRecordingSetupDone;
    // MediaRecorder#start() has been called
    private AtomicBoolean mMediaRecorderStarted;
    /**
     * Reset at every start; flipped only after a pause or resume call succeeds.
     */
    private boolean mMediaRecorderPaused;
    // Closed flag for cleaning up resource
    private AtomicBoolean mClosed;
    /**
     * When true, onCameraOpened starts a recording straight away through onShutterReleased.
     */
    private final boolean mCaptureOnLoad;

    /**
     * Main-looper handler; it carries the delayed recorder start and the capture animation, and
     * onClose clears all its pending work.
     */
    private final Handler mForegroundHandler = new Handler(Looper.getMainLooper());
    /**
     * Flashes the preview overlay: the animation is shown, then hidden 150 ms later by a second
     * posted runnable.
     */
    private Runnable mCaptureAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mCameraUiMode.getPreviewOverlay().showCaptureAnimation(true);
            mForegroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCameraUiMode.getPreviewOverlay().showCaptureAnimation(false);
                }
            }, 150L);
        }
    };
    /**
     * Set on the frame reader in onCameraOpened (outside high-speed sessions); each capture it
     * starts posts the flash animation to the main looper.
     */
    private CameraCaptureSession.CaptureCallback mVideoSnapshotCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            mForegroundHandler.post(mCaptureAnimationRunnable);
        }
    };
    private String mCameraId;
    private boolean mCameraHasStabilization;

    /**
     * The initial profile comes from the resolution id returned by cameraUiMode.updateResolution,
     * and in slow-motion mode the fps icon is set from that profile's capture rate.
     */
    public VideoController(@NonNull MainActivity activity,
                           @NonNull CameraUiMode cameraUiMode,
                           @NonNull Camera camera,
                           @NonNull CameraInfo info,
                           boolean captureOnLoad) {
        super(activity, camera, cameraUiMode);
        Log.d(TAG, "Instantiating VideoController");
        mCaptureOnLoad = captureOnLoad;
        mCameraId = info.cameraId;
        mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mRecordingSetupDone = new AtomicBoolean();
        mMediaRecorderStarted = new AtomicBoolean();
        mClosed = new AtomicBoolean();

        // Debug-stat display for ISO and exposure follows the debug-stats setting read at
        // construction.
        mPreviewCallback = new PreviewCallback(info.cameraId, mCamera, mCameraUiMode, this);
        final boolean showDebugStats = mActivity.getSettings().isDebugStatsOn();
        mPreviewCallback.setIsoStatEnabled(showDebugStats);
        mPreviewCallback.setExposureStatEnabled(showDebugStats);
        setCamcorderProfile(mCameraUiMode.updateResolution(info));
        if (camera.isSlowmoMode()) {
            mCameraUiMode.setSlowmoFpsIcon(mProfile.captureRate);
        }
    }

    /**
     * Returns the ids from VIDEO_RESOLUTIONS that both have a CamcorderProfile for this camera and
     * fit inside at least one AE target fps range; e.g. with ranges [15,30] and [30,30], VIDEO_HD
     * (30 fps) passes and VIDEO_HD_60 (60 fps) does not. With null characteristics the result is
     * an empty array. cameraId must parse as an integer.
     */
    @NonNull
    public static int[] getAvailableResolutions(String cameraId, @Nullable CameraCharacteristics characteristics) {
        int[] availableRes = new int[VIDEO_RESOLUTIONS.length];
        int numAvailableRes = 0;
        int id = Integer.valueOf(cameraId);

        if (characteristics != null) {
            for (int res : VIDEO_RESOLUTIONS) {
                if (CamcorderProfile.hasProfile(id, RESOLUTION_ID_TO_QUALITY.get(res))) {
                    Range[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    for (Range range:ranges) {
                        // The first range containing the id's fps is enough; break keeps an id
                        // from being added twice.
                        if (range.contains(RESOLUTION_ID_TO_FPS.get(res))) {
                            availableRes[numAvailableRes++] = res;
                            break;
                        }
                    }
                }
            }
        } else {
            Log.w(TAG, "Null CameraCharacteristics provided");
        }

        // Trims the array to the number of ids that passed, e.g. two of three gives a length-2
        // array.
        availableRes = Arrays.copyOf(availableRes, numAvailableRes);
        return availableRes;
    }

    /**
     * Called once the recorder has started. It asks for transient audio focus with no listener;
     * failure is only logged.
     */
    private void requestAudioFocus() {
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.v(TAG, "Audio focus request failed");
        }
        // Do-not-disturb is narrowed to alarms only when the app has policy access and the filter
        // is still ALL, so a filter the user chose is left alone.
        if ((mNotificationManager.isNotificationPolicyAccessGranted())
                && (mNotificationManager.getCurrentInterruptionFilter() ==
                NotificationManager.INTERRUPTION_FILTER_ALL)) {
            Log.i(TAG, "turn on dnd mode");
            mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
            mInterruptionFilterSet = true;
        }
    }

    /**
     * Called from stopRecording; it undoes requestAudioFocus, restoring the ALL filter only when
     * mInterruptionFilterSet shows that filter was changed here.
     */
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        if (am.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.v(TAG, "Audio focus release failed");
        }

        if ((mNotificationManager.isNotificationPolicyAccessGranted())
                && mInterruptionFilterSet) {
            Log.i(TAG, "turn off dnd mode");
            mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            mInterruptionFilterSet = false;
        }
    }

    /**
     * Close errors are only printed; the field is cleared in any case, so repeat calls do nothing.
     */
    private void closeFileDescriptor() {
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileDescriptor = null;
        }
    }

    /**
     * release=true frees the recorder for good (onClose); otherwise reset returns it to the idle
     * state so configureMediaRecorder can set it up again.
     */
    private void resetMediaRecorder(boolean release) {
        if (mMediaRecorder != null) {
            if (release) {
                mMediaRecorder.release();
            } else {
                mMediaRecorder.reset();
            }
        }

        // A zero-length output file left by a recording that never wrote data is deleted, unless
        // it is the URI the launch config supplied; a SecurityException is logged and ignored.
        if (mSaveUri != null && !mSaveUri.equals(mActivity.getLaunchConfig().getUri())) {
            File savedFile = new File(mSaveUri.getPath());
            if (savedFile.length() == 0) {
                try {
                    savedFile.delete();
                } catch (SecurityException e) {
                    Log.d(TAG, "Not permitted to delete empty file at " + savedFile.getAbsolutePath());
                }
            }
        }
        // Clearing this makes the next getCaptureSurface call reconfigure the recorder.
        mIsConfigured = false;
    }

    /**
     * Derives recorder settings from a resolution id: captureRate is how fast the camera delivers
     * frames, videoFrameRate how fast the file plays them back, and camcorderProfile supplies
     * size, format, audio settings and the base bit rate.
     */
    private class CamcorderProfileWithFps {
        int resolutionId;
        int captureRate;
        int videoFrameRate;
        CamcorderProfile camcorderProfile;

        CamcorderProfileWithFps(String cameraId, int resolutionId, boolean isConstHighSpeedMode) {
            this.resolutionId = resolutionId;
            this.captureRate = RESOLUTION_ID_TO_FPS.get(resolutionId);
            // In slow-motion mode playback is fixed at 30 fps, so 120 fps capture plays 4× slower
            // and 60 fps capture 2× slower; otherwise both rates match.
            this.videoFrameRate = isConstHighSpeedMode ? REGULAR_FPS : captureRate;
            this.camcorderProfile = CamcorderProfile.get(Integer.valueOf(cameraId), RESOLUTION_ID_TO_QUALITY.get(resolutionId));
        }

        public Range<Integer> getCaptureFpsRange() {
            return new Range<>(captureRate, captureRate);
        }

        /**
         * Scales the profile's bit rate by the playback rate over the profile's rate, e.g.
         * 10,000,000 at a profile rate of 30 with videoFrameRate 60 gives 20,000,000. The multiply
         * runs before the integer divide, so nothing is truncated early.
         */
        public int getVideoBitRate() {
            return camcorderProfile.videoBitRate * videoFrameRate / camcorderProfile.videoFrameRate;
        }

        /**
         * Audio plus video rate, multiplied by the slow-motion factor; e.g. capture 120 and
         * playback 30 gives integer 4, while normal recording gives 1.
         */
        public int getBytesSavedPerSecond() {
            return (camcorderProfile.audioBitRate + getVideoBitRate()) * (captureRate / videoFrameRate);
        }

        public int getWidth() {
            return camcorderProfile.videoFrameWidth;
        }

        public int getHeight() {
            return camcorderProfile.videoFrameHeight;
        }

        /**
         * True only up to 1920×1080 at 30 fps or less; e.g. VIDEO_HD qualifies and VIDEO_HD_60
         * does not because its 60 fps exceeds 30.
         */
        public boolean isStabilizationSupported() {
            return getWidth() <= 1920 && getHeight() <= 1080 && captureRate <= 30;
        }
    }

    /**
     * Every call replaces mProfile with a new object, which isCaptureSurfaceOutdated then sees as
     * a change.
     */
    private void setCamcorderProfile(int resolutionId) {
        mProfile = new CamcorderProfileWithFps(mCameraId, resolutionId, mCamera.isSlowmoMode());
        // The high-speed session is used only for slow motion at 120 fps or more; slow motion at
        // 60 fps records in a normal session with the capture rate set on the recorder.
        mCamera.setIsHighSpeedSession(mCamera.isSlowmoMode() && mProfile.captureRate >= HIGH_SPEED_FPS_THRESHOLD);
    }

    /**
     * Video mode issues no burst captures, so the list is always empty.
     */
    @Override
    @NonNull
    public List<CaptureRequest> createBurstRequests(@NonNull CaptureRequest.Builder builder) {
        return new ArrayList<>();
    }

    @Override
    public void applyPreviewSettings(@NonNull String cameraId, @NonNull CaptureRequest.Builder builder) {
        super.applyPreviewSettings(cameraId, builder);
        applyVideoSettings(builder);
    }

    /**
     * Stills taken during video carry the latest preview parameters and a NORMAL capture-type tag,
     * and the camera is told the same type.
     */
    @Override
    public void applyStillSettings(@NonNull CaptureRequest.Builder builder) {
        super.applyStillSettings(builder);
        mPreviewCallback.applyLatestParams(builder);

        CaptureRequestTag tag = new CaptureRequestTag();
        tag.mCaptureType = CaptureType.NORMAL;
        builder.setTag(tag);
        mCamera.setCaptureType(CaptureType.NORMAL);
    }

    /**
     * Added to every preview request via applyPreviewSettings.
     */
    private void applyVideoSettings(@NonNull CaptureRequest.Builder b) {
        b.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);

        // Only rates above 30 pin the AE range (e.g. 60 gives [60,60]); at 30 fps the default AE
        // range is kept.
        if (mProfile.captureRate > REGULAR_FPS) {
            b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mProfile.getCaptureFpsRange());
        }
        // Stabilization needs both camera support, found in onCameraOpened, and a profile of at
        // most 1080p at 30 fps.
        if (mCameraHasStabilization && mProfile.isStabilizationSupported()) {
            b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        }
    }

    /**
     * Gets the MediaRecorder input Surface, configuring the recorder first if needed.
     * @param cameraId id of the camera.
     * @return output surface, or null if the MediaRecorder is not ready
     */
    @Override
    @Nullable
    public Surface getCaptureSurface(String cameraId) {
        // Set up media recorder if the config changes.
        if (isCaptureSurfaceOutdated()) {
            configureMediaRecorder();
        }
        try {
            // If prepare failed in configureMediaRecorder, getSurface throws IllegalStateException
            // and the caller gets null.
            return mMediaRecorder.getSurface();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Tried to get surface of MediaRecorder but it is not ready");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null recorder surface is left out, so in a high-speed session the list can be empty.
     */
    @Override
    public List<Surface> getAllCaptureSurfaces(String cameraId) {
        List<Surface> list = new ArrayList<>();
        Surface videoSurface = getCaptureSurface(cameraId);
        if (videoSurface != null) {
            list.add(videoSurface);
        }
        // The frame reader output surface is only added outside of high speed sessions.
        if (!mCamera.isHighSpeedSession()) {
            CaptureFrameReader frameReader = mCamera.getImageReaderRepository().getFrameReader(cameraId, false);
            list.add(frameReader.getSurface());
        }
        return list;
    }

    @NonNull
    @Override
    public Size getPreviewSize(@NonNull StreamConfigurationMap map, @NonNull Size screenOrientedScreenResolution,
                               int jpegOrientation, int desiredHeight) {
        // Preview height is capped at 1280 however large the request.
        int maxHeight = Math.min(desiredHeight, 1280);
        // A high-speed session only accepts sizes the stream map lists for the profile's fixed fps
        // range, so candidates come from there rather than from all SurfaceTexture sizes.
        final Size[] supportedSizes = mCamera.isHighSpeedSession()
                ? map.getHighSpeedVideoSizesFor(mProfile.getCaptureFpsRange())
                : map.getOutputSizes(SurfaceTexture.class);
        return Utils.chooseOptimalSize(supportedSizes, maxHeight, jpegOrientation, screenOrientedScreenResolution);
    }

    @NonNull
    @Override
    public PreviewCallback getPreviewCallback(@NonNull String cameraId) {
        return mPreviewCallback;
    }

    /**
     * Reports the captureOnLoad flag given at construction.
     */
    public boolean willInitiateRecordSession() {
        return mCaptureOnLoad;
    }

    /**
     * Invoked when our view is no longer the priority use case of the camera.
     * This method should undo the effects of {@link CameraController#onCameraOpened(String, CameraCharacteristics)},
     * as this object is discarded after this.
     */
    @Override
    @MainThread
    public void onClose() {
        // Runs before the closed check so any pending delayed recorder start or animation is
        // dropped even on a repeat call.
        mForegroundHandler.removeCallbacksAndMessages(null);
        // getAndSet makes the rest run once per open; onCameraOpened clears the flag again.
        if (mClosed.getAndSet(true)) {
            // We have already closed
            return;
        }
        Log.d(TAG, "VideoController onClose");

        // A recording in progress, or still waiting to start, is stopped with keepActivityOpen
        // false; that value is passed on to the camera's stopVideoCapture.
        if (mRecordingSetupDone.get()) {
            stopRecording(false);
        }
        if (mMediaRecorder != null) {
            // When destroyed, release the MediaRecorder
            resetMediaRecorder(true);
            mMediaRecorder = null;
        }

        closeFileDescriptor();

        mCameraUiMode.onPreviewStopped();
        mCameraUiMode.setFlashIcon(mCameraUiMode.getFlashModeFromSettings());

        // ensure low-speed when leaving slomo
        mCamera.setIsHighSpeedSession(false);
    }

    /**
     * Called when camera (session) is opened
     *
     * @param id     id of the camera just opened. Never null.
     * @param chars camera characteristics of the camera just opened. Never null.
     */
    @Override
    @MainThread
    public void onCameraOpened(@NonNull String id, @NonNull CameraCharacteristics chars) {
        // Clearing the closed flag lets startRecording and its delayed runnables proceed for this
        // session.
        super.onCameraOpened(id, chars);
        mClosed.set(false);
        // show torch icon
        boolean flashSupported = mPreviewCallback.isFlashSupported();
        mCameraUiMode.showFlashToggle(flashSupported);
        if (flashSupported) {
            boolean isOn = mCameraUiMode.getFlashModeFromSettings() == PreviewCallback.ALWAYS_FLASH;
            mPreviewCallback.setTorchOn(isOn);
            mCameraUiMode.setFlashIcon(isOn ? PreviewCallback.ALWAYS_FLASH : PreviewCallback.NO_FLASH);
        }

        // Query video stabilization capabilities
        mCameraHasStabilization = false;
        // Stabilization counts as available only if ON appears among the reported modes; a null
        // array leaves it off.
        int[] videoStab = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (videoStab != null) {
            for (int mode : videoStab) {
                if (mode == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                    mCameraHasStabilization = true;
                    break;
                }
            }
        }
        // Set capture callback for capture animation
        if (!mCamera.isHighSpeedSession()) {
            // The frame reader exists only outside high-speed sessions, matching
            // getAllCaptureSurfaces.
            mCamera.getImageReaderRepository().getFrameReader(mCameraId, false).setCaptureCallback(mVideoSnapshotCallback);
        }

        // Start recording if we are launched to do so. Otherwise, don't: a.k.a. go idle.
        if (mCaptureOnLoad) {
            onShutterReleased();
        }
    }

    /**
     * Despite the name, this returns getBytesSavedPerSecond of the current profile, i.e. the
     * summed bit rates times the slow-motion factor.
     */
    public int getRecordBitrate() {
        return mProfile.getBytesSavedPerSecond();
    }

    /**
     * Still sizes must have the video's aspect ratio, judged by Utils.similarAspectRatio; e.g. 4:3
     * stills are checked against a 16:9 1920×1080 video size.
     */
    @Override
    boolean isValidStillSize(Size s) {
        // ensure same aspect ratio as video size
        return Utils.similarAspectRatio(s.getWidth(), s.getHeight(), mProfile.getWidth(), mProfile.getHeight());
    }

    /**
     * Sets the flags and UI at once, but MediaRecorder.start runs only after the camera's
     * captureVideo callback and then a delay, so mRecordingSetupDone is true while
     * mMediaRecorderStarted is still false in between.
     */
    @MainThread
    private void startRecording() {
        if (mClosed.get()) {
            return;
        }
        // Set before anything else so onShutterReleased ignores further taps until the recorder
        // has really started.
        mRecordingSetupDone.set(true);
        mMediaRecorderPaused = false;
        mCameraUiMode.checkAndPlaySound(MediaActionSound.START_VIDEO_RECORDING);
        // The delay is the record-sound length when sound is on, otherwise 200 ms, so the start
        // sound is not picked up by the recording.
        long soundDelay = mCameraUiMode.isSoundEnabled() ?
            mCameraUiMode.getRecordSoundLength() : DEFAULT_DELAY_MS;
        // The recorder surface must be receiving frames from the camera's video capture before
        // start is called, hence starting from this callback.
        mCamera.captureVideo(new Runnable() {
            @Override
            public void run() {
                if (mClosed.get()) { return; }
                // Delay call to MediaRecorder.start() by soundDelay ms.
                mForegroundHandler.postDelayed(new Runnable() {
                    @Override
                    @MainThread
                    public void run() {
                        // onClose may have run during the delay; it also removes this runnable,
                        // but the flag covers a run that was already under way.
                        if (mClosed.get()) { return; }

                        try {
                            mMediaRecorder.start();
                            requestAudioFocus();
                            mCameraUiMode.onStartRecording();
                            mMediaRecorderStarted.set(true);
                        } catch (IllegalStateException e) {
                            // On a failed start the message depends on free external storage, and
                            // stopRecording(true) undoes the setup with mMediaRecorderStarted
                            // still false, so stop is not called.
                            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                            int id = statFs.getAvailableBytes() <= MIN_AVAILABLE_SPACE_BYTES ? R.string.recording_start_error_not_enough_space : R.string.recording_start_error;
                            mActivity.showToast(id);
                            stopRecording(true);
                        }
                    }
                }, soundDelay);
            }
        });
        mCameraUiMode.setupForRecording();
        Utils.setScreenAlwaysOn(mActivity, true);
        attachUncaughtExceptionHandler();
    }

    /**
     * Safe to call whether or not the recorder started: stop runs only if start succeeded, and
     * every other cleanup step runs in any case.
     */
    @MainThread
    private void stopRecording(boolean keepActivityOpen) {
        boolean recordingSaved = false;
        // getAndSet guarantees MediaRecorder.stop runs at most once per recording even if stop
        // requests overlap.
        if (mMediaRecorderStarted.getAndSet(false)) {
            try {
                mMediaRecorder.stop();
                recordingSaved = true;
            } catch (RuntimeException e) {
                // RuntimeException is thrown when MediaRecorder stops a video improperly.
                // If we catch it there is only a video snippet that will be deleted.
                Log.w(TAG, "Could not stop recording; might have been stopped before any frames have been received");
                e.printStackTrace();

                // Delete created file
                File savedFile = new File(mSaveUri.getPath());
                savedFile.delete();
            }
        }

        // Resetting also deletes an empty output file and clears mIsConfigured, so the next
        // capture-surface request prepares a fresh recorder and file.
        resetMediaRecorder(false);
        releaseAudioFocus();

        mRecordingSetupDone.set(false);
        mCameraUiMode.checkAndPlaySound(MediaActionSound.STOP_VIDEO_RECORDING);

        // Only a successfully stopped recording is returned to a caller or scanned; a failed one
        // has been deleted.
        if (recordingSaved) {
            MediaProviderManager manager = mActivity.getUi().getMediaProviderManager();
            final LaunchConfig launchConfig = mActivity.getLaunchConfig();
            // For launch type 2 with the URI this recording was written to, the activity result is
            // set at once; otherwise the file is scanned and, for launch type 2, the result uses
            // the media item URI once the scan succeeds.
            if (launchConfig.getLaunchType() == 2 &&
                    launchConfig.getUri() == mSaveUri) {
                // activity has been created by our own "capture intent" handler.
                // Just set result to be given to caller.
                mActivity.setResult(Activity.RESULT_OK, generateResultIntent(mSaveUri));
                mActivity.finish(); // don't return to MainActivity
            } else {
                // add this new media file to all content providers.
                // When media scanning connects to the file, and finds media content,
                // we should get called back upon success.
                manager.scanFile(MediaItem.TYPE_VIDEO, mSaveUri.getPath(), new MediaProviderManager.MediaScanListener() {
                    @Override
                    public void onMediaItemAvailable(@NonNull MediaItem mediaItem) {
                        if (launchConfig.getLaunchType() == 2) {
                            // activity has been created by our own "capture intent" handler.
                            // Just set result to be given to caller.
                            mActivity.setResult(Activity.RESULT_OK, generateResultIntent(mediaItem.getUri()));
                            mActivity.finish(); // don't return to MainActivity
                        }
                    }

                    @Override
                    public void onMediaItemCorrupt(@NonNull String path) {
                        // nothing to do here
                    }
                });
            }
        }

        // In a high-speed session on Android 7.1 and earlier the camera's video capture is not
        // stopped here.
        if (!mCamera.isHighSpeedSession() || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            mCamera.stopVideoCapture(keepActivityOpen);
        }

        mCameraUiMode.onStopRecording();

        Utils.setScreenAlwaysOn(mActivity, false);
        detachUncaughtExceptionHandler();
    }

    /**
     * Single entry point for start and stop: it starts when no recording is set up, stops once the
     * recorder has started, and does nothing in between.
     */
    @Override
    @MainThread
    public void onShutterReleased() {
        Log.d(TAG, "onShutterReleased");
        if (mRecordingSetupDone.get()) {
            // Stop only once the MediaRecorder has started; a tap while
            // still waiting for recording to start is ignored.
            if (mMediaRecorderStarted.get()) {
                Analytics.logTap(KlikEvent.Tap.VIDEO_CAPTURED);
                mCameraUiMode.lockUi();
                stopRecording(true);
            }
        } else {
            mCameraUiMode.lockUi();
            // Start recording.
            startRecording();
        }
    }

    @Override
    public void onShutterLongPressed() {
    }

    @Override
    public void onScrollHorizontal(float speedPixelsPerMs) {
    }

    @Override
    public void onScrollVertical(float speedPixelsPerMs) {
    }

    /**
     * Toggles pause and resume; the paused flag and UI change only when the recorder call
     * succeeds, so an IllegalStateException leaves the state as it was.
     */
    public void onRecordButtonPressed() {
        try {
            if (!mMediaRecorderPaused) {
                mMediaRecorder.pause();
                mCameraUiMode.onPauseRecording();
                mMediaRecorderPaused = true;
            } else {
                mMediaRecorder.resume();
                mCameraUiMode.onResumeRecording();
                mMediaRecorderPaused = false;
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Could not pause or resume MediaRecorder; might have been called before MediaRecorder has started, or after it has stopped");
            e.printStackTrace();
        }
    }

    /**
     * The handler is created once and reused; its runnable calls onShutterReleased, which stops
     * and saves only if the recorder has started. It is detached again in stopRecording.
     */
    private void attachUncaughtExceptionHandler() {
        if (mSaveRecordingHandler == null) {
            mSaveRecordingHandler = new CleanupUncaughtExceptionHandler(new Runnable() {
                @Override
                public void run() {
                    // onShutterReleased will stop recording if recording
                    onShutterReleased();
                }
            });
        }
        if (!mSaveRecordingHandler.isAttached()) {
            mSaveRecordingHandler.attach();
        }
    }

    private void detachUncaughtExceptionHandler() {
        if (mSaveRecordingHandler != null && mSaveRecordingHandler.isAttached()) {
            mSaveRecordingHandler.detach();
        }
    }

    /**
     * Rebuilds the recorder for the current profile and rotation, records which ones it used so
     * isCaptureSurfaceOutdated stays false until one changes, and leaves a prepared recorder whose
     * surface getCaptureSurface returns.
     */
    private void configureMediaRecorder() {
        Log.i(TAG, "Configuring MediaRecorder to " +
            mProfile.getWidth() + "x" + mProfile.getHeight() +
            ", capture fps " + mProfile.captureRate +
            " and playback fps " + mProfile.videoFrameRate);
        // A recorder that was already set up must go back to the idle state before it can be given
        // new settings.
        if (mIsConfigured) {
            resetMediaRecorder(false);
        }
        mIsConfigured = true;
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        LaunchConfig launchConfig = mActivity.getLaunchConfig();

        boolean uriSet = false;
        // For launch type 2 the output goes to the caller's URI opened read-write; if it cannot be
        // opened, recording falls back to a new file in app storage.
        if (launchConfig.getLaunchType() == 2 && launchConfig.getUri() != null) {
            closeFileDescriptor();
            try {
                // try to open output file specified by uri.
                mFileDescriptor =
                        mActivity.getContentResolver().openFileDescriptor(launchConfig.getUri(), "rw");
                if (mFileDescriptor != null) {
                    mMediaRecorder.setOutputFile(mFileDescriptor.getFileDescriptor());
                    mSaveUri = launchConfig.getUri();
                    uriSet = true;
                }
            } catch (FileNotFoundException ignored) {
            }
        }
        // The saved URI is a file URI built from the generated path, which resetMediaRecorder and
        // stopRecording later turn back into a File.
        if (!uriSet) {
            String videoFilePath = getVideoFilePath();
            mMediaRecorder.setOutputFile(videoFilePath);
            mSaveUri = Uri.fromFile(new File(videoFilePath));
        }

        // Slow-motion recordings have no audio track, so the audio source and encoder settings are
        // skipped in that mode.
        if (!mCamera.isSlowmoMode()) {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(mProfile.camcorderProfile.fileFormat);
        mMediaRecorder.setVideoEncodingBitRate(mProfile.getVideoBitRate());
        mMediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);
        mMediaRecorder.setVideoSize(mProfile.getWidth(), mProfile.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setMaxFileSize(ImageSaver.getMaxFilesize());
        // On reaching the file-size limit the callback hops to the UI thread and calls
        // onShutterReleased, which stops and saves the recording as a user tap would.
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.showToast(R.string.max_record_size_reached);
                            VideoController.this.onShutterReleased();
                        }
                    });
                }
            }
        });

        // setCaptureRate tells the recorder frames arrive faster than videoFrameRate, which is
        // what makes playback slow.
        if (mCamera.isSlowmoMode()) {
            mMediaRecorder.setCaptureRate(mProfile.captureRate);
        } else {
            mMediaRecorder.setAudioEncodingBitRate(mProfile.camcorderProfile.audioBitRate);
            mMediaRecorder.setAudioChannels(mProfile.camcorderProfile.audioChannels);
            mMediaRecorder.setAudioSamplingRate(mProfile.camcorderProfile.audioSampleRate);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        Location loc = mActivity.getLocationProvider().getLatestLocation();
        if (loc != null) {
            mMediaRecorder.setLocation(
                    (float) loc.getLatitude(),
                    (float) loc.getLongitude());
        }

        // Stored so a later rotation change makes isCaptureSurfaceOutdated true and the
        // orientation hint gets rebuilt.
        mConfiguredRotation = mCamera.getJpegRotation();
        mMediaRecorder.setOrientationHint(mConfiguredRotation);
        // A failed prepare is only logged and the profile is still marked as configured.
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "configure MediaRecorder error: " + e);
            e.printStackTrace();
        }
        mConfiguredProfile = mProfile;
    }

    /**
     * The read grant lets the calling app open the returned URI.
     */
    @NonNull
    private Intent generateResultIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The name is VID_ followed by a second-resolution timestamp, so two recordings in the same
     * second start from the same name; ImageSaver builds the full path.
     */
    @NonNull
    private String getVideoFilePath() {
        String dateStr = DATE_FORMAT.format(new Date());
        return ImageSaver.generateFilepath("VID_" + dateStr, "mpeg4");
    }

    /**
     * Ignored while a recording is set up; otherwise the new profile takes effect after the
     * capture sessions restart and ask for surfaces again.
     */
    public void setResolution(int resolutionId) {
        if (!mRecordingSetupDone.get()) {
            setCamcorderProfile(resolutionId);
            mCamera.restartCaptureSessions();
        }
    }

    /**
     * Moves to the next high-speed choice and saves it in settings; the icon reads mProfile after
     * setResolution, so it shows the profile actually in effect.
     */
    public void changeSlowmoFps() {
        int resolutionId = Utils.getNextValue(HIGH_SPEED_RESOLUTIONS, mProfile.resolutionId);
        setResolution(resolutionId);
        mActivity.getSettings().setInt(SETTINGS_SLOWMO_RESOLUTION, resolutionId);
        mCameraUiMode.setSlowmoFpsIcon(mProfile.captureRate);
    }

    /**
     * True on first use, after any setCamcorderProfile call (a new object each time), or after a
     * rotation change.
     */
    public boolean isCaptureSurfaceOutdated() {
        return !mIsConfigured || mProfile != mConfiguredProfile || mCamera.getJpegRotation() != mConfiguredRotation;
    }

}
