/*
 * Drives the camera screen: it inflates the camera layout once, wires its buttons, toggles and
 * sliders, and moves between still, video, slow-motion, portrait and mono modes by closing the
 * current controller and asking the Camera for a new one. Each mode change locks input and swaps
 * two texture views, so the old preview stays on screen until the new one delivers a frame, and
 * then rebuilds the visible controls and the mode list. Flash, HDR, resolution, grid and sound
 * choices are read from Settings on attach and resume, and written back when toggled. Calls that
 * may come from camera threads are posted to the UI thread. The sensor-to-overlay matrices keep
 * the focus indicator aligned with the preview.
 */
package com.brivodor.klik;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.controls.slider.HorizontalTouchDelegate;
import com.brivodor.klik.controls.slider.SliderDrawable;
import com.brivodor.klik.portrait.PortraitBlurCoordinator;
import com.brivodor.klik.pro.ExposureCompensationCoordinator;
import com.brivodor.klik.ui.AutoRotateFrameLayout;
import com.brivodor.klik.ui.AutoRotateTextView;
import com.brivodor.klik.ui.FocusIndicatorDrawable;
import com.brivodor.klik.ui.ModeSelector;
import com.brivodor.klik.ui.PreviewGridDrawable;
import com.brivodor.klik.ui.SelfieFlashView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraUiMode extends CameraUiBase implements Ui.UiMode, ShutterButton.ShutterListener,
        View.OnClickListener, Settings.SettingsListener {

    private static final String TAG = "KLIK>" + CameraUiMode.class.getSimpleName();

    /**
     * Written with the wall-clock time in onInactive and read in initSettings to decide whether
     * HDR on and flash on have outlived their persistence window.
     */
    private static final String SETTINGS_KEY_CAMERA_CLOSE_TS = "CameraCloseTimestamp";
    /**
     * Entries of the mode selector while a video-type mode is open. List order is selector
     * position, so the plain video mode sits at position 1, the adapter's default.
     */
    private static final List<CameraInfo> VIDEO_MODES = Arrays.asList(
            CameraInfo.getMode(CameraInfo.MODE_SLOWMO),
            CameraInfo.getMode(CameraInfo.MODE_VIDEO),
            CameraInfo.getMode(CameraInfo.MODE_MONO_VIDEO));
    /**
     * Entries of the mode selector for still modes, in selector order; still sits at position 1,
     * matching getDefaultModePosition.
     */
    private static final List<CameraInfo> STILL_ONLY_MODES = Arrays.asList(
            CameraInfo.getMode(CameraInfo.MODE_PORTRAIT),
            CameraInfo.getMode(CameraInfo.MODE_STILL),
            CameraInfo.getMode(CameraInfo.MODE_MONO));
    /**
     * Interval at which debugStatsUpdater redraws the debug statistics and reposts itself.
     */
    private static final long DEBUG_STAT_UPDATE_MS = 500L;

    /**
     * Settings key for the persisted flash mode, read through getFlashModeFromSettings and written
     * on each flash toggle.
     */
    private static final String SETTINGS_KEY_FLASH_MODE = "FlashMode";

    private static final boolean LOGGING = false;

    // Camera controller showing UI.
    private CameraController mCurrentCameraController;

    // Controller for exposure compensation features
    private ExposureCompensationCoordinator mExposureCompensationCoordinator;
    /**
     * Whether shutter sounds play; initSettings forces it on when SettingsUI reports that the
     * sound cannot be disabled.
     */
    private boolean mPlaySounds;
    /**
     * Created lazily by getSounds and dropped by releaseSounds when the UI goes inactive.
     */
    private Sounds mSound;
    /**
     * Mode currently open, or null until the first changeToMode; attach uses this to tell a first
     * attach from a re-attach.
     */
    private CameraInfo mCurrentCameraInfo;
    // Mode requested by the launch intent.
    private CameraInfo mTargetLaunchInfo;
    /**
     * Slider view used both by the touch handler set in attach and by the lazily built
     * PortraitBlurCoordinator.
     */
    private ImageView mPortraitBlurSlider;
    private SelfieFlashView mSelfieFlashView;
    // Coordinator for background blur slider in portrait mode
    private PortraitBlurCoordinator mBlurCoordinator;
    /**
     * Set once the portrait distance hint has been shown. Nothing in this class resets it, so the
     * hint appears at most once per instance.
     */
    private boolean mPortraitDisclaimerShown;
    /**
     * Display time of that hint, read from resources in the constructor.
     */
    private final int mPortraitDisclaimerDurationMs;

    private final Camera mCamera;
    /**
     * Adapter that feeds mModes to the mode selector and turns selections into mode changes.
     */
    private ModeAdapter mModeAdapter;
    /**
     * Modes currently shown in the selector. populateModeList replaces the list, and ModeAdapter
     * indexes it by selector position.
     */
    private List<CameraInfo> mModes;

    // Icons representing possible flash modes
    private final SparseIntArray mFlashModeIcons = new SparseIntArray();
    // Icons representing possible HDR modes
    private final SparseIntArray mHdrModeIcons = new SparseIntArray();
    // Icons representing possible resolution settings
    private final SparseIntArray mResolutionIcons = new SparseIntArray();
    // Icons representing possible slowmo fps settings
    private final SparseIntArray mSlowmoFpsIcons = new SparseIntArray();

    /**
     * Texture view receiving the current preview. changeToMode swaps it with mOldTextureView, so
     * the two fields trade views rather than always naming the same layout child.
     */
    private AutoFitTextureView mTextureView;
    /**
     * Holds the previous preview during a mode change until onPreviewRunning hides it.
     */
    private AutoFitTextureView mOldTextureView;
    /**
     * Surface wrapping the current texture; it is created when the texture becomes available and
     * released in onPreviewStopped.
     */
    private Surface mPreviewSurface;

    private ImageView mSettings;
    /**
     * Non-null exactly while the settings overlay is attached to the root, which onBackPressed
     * checks.
     */
    private View mSettingsView;
    // Slot 2, controlled by this class.
    private ImageView mToggleFlash;
    // Slot 3, controlled by this class.
    private ImageView mToggleHdr;
    // Progress indicator shown while saving.
    private View mSaveProgress;
    // some feature toggle buttons
    private ImageView mToggleResolution, mToggleSlowmoFps, mSwitchCameras;
    // some debug stats
    private ViewGroup mDebugStats;
    /**
     * Debug stat rows: initDebugStats hides them, and debugStatsUpdater shows each one once its
     * value is positive.
     */
    private TextView mIsoStat, mFocusDistanceStat, mExposureTimeStat, mBlurLevelStat;
    // Overlay for preview grid lines
    private ImageView mPreviewGridView;
    private PreviewGridDrawable mPreviewGridDrawable;
    // Overlay for autofocus indicator
    private ImageView mFocusIndicatorView;
    private FocusIndicatorDrawable mFocusIndicatorDrawable;

    /**
     * Flips to true on the first frame after the capture session starts and back to false in
     * onPreviewStopped. As a result onPreviewRunning fires once per preview start, and the shutter
     * is ignored while the flag is false.
     */
    private AtomicBoolean mIsPreviewRunning;

    // Currently selected video resolution id
    private int mResolutionId;
    // The available video resolutions
    private int[] mAvailableResolutions;

    // update stats in dev-mode
    private int currentIso;
    /**
     * Debug values are written by the update methods from camera callbacks and read by
     * debugStatsUpdater on the main thread.
     */
    private float focusDistMeters;
    private long exposureTimeMs;
    private int blurLevel;

    /**
     * Maps sensor active-array coordinates to overlay pixels; updateSensorMatrices rebuilds it and
     * hands it to the focus indicator.
     */
    private final Matrix mSensorToOverlay = new Matrix();
    /**
     * Inverse of mSensorToOverlay, returned by reference so callers see each rebuild.
     */
    private final Matrix mOverlayToSensor = new Matrix();

    /**
     * Set in onPause and cleared at the end of onResume. onResume reopens a mode only when it is
     * set, and onStopRecording skips the slow-motion exit while it is set.
     */
    private boolean mIsPaused;
    /**
     * Main-looper handler that runs the repeating debug-stat refresh.
     */
    private final Handler mForegroundHandler = new Handler(Looper.getMainLooper());
    // Blocks UI input while a mode change is in progress.
    private AtomicBoolean mUiLock = new AtomicBoolean(false);
    /**
     * lockUi posts this on the background handler as a timeout, and unlockUi removes it again.
     */
    private Runnable mUiUnlockRunnable = new Runnable() {
        @Override
        public void run() {
            unlockUi();
        }
    };
    /**
     * Time in milliseconds before the UI lock releases by itself.
     */
    private final int mUiLockTimeout;

    /**
     * Both persistence windows are kept in milliseconds, converted from the second values in
     * resources.
     */
    private final int mFlashOnPersistMs;
    private final int mHdrOnPersistMs;

    /**
     * Applies exposure slider changes to the still controller, scheduling a focus unlock first,
     * and keeps the blur control visible. In video modes getStillController returns null, so only
     * the blur control is touched.
     */
    private final ExposureCompensationCoordinator.ControlListener mControlListener = new ExposureCompensationCoordinator.ControlListener() {
        @Override
        public void onControlUpdated(float value) {
            StillController stillController = getStillController();

            if (stillController != null) {
                stillController.scheduleFocusUnlock();
                stillController.setExposure(value);
            }

            if (mBlurCoordinator != null) {
                mBlurCoordinator.showControl();
            }
        }
    };

    /**
     * Draws preview frames from the preview reader surface into the texture view. It is attached
     * in checkSurfaceTextureSize and detached in onPreviewStopped.
     */
    private PreviewRenderer mPreviewRenderer;

    /**
     * Registers for settings changes, links itself to the Camera owned by the activity and reads
     * timing values. It then builds the lookup tables that turn flash, HDR, resolution and fps
     * values into icon resources.
     */
    CameraUiMode(Activity mainActivity, Ui ui) {
        super(mainActivity, ui);
        Log.i(TAG, "Instantiating CameraUiMode");

        mMain.getSettings().addListener(this);

        mCamera = ((MainActivity)mainActivity).getCamera();
        mCamera.setCameraUiMode(this);
        mIsPreviewRunning = new AtomicBoolean();
        mPreviewRenderer = new PreviewRenderer(mainActivity, mBitmapManager);
        mModes = new ArrayList<>();

        mUiLockTimeout = mMain.getResources().getInteger(R.integer.camera_ui_lock_timeout_ms);
        mPortraitDisclaimerDurationMs = mMain.getResources().getInteger(R.integer.portrait_disclaimer_duration_ms);
        mHdrOnPersistMs = mMain.getResources().getInteger(R.integer.hdr_on_persist_secs) * 1000;
        mFlashOnPersistMs = mMain.getResources().getInteger(R.integer.flash_on_persist_secs) * 1000;

        // Initialize map of flash mode vs icons
        TypedArray flashModeIcons = mMain.getResources().obtainTypedArray(R.array.flash_mode_icons);
        // Index i of the icon array pairs with StillPreviewCallback.AE_FLASH_MODES[i], so that
        // array must be at least as long as the resource array. An entry with no resource falls
        // back to the auto icon.
        for (int i = 0; i < flashModeIcons.length(); i++) {
            mFlashModeIcons.put(StillPreviewCallback.AE_FLASH_MODES[i],
                    flashModeIcons.getResourceId(i, R.drawable.ic_flash_auto));
        }
        flashModeIcons.recycle();

        // Initialize map of HDR mode (auto, off, on) vs icons
        TypedArray hdrModeIcons = mMain.getResources().obtainTypedArray(R.array.hdr_mode_icons);
        // Here the key is the plain index, so HDR user mode values must equal positions in the
        // icon array for setHdrModeIcon to find them.
        for (int i = 0; i < hdrModeIcons.length(); i++) {
            mHdrModeIcons.put(i, hdrModeIcons.getResourceId(i, R.drawable.ic_hdr_auto));
        }
        hdrModeIcons.recycle();

        // Initialize map of resolution vs icons
        TypedArray resIcons = mMain.getResources().obtainTypedArray(R.array.resolution_icons);
        // Resolution ids are also array positions; setResolutionIcon looks up by id, and
        // SparseIntArray returns 0 for an id with no entry.
        for (int i = 0; i < resIcons.length(); i++) {
            mResolutionIcons.put(i, resIcons.getResourceId(i, R.drawable.ic_info_video));
        }
        resIcons.recycle();

        // Initialize map of fps vs icons
        TypedArray fpsIcons = mMain.getResources().obtainTypedArray(R.array.slowmo_fps_icons);
        // Keys are the fps values themselves, taken from the options array at the same index, so
        // setSlowmoFpsIcon can be called with a frame rate directly. The options array must be at
        // least as long as the icon array.
        int[] options = mMain.getResources().getIntArray(R.array.slowmo_fps_options);
        for (int i = 0; i < fpsIcons.length(); i++) {
            mSlowmoFpsIcons.put(options[i], fpsIcons.getResourceId(i, R.drawable.fps_120_button));
        }
        fpsIcons.recycle();
    }

    /**
     * Builds the view tree on the first attach only. Every attach then reloads settings, adds the
     * root to the container and reads the launch mode from the intent.
     */
    @Override
    public void attach(ViewGroup container, Object args) {
        super.attach(container, args);

        // Initialize view only the first time
        if (mCameraRoot == null) {
            mCameraRoot = (AutoRotateFrameLayout) mMain.getLayoutInflater().inflate(R.layout.camera_root,
                    container, false);
            initBasicUi();

            // Shutter events arrive in onShutterReleased and onShutterLongPressed.
            mShutter.setListener(this);

            mShutter.setSwitcherDrawables(R.drawable.ic_switcher_video, R.drawable.ic_switcher_photo);

            mDurationView.setOnClickListener(this);
            mRecordButton.setOnClickListener(this);
            mSnapshotShutter.setOnClickListener(this);

            mThumbnailView.setOnClickListener(this);
            mSwitchToVideo.setOnClickListener(this);
            mSwitchToStill.setOnClickListener(this);
            // "Outer gear" icon
            mSettings = (ImageView) mToolbarView.findViewById(R.id.slot1);
            mSettings.setOnClickListener(this);
            // Flash toggle in second slot of toolbar
            mToggleFlash = (ImageView) mToolbarView.findViewById(R.id.slot2);
            mToggleFlash.setOnClickListener(this);
            // HDR toggle in third slot of toolbar
            mToggleHdr = (ImageView) mToolbarView.findViewById(R.id.slot3);
            mToggleHdr.setOnClickListener(this);

            // Video resolution toggle
            mToggleResolution = (ImageView) mToolbarView.findViewById(R.id.slot4);
            mToggleResolution.setOnClickListener(this);

            mSaveProgress = mCameraRoot.findViewById(R.id.save_progress);
            // Front/back camera toggle
            mSwitchCameras = (ImageView) mCameraRoot.findViewById(R.id.slot6);
            mSwitchCameras.setOnClickListener(this);

            mZoomIndicator.setOnClickListener(this);

            mSelfieFlashView = (SelfieFlashView) mCameraRoot.findViewById(R.id.selfie_flash);

            // "Main" TextureView (hardware rendering surface)
            mTextureView = (AutoFitTextureView) mCameraRoot.findViewById(R.id.texture);
            // "Secondary" TextureView, only visible while switching modes.
            mOldTextureView = (AutoFitTextureView) mCameraRoot.findViewById(R.id.texture2);

            // slow-mo fps update button
            mToggleSlowmoFps = (ImageView) mCameraRoot.findViewById(R.id.toggle_slowmo_fps);
            mToggleSlowmoFps.setOnClickListener(this);

            // on-screen debugging information for engineers
            mDebugStats = (ViewGroup) mCameraRoot.findViewById(R.id.debug_stats);
            mIsoStat = (TextView) mDebugStats.findViewById(R.id.current_iso);
            mFocusDistanceStat = (TextView) mDebugStats.findViewById(R.id.current_focus_distance);
            mExposureTimeStat = (TextView) mDebugStats.findViewById(R.id.current_exposure_time);
            mBlurLevelStat = (TextView) mDebugStats.findViewById(R.id.portrait_blur_level);

            // Preview grid lines
            mPreviewGridDrawable = new PreviewGridDrawable(mMain);
            mPreviewGridView = (ImageView) mCameraRoot.findViewById(R.id.preview_grid_lines);
            mPreviewGridView.setImageDrawable(mPreviewGridDrawable);

            // Focus indicator
            mFocusIndicatorDrawable = new FocusIndicatorDrawable(mMain);
            mFocusIndicatorView = (ImageView) mCameraRoot.findViewById(R.id.focus_indicator);
            mFocusIndicatorView.setImageDrawable(mFocusIndicatorDrawable);

            // The adapter must exist before populateModeList, which hands it to the selector.
            mModeAdapter = new ModeAdapter(mMain);
            mModeSelector.setListener(mModeAdapter);
            populateModeList();

            ImageView exposureSliderView = (ImageView) mCameraRoot.findViewById(R.id.pro_control_slider);
            mPortraitBlurSlider = (ImageView) mCameraRoot.findViewById(R.id.portrait_blur_slider);
            mExposureCompensationCoordinator = new ExposureCompensationCoordinator(exposureSliderView);
            // The slider starts enabled unless the debug setting turns it off; onChange keeps it
            // in step afterwards.
            mExposureCompensationCoordinator.setEnabled(isExposureCompensationEnabled(mMain.getSettings()));
            mExposureCompensationCoordinator.setControlListener(mControlListener);

            // This touch handling only moves the slider icon to the delegate's percentage; it
            // sends no value to the camera.
            final HorizontalTouchDelegate delegate = new HorizontalTouchDelegate();
            final SliderDrawable drawable = new SliderDrawable(mMain,
                    mMain.getDrawable(R.drawable.exposure_compensation_icon),
                    1);
            mPortraitBlurSlider.setImageDrawable(drawable);
            mPortraitBlurSlider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning true consumes the event once the delegate handles it; returning
                    // false lets the view handle the event itself.
                    if (delegate.onTouch(view, event)) {
                        final float percentage = delegate.getPercentage();
                        drawable.setSliderIconPosition(percentage);
                        return true;
                    }
                    return false;
                }
            });

            // Fade out views that disappear from the info container
            ViewGroup container2 = (ViewGroup) mCameraRoot.findViewById(R.id.info_container);
            // The info container's layout has to supply a LayoutTransition for this call. Only the
            // disappearing animator is replaced, with a fade to alpha 0.
            LayoutTransition transition = container2.getLayoutTransition();
            transition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(null, View.ALPHA, 0F));
            container2.setLayoutTransition(transition);
        }

        // Settings are reloaded on every attach, so changes made while detached show up in the
        // icons.
        initSettings(mMain.getSettings());
        container.addView(mCameraRoot);
        // The still mode is used when the intent action matches nothing.
        mTargetLaunchInfo = getCameraInfoForShortcut(mMain.getIntent(), CameraInfo.MODE_STILL);

        // On a re-attach the previous mode reopens at once, because the root already has its size.
        if (mCurrentCameraInfo != null) {
            changeToMode(mCurrentCameraInfo);

        } else {
            // On the first attach the mode opens only after the first layout pass. changeToMode
            // passes the root's width and height to Camera.openMode, and those are zero before
            // layout.
            mCameraRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps it to a single run, even though later
                    // layouts fire the same callback.
                    mCameraRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The listed launch types open video, and the others open the mode from the
                    // launch intent. Any other type throws.
                    switch (mMain.getLaunchConfig().getLaunchType()) {
                        case 0:
                        case 2:
                        case 7:
                            changeToMode(CameraInfo.getMode(CameraInfo.MODE_VIDEO));
                            break;
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            changeToMode(mTargetLaunchInfo);
                            break;
                        default:
                            throw new IllegalStateException("Should never be here");
                    }
                }
            });
        }

        mExposureCompensationCoordinator.showControl();
        Utils.pushUnder(mMain, true);
    }

    /**
     * Stops media-list updates and releases the blur coordinator; the view tree itself is kept for
     * the next attach.
     */
    @Override
    public void detach(ViewGroup container) {
        super.detach(container);
        if (mMediaProvider != null) {
            mMediaProvider.removeMediaListListener(this);
        }

        if (mBlurCoordinator != null) {
            mBlurCoordinator.release();
            mBlurCoordinator = null;
        }
    }

    /**
     * Plays the given sound only while sounds are enabled, creating the Sounds instance if needed.
     */
    @UiThread
    void checkAndPlaySound(int id) {
        if (mPlaySounds) {
            getSounds().play(id);
        }
    }

    /**
     * Resets zoom to 1x on the camera and the indicator, then rebuilds the sensor matrices from
     * the camera's current active area.
     */
    @UiThread
    void clearZoomState() {
        mCamera.setZoomLevel(1.0f);
        updateZoomIndicator(1.0f);
        updateSensorMatrices(mCamera.getSensorActiveArea());
    }

    /**
     * Created in the first attach and kept for the life of the instance.
     */
    @NonNull
    ExposureCompensationCoordinator getExposureCompensationCoordinator() {
        return mExposureCompensationCoordinator;
    }

    /**
     * Defaults to automatic flash when nothing has been stored.
     */
    int getFlashModeFromSettings() {
        return mMain.getSettings().getInt(
                SETTINGS_KEY_FLASH_MODE, PreviewCallback.AUTO_FLASH);
    }

    @NonNull
    FocusIndicatorDrawable getFocusIndicator() {
        return mFocusIndicatorDrawable;
    }

    /**
     * Returns the live matrix, not a copy, so later calls to updateSensorMatrices change what
     * callers hold.
     */
    Matrix getOverlayToSensorMatrix() {
        return mOverlayToSensor;
    }

    /**
     * Built lazily and discarded by changeToMode and detach, so each mode change gets a fresh
     * coordinator on its next request.
     */
    @NonNull
    PortraitBlurCoordinator getPortraitBlurCoordinator() {
        if (mBlurCoordinator == null) {
            mBlurCoordinator = new PortraitBlurCoordinator(mPortraitBlurSlider, 0, -30, 30);
            // Blur changes go to the still controller after a focus unlock is scheduled. They also
            // re-show the exposure control, so both sliders stay up together.
            mBlurCoordinator.setOnBlurIntensityChangedListener(new PortraitBlurCoordinator.OnBlurIntensityChangedListener() {
                @Override
                public void onBlurIntensityChanged(int intensity) {
                    StillController stillController = getStillController();

                    if (stillController != null) {
                        stillController.scheduleFocusUnlock();
                        stillController.setBlurOffset(intensity);
                    }

                    mExposureCompensationCoordinator.showControl();
                }
            });
        }
        return mBlurCoordinator;
    }

    @NonNull PreviewOverlayView getPreviewOverlay() {
        return mPreviewOverlay;
    }

    @NonNull PreviewRenderer getPreviewRenderer() {
        return mPreviewRenderer;
    }

    /**
     * Null before a texture becomes available and after onPreviewStopped releases it.
     */
    @Nullable Surface getPreviewSurface() {
        return mPreviewSurface;
    }

    @UiThread
    int getRecordSoundLength() {
        return getSounds().getRecordSoundLength();
    }

    @NonNull SelfieFlashView getSelfieFlashView() {
        return mSelfieFlashView;
    }

    boolean isSoundEnabled() {
        return mPlaySounds;
    }

    /**
     * compareAndSet lets only the unlocked-to-locked transition post the timeout. For example, a
     * second lock 100 ms later leaves the first timeout in place, so the unlock still happens one
     * timeout after the first lock. Mode selection stays disabled while locked.
     */
    synchronized void lockUi() {
        if (mUiLock.compareAndSet(false, true)) {
            Log.d(TAG, "Locked Camera UI");
            // The UI is unlocked automatically after a timeout in case
            // the mode change never unlocks it.
            if (mMain.getBackgroundHandler() != null) {
                mMain.getBackgroundHandler().postDelayed(mUiUnlockRunnable, mUiLockTimeout);
            }
            mModeSelector.setModeChangeEnabled(false);
        }
    }

    /**
     * The icon update is posted with runOnUiThread, so this callback may be called from any
     * thread. It is registered in onActive and removed in onInactive.
     */
    private HdrProcessor.HdrListener mHdrListener = new HdrProcessor.HdrListener() {
        @Override
        public void onBacklightDetected(final boolean isBacklit) {
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHdrActive(isBacklit);
                }
            });
        }
    };

    /**
     * Registers the HDR listener each time the UI becomes active.
     */
    @Override
    public void onActive() {
        super.onActive();
        mMain.getHdrProcessor().setHdrListener(mHdrListener);
    }

    /**
     * Returns true when it consumed the back press by closing settings, and false to let the
     * caller handle it.
     */
    @Override
    public boolean onBackPressed() {
        // If the settings screen is open, hide it and stay in camera mode.
        if (mSettingsView != null) {
            hideSettings();
            return true;
        }
        return false;
    }

    /**
     * Recomputes the sensor matrices once the camera is open and can report its active area.
     */
    @MainThread
    void onCameraOpened()  {
        updateSensorMatrices(mCamera.getSensorActiveArea());
    }

    /**
     * When a countdown ends, the shutter release held back in onShutterReleased reaches the
     * controller.
     */
    @Override
    public void onCaptureTimerEnded(@NonNull CaptureTimerCoordinator timerCoordinator) {
        super.onCaptureTimerEnded(timerCoordinator);
        mCurrentCameraController.onShutterReleased();
    }

    /**
     * Only the grid setting is handled; its key matches the one read in initSettings.
     */
    @Override
    public void onChange(String key, int value) {
        if (key.equals("grid_options")) {
            mPreviewGridDrawable.setGridType(value);
        }
    }

    @Override
    public void onChange(String key, long value) {
        // Unused.
    }

    @Override
    public void onChange(String key, String value) {
        // Unused.
    }

    /**
     * Each key is compared against its string resource. Enabling sounds creates the Sounds
     * instance right away, while disabling leaves it in place until releaseSounds.
     */
    @Override
    public void onChange(String key, boolean value) {
        Resources r = mMain.getResources();
        if (key.equals(r.getString(R.string.settings_key_shutter_sound))) {
            mPlaySounds = value;
            if (mPlaySounds) {
                getSounds();
            }
        } else if (key.equals(r.getString(R.string.settings_key_debug_exposure_compensation))) {
            mExposureCompensationCoordinator.setEnabled(value);
        } else if (key.equals(r.getString(R.string.settings_key_zsl_hal))) {
            mCamera.setZslInHal(value);
        } else if (key.equals(r.getString(R.string.settings_key_bayer_portrait)) && mCurrentCameraInfo != null) {
            // Changing this setting in portrait mode closes and reopens that mode. The texture
            // views are not swapped and the controls are not rebuilt.
            if (mCurrentCameraInfo.modeId == CameraInfo.MODE_PORTRAIT) {
                changeToMode(CameraInfo.getMode(CameraInfo.MODE_PORTRAIT));
            }
        }
    }

    /**
     * The controller picks the next flash mode. The result is stored so that initSettings and
     * showFlashActive read the same value, and then it is shown.
     */
    private void onFlashClicked() {
        int flashMode = mCurrentCameraController.changeFlashMode();
        mMain.getSettings().setInt(SETTINGS_KEY_FLASH_MODE, flashMode);
        setFlashIcon(flashMode);
    }

    /**
     * Dispatches by the identity of the clicked view. Every click is dropped while the UI lock is
     * held, which keeps taps from starting a second mode change.
     */
    @Override
    public void onClick(View v) {
        // Ignore clicks while the UI is locked.
        if (mUiLock.get()) {
            return;
        }
        if (v.equals(mSettings)) {
            showSettings();
        } else if (v.equals(mThumbnailView)) {
            onThumbnailClicked();
        } else if (v.equals(mToggleFlash)) {
            onFlashClicked();
        } else if (v.equals(mToggleHdr)) {
            onHdrModeClicked();
        } else if (v.equals(mToggleResolution)) {
            onResolutionClicked();
        } else if (v.equals(mToggleSlowmoFps)) {
            onSlowmoFpsClicked();
        } else if (v.equals(mSwitchToVideo)) {
            switchToVideo();
        } else if (v.equals(mSwitchToStill)) {
            switchToStill();
        } else if (v.equals(mRecordButton)) {
            // The record button acts only in video-type modes, where getVideoController returns a
            // controller.
            switch (mCurrentCameraInfo.modeId) {
                case CameraInfo.MODE_VIDEO:
                case CameraInfo.MODE_VIDEO_FRONT:
                case CameraInfo.MODE_SLOWMO:
                case CameraInfo.MODE_MONO_VIDEO:
                    getVideoController().onRecordButtonPressed();
                    break;
                default:
                    break;
            }
        } else if (v.equals(mSwitchCameras)) {
            // Mono and mono video switch to the front still and front video modes, and the front
            // modes go back to the plain rear modes. Other modes keep the current mode, though the
            // button's selected state still flips and the event is still logged.
            switch (mCurrentCameraInfo.modeId) {
                case CameraInfo.MODE_STILL:
                case CameraInfo.MODE_MONO:
                    changeToMode(CameraInfo.getMode(CameraInfo.MODE_STILL_FRONT));
                    break;
                case CameraInfo.MODE_STILL_FRONT:
                    changeToMode(CameraInfo.getMode(CameraInfo.MODE_STILL));
                    break;
                case CameraInfo.MODE_VIDEO:
                    changeToMode(CameraInfo.getMode(CameraInfo.MODE_VIDEO_FRONT));
                    break;
                case CameraInfo.MODE_VIDEO_FRONT:
                    changeToMode(CameraInfo.getMode(CameraInfo.MODE_VIDEO));
                    break;
                case CameraInfo.MODE_MONO_VIDEO:
                    changeToMode(CameraInfo.getMode(CameraInfo.MODE_VIDEO_FRONT));
                    break;
                default:
                    break;
            }
            mSwitchCameras.setSelected(!mSwitchCameras.isSelected());
            setCameraContentDescription();

            Analytics.log(new KlikEvent(KlikEvent.Tap.CAMERA_SWITCHED)
                    .putCustomAttribute("camera", mCamera.isFrontCamera() ? "front" : "rear"));
        } else if (v.equals(mZoomIndicator)) {
            mCurrentCameraController.resetZoom();
        } else if (v.equals(mDurationView)) {
            mDurationView.toggle();
        } else if (v.equals(mSnapshotShutter)) {
            mCamera.captureVideoSnapshot();
        }
    }

    @Override
    public void onDisplayRotationChanged(int orientationChange) {
        // Unused for now
    }

    /**
     * Tears down in order: closes the controller, hides settings and removes both texture views,
     * which prepareSurfaceTexture re-adds later. It then frees sounds, drops the HDR listener and
     * stores the close time that initSettings compares against.
     */
    @Override
    public void onInactive() {
        super.onInactive();
        if (mCurrentCameraController != null) {
            mCurrentCameraController.onClose();
        }
        hideSettings();
        Utils.pushUnder(mMain, false);

        Log.i(TAG, "Detaching preview and secondary TextureViews from root view");
        // Remove texture views for easier handling when reopening
        mCameraRoot.removeView(mTextureView);
        mCameraRoot.removeView(mOldTextureView);

        // Release sound resources
        releaseSounds();

        mMain.getHdrProcessor().setHdrListener(null);

        mMain.getSettings().setLong(SETTINGS_KEY_CAMERA_CLOSE_TS, System.currentTimeMillis());
    }

    /**
     * Marks the pause first so onResume knows to reopen a mode, then hides the root, stops texture
     * callbacks and resets zoom.
     */
    @Override
    public void onPause() {
        mIsPaused = true;
        super.onPause();
        mCameraRoot.setVisibility(View.INVISIBLE);
        mTextureView.setSurfaceTextureListener(null);

        clearZoomState();
    }

    /**
     * Shows the paused state on the record button and the duration timer; onResumeRecording
     * reverses both.
     */
    void onPauseRecording() {
        mRecordButton.setSelected(false);
        mDurationView.pause();
    }

    /**
     * May be called from any thread; the teardown runs on the UI thread. It clears the running
     * flag so the next first frame fires onPreviewRunning again, hides both sliders, detaches the
     * renderer and releases the preview surface before clearing the overlays.
     */
    void onPreviewStopped() {
        Log.d(TAG, "onPreviewStopped");
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsPreviewRunning.set(false);

                if (mExposureCompensationCoordinator != null) {
                    mExposureCompensationCoordinator.hideControl();
                }

                if (mBlurCoordinator != null) {
                    mBlurCoordinator.hideControl();
                }

                mPreviewRenderer.detach(mTextureView);
                if (mPreviewSurface != null) {
                    mPreviewSurface.release();
                    mPreviewSurface = null;
                }

                getPreviewOverlay().clearOverlay();
                getPreviewOverlay().setPreviewGestureListener(null);
                getFocusIndicator().clear();
            }
        });
    }

    /**
     * Reopens a mode only after a real pause. A video mode comes back as its still counterpart
     * unless the launch was video-only, and the intent action may then override the result.
     */
    @Override
    public void onResume() {
        super.onResume();
        initSettings(mMain.getSettings());

        if (mIsPaused) {
            int modeId = CameraInfo.MODE_STILL;

            if (mCurrentCameraInfo != null) {
                // For example, a pause in MODE_VIDEO_FRONT with an intent whose action matches no
                // shortcut resumes in the still mode that getStillModeIdForVideo gives for it. An
                // intent with the MAIN action forces MODE_STILL instead.
                if (mCurrentCameraInfo.isVideoMode() && !mMain.getLaunchConfig().isVideoOnlyIntent()) {
                    modeId = CameraInfo.getStillModeIdForVideo(mCurrentCameraInfo.modeId);
                } else {
                    modeId = mCurrentCameraInfo.modeId;
                }
            }

            changeToMode(getCameraInfoForShortcut(mMain.getIntent(), modeId));
        }

        mExposureCompensationCoordinator.showControl();
        Utils.pushUnder(mMain, true);
        mCameraRoot.setVisibility(View.VISIBLE);
        mIsPaused = false;
    }

    void onResumeRecording() {
        mRecordButton.setSelected(true);
        mDurationView.resume();
    }

    @Override
    public void onScreenRotationChanged(int orientationChange) {
        mCameraRoot.onScreenRotationChanged(orientationChange);
    }

    /**
     * Long presses are ignored during a countdown and while the UI is locked.
     */
    @Override
    public void onShutterLongPressed() {
        if (!mUiLock.get() && !getCaptureTimerCoordinator().isRunning()) {
            mCurrentCameraController.onShutterLongPressed();
        }
    }

    /**
     * Ignored while locked or before the preview shows frames. A press during a countdown cancels
     * it, and a positive delay with the timer enabled starts one. Otherwise the release goes
     * straight to the controller.
     */
    @Override
    public void onShutterReleased() {
        if (!mUiLock.get() && mIsPreviewRunning.get()) {
            final CaptureTimerCoordinator timerCoordinator = getCaptureTimerCoordinator();

            if (timerCoordinator.isRunning()) {
                timerCoordinator.cancel();
            } else if (timerCoordinator.getTimerDelay() > 0 && timerCoordinator.isEnabled()) {
                timerCoordinator.startTimer();
            } else {
                mCurrentCameraController.onShutterReleased();
            }
        }
    }

    /**
     * Starts the duration view with the current bitrate. While recording, sound effects move from
     * the record and snapshot buttons to the duration view, and onStopRecording switches them
     * back.
     */
    void onStartRecording() {
        mDurationView.start();
        mDurationView.setBitrate(getVideoController().getRecordBitrate());
        mDurationView.setSoundEffectsEnabled(true);
        mRecordButton.setSoundEffectsEnabled(false);
        mSnapshotShutter.setSoundEffectsEnabled(false);
    }

    /**
     * Undoes setupForRecording. It restores the shutter and toolbar, shows the resolution and
     * camera-switch toggles (or, in slow motion, the fps toggle) and hides the record and snapshot
     * buttons outside high-speed sessions.
     */
    @UiThread
    void onStopRecording() {
        mShutter.setSelected(false);
        mShutter.setRenderOverlay(true);
        mDurationView.setVisibility(View.GONE);
        mSettings.setVisibility(View.VISIBLE);
        mThumbnailView.setVisibility(View.VISIBLE);
        mSwitchToStill.setVisibility(View.VISIBLE);
        if (!mCurrentCameraInfo.isSlowmoMode()) {
            mToggleResolution.setVisibility(View.VISIBLE);
            mSwitchCameras.setVisibility(View.VISIBLE);
        } else {
            mToggleSlowmoFps.setVisibility(View.VISIBLE);
        }
        showModeSelector();

        if (!mCamera.isHighSpeedSession()) {
            mSnapshotShutter.setVisibility(View.INVISIBLE);
            mRecordButton.setVisibility(View.INVISIBLE);
            mRecordButton.setSelected(false);
        }

        mSnapshotShutter.setSoundEffectsEnabled(true);
        mRecordButton.setSoundEffectsEnabled(true);
        mDurationView.stop();

        // On older Android versions, leave slow motion for still mode after recording.
        if (!mIsPaused && mCurrentCameraInfo.modeId == CameraInfo.MODE_SLOWMO && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            changeToMode(CameraInfo.getMode(CameraInfo.MODE_STILL));
        }
    }

    // Hooks the texture view up to the given listener and sizes it for the preview.
    void prepareTextureView(final int previewWidth, final int previewHeight,
                            final TextureView.SurfaceTextureListener textureListener) {

        // Wraps the caller's listener so that the Surface, the buffer size and the renderer are
        // set up before the caller hears of the texture.
        TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                Log.d(TAG, "Surface texture of size " + height + "x" + width
                        + " is available to start camera preview");

                // Replaces any previous surface reference; onPreviewStopped releases the one in
                // use.
                mPreviewSurface = new Surface(texture);

                checkSurfaceTextureSize(texture, width, height, previewWidth, previewHeight);

                textureListener.onSurfaceTextureAvailable(texture, width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                return textureListener.onSurfaceTextureDestroyed(texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                Log.d(TAG, "Surface texture size changed to: " + width + "x" + height);

                checkSurfaceTextureSize(texture, width, height, previewWidth, previewHeight);

                textureListener.onSurfaceTextureSizeChanged(texture, width, height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                // The first frame after the capture session started marks the preview as running.
                if (mCamera.isCaptureSessionStarted()  && mIsPreviewRunning.compareAndSet(false, true)) {
                    onPreviewRunning();
                }

                textureListener.onSurfaceTextureUpdated(texture);
            }
        };

        // A listener set after the texture already exists is not called for it. So for a view
        // still available from an earlier preview, the available callback is run by hand.
        if (mTextureView.isAvailable()) {
            Log.i(TAG, "TextureView is already available");
            listener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(),
                    mTextureView.getWidth(), mTextureView.getHeight());
        }

        mTextureView.setSurfaceTextureListener(listener);

        // The view is sized with height and width swapped. A 1440x1080 preview gives a 1080:1440
        // ratio, which is 3:4, and gets a bottom margin of the shutter bar height; a 1920x1080
        // preview gives 1080:1920 and no margin.
        boolean hasAspectRatio = mTextureView.hasAspectRatio(previewHeight, previewWidth);
        if (!hasAspectRatio) {
            Log.i(TAG, "Setting TextureView aspect ratio to fit preview size "
                    + previewWidth + " x " + previewHeight);
            mTextureView.setAspectRatio(previewHeight, previewWidth);
            FrameLayout.LayoutParams params = mTextureView.getLayoutParams();
            int width = previewHeight;
            int height = previewWidth;
            if (Utils.similarAspectRatio(width, height, 3, 4)) {
                params.bottomMargin = mMain.getResources().getDimensionPixelSize(
                        R.dimen.camera_shutter_bar_height);
            } else {
                params.bottomMargin = 0;
            }

            mTextureView.requestLayout();
        }

        // Keep the view transparent until the preview is running.
        mTextureView.setAlpha(0.0f);

        // On the UI thread, adds the view to the root if onInactive removed it and makes it
        // visible.
        prepareSurfaceTexture(mTextureView);
    }

    /**
     * A flash mode missing from the icon table gets 0 from the lookup.
     */
    @UiThread
    void setFlashIcon(int flashMode) {
        mToggleFlash.setImageResource(mFlashModeIcons.get(flashMode));
        setFlashContentDescription(flashMode);
    }

    /**
     * Posts to the UI thread, so it can be called from camera threads.
     */
    void setShutterEnabled(final boolean enabled) {
        Log.i(TAG, "Set shutter enabled: " + enabled);

        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mShutter.setEnabled(enabled);
            }
        });
    }

    void setShutterPressedOff() {
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mShutter.setPressed(false);
            }
        });
    }

    /**
     * Looks up the icon by frame rate, the key used in the constructor.
     */
    @UiThread
    void setSlowmoFpsIcon(int fps) {
        mToggleSlowmoFps.setImageResource(mSlowmoFpsIcons.get(fps));
        setSlowmoFpsContentDescription(fps);
    }

    /**
     * Turns the capture countdown on or off for the shutter release path.
     */
    void setTimerEnabled(boolean enabled) {
        getCaptureTimerCoordinator().setEnabled(enabled);
    }

    /**
     * Hides everything that must not change during recording and shows the duration view. The
     * record and snapshot buttons appear only outside high-speed sessions.
     */
    @UiThread
    void setupForRecording() {
        mShutter.setSelected(true);
        mShutter.setRenderOverlay(false);

        mDurationView.setVisibility(View.VISIBLE);
        mSettings.setVisibility(View.INVISIBLE);
        mThumbnailView.setVisibility(View.GONE);
        if (mCurrentCameraInfo.isSlowmoMode()) {
            mToggleSlowmoFps.setVisibility(View.INVISIBLE);
        } else {
            mToggleResolution.setVisibility(View.GONE);
            mSwitchCameras.setVisibility(View.INVISIBLE);
        }
        mSwitchToStill.setVisibility(View.INVISIBLE);
        hideModeSelector();

        if (!mCamera.isHighSpeedSession()) {
            mSnapshotShutter.setVisibility(View.VISIBLE);
            mRecordButton.setVisibility(View.VISIBLE);
            mRecordButton.setSelected(true);
        }
    }

    @UiThread
    void showFlashToggle(boolean show) {
        mToggleFlash.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the stored flash mode rather than asking the controller.
     */
    @UiThread
    void showFlashActive(boolean isActive) {
        int flashMode = getFlashModeFromSettings();
        int icon;
        // Only auto and on have an active variant; any other mode keeps its current icon.
        if (flashMode == PreviewCallback.AUTO_FLASH) {
            icon = isActive ? R.drawable.ic_flash_auto_active : R.drawable.ic_flash_auto;
        } else if (flashMode == PreviewCallback.ALWAYS_FLASH) {
            icon = isActive ? R.drawable.ic_flash_on_active : R.drawable.ic_flash_on;
        } else {
            return;
        }
        mToggleFlash.setImageResource(icon);
    }

    void showPortraitModeDisclaimer() {
        if (!mPortraitDisclaimerShown) {
            showInfoBar(R.string.portrait_suggested_distance, mPortraitDisclaimerDurationMs);
            mPortraitDisclaimerShown = true;
        }
    }

    /**
     * Posts to the UI thread so save callbacks from any thread can toggle the indicator.
     */
    void showSaveProgress(final boolean isVisible) {
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSaveProgress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * getAndSet lets only a held lock be released. An early unlock therefore cancels the pending
     * timeout, and a timeout run that still fires finds nothing to do.
     */
    synchronized void unlockUi() {
        if (mUiLock.getAndSet(false)) {
            if (mMain.getBackgroundHandler() != null) {
                mMain.getBackgroundHandler().removeCallbacks(mUiUnlockRunnable);
            }
            Log.d(TAG, "Unlocked Camera UI");
            mModeSelector.setModeChangeEnabled(true);
        }
    }

    /**
     * The update methods only store values; debugStatsUpdater shows them on its next run.
     */
    void updateBlurLevel(int blurLevel) {
        this.blurLevel = blurLevel;
    }

    void updateExposureTime(long exposureTimeMs) {
        this.exposureTimeMs = exposureTimeMs;
    }

    void updateFocusDistance(float focusDistMeters) {
        this.focusDistMeters = focusDistMeters;
    }

    /**
     * Negative ISO readings are dropped, leaving the previous value on screen.
     */
    void updateIso(int currentIso) {
        if (currentIso >= 0) {
            this.currentIso = currentIso;
        }
    }

    /**
     * Slow motion uses its own stored id with no list to check against. Other modes fetch the
     * camera's resolutions and fall back to the first one when the stored id is unsupported. If
     * none are available, the previous id is returned.
     */
    int updateResolution(final CameraInfo cameraInfo) {
        if (cameraInfo.isSlowmoMode()) {
            mAvailableResolutions = null;
            mResolutionId = mMain.getSettings().getInt(
                    "SlowmoResolution",
                    3);
        } else {
            final String id = cameraInfo.cameraId;
            mAvailableResolutions = VideoController.getAvailableResolutions(
                    id, mCamera.getCharacteristics(id));
            checkAndSetResolution(mMain.getSettings().
                    getInt("VideoResolution",
                            0), mAvailableResolutions);
        }
        return mResolutionId;
    }

    // Sets the camera matrix transformations necessary to map the sensor coordinates to
    // overlay view pixel coordinates (and to invert that transformation).
    void updateSensorMatrices(@Nullable Rect sensorActiveArea) {
        // The camera's own active area is only checked for null; the mapping uses the area passed
        // in.
        Rect sensorCoords = mCamera.getSensorActiveArea();

        if (sensorActiveArea == null || sensorCoords == null) {
            return;
        }

        // Calculate the dimensions of the overlay view and its
        // corresponding camera sensor active area as floating point values.
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();

        RectF activeArray = new RectF(sensorActiveArea);
        RectF unrotatedView = new RectF(0, 0, viewWidth, viewHeight);

        // The transformations are calculated in the sensor's orientation.
        int dispRotation = mCamera.getSensorOrientation();
        mSensorToOverlay.reset();

        // Undo the rotation and calculate the projection of the activeArray to
        // the unrotatedView coordinate system.
        mSensorToOverlay.setRotate(-dispRotation);
        mSensorToOverlay.mapRect(unrotatedView);
        mSensorToOverlay.setRectToRect(activeArray, unrotatedView, Matrix.ScaleToFit.FILL);

        // Rotate to the final view coordinates
        mSensorToOverlay.postRotate(dispRotation);

        // Front-camera is also mirrored left/right (but not top/bottom),
        // so for it to be included, flip the x axis mapping.
        if (mCamera.isFrontCamera()) {
            // Integer halves of the view size are the pivot, so for a 1080-wide view x maps to
            // 1080 minus x.
            mSensorToOverlay.postScale(-1, 1, viewWidth / 2, viewHeight / 2);
        }

        // The inverse is kept for getOverlayToSensorMatrix, while the forward matrix goes to the
        // focus indicator.
        mSensorToOverlay.invert(mOverlayToSensor);
        getFocusIndicator().setSensorToOverlayMatrix(mSensorToOverlay);
    }

    @UiThread
    void updateZoomIndicator(float amount) {
        // The indicator hides only at exactly 1x; the label is formatted with the zoom value.
        mZoomIndicator.setVisibility(amount == 1 ? View.INVISIBLE : View.VISIBLE);
        mZoomIndicator.setText(mMain.getResources().getString(R.string.preview_zoom_level, amount));
    }

    // Falls back to the first available resolution if the preferred one is not supported.
    // Does nothing if no resolutions are available.
    private void checkAndSetResolution(int preferredResolutionId, int[] availableResolutions) {
        if (availableResolutions == null || availableResolutions.length == 0) {
            Log.w(TAG, "No resolutions available to set the current resolution");
            return;
        }
        boolean isSupported = false;
        for (int resolution : availableResolutions) {
            if (resolution == preferredResolutionId) {
                isSupported = true;
                break;
            }
        }
        // For example, available ids {0, 1} with preferred 2 select 0; with preferred 1 they keep
        // 1.
        mResolutionId = isSupported ? preferredResolutionId : availableResolutions[0];
        setResolutionIcon(mResolutionId);
    }

    @MainThread
    private void changeToMode(CameraInfo newMode) {
        changeToMode(newMode, false);
    }

    /**
     * Reopens the camera in newMode. It cancels any countdown, drops the blur coordinator, locks
     * input and closes the old controller before opening the new one. Controls are rebuilt only
     * when the mode differs, so reopening the same mode keeps the current texture view and
     * controls.
     */
    @MainThread
    private void changeToMode(CameraInfo newMode, boolean captureOnLoad) {
        getCaptureTimerCoordinator().cancel();

        releaseBlurCoordinator();

        lockUi();

        Log.i(TAG, "Changing from " + CameraInfo.getModeName(mCurrentCameraInfo) + " mode to " +
                CameraInfo.getModeName(newMode));

        // The swap happens only when the current view is laid out. Its listener is cleared so
        // callbacks from the old texture no longer reach the wrapper built in prepareTextureView.
        if (mCurrentCameraInfo != null && mCurrentCameraInfo != newMode && mTextureView.isLaidOut()) {
            Log.i(TAG, "Switching current TextureView and old TextureView");
            // Keep the current texture view as the old one while the new mode starts.
            final AutoFitTextureView temp = mOldTextureView;
            mOldTextureView = mTextureView;
            mOldTextureView.setSurfaceTextureListener(null);

            mTextureView = temp;
        }

        // Camera id "1" is treated as the front camera here. Zoom resets whenever the new mode's
        // facing differs from the current camera's.
        if ((mCamera.isFrontCamera() != "1".equals(newMode.cameraId))) {
            clearZoomState();
        }

        if (mCurrentCameraController != null) {
            mCurrentCameraController.onClose();
        }
        // The root's size is passed as the space the preview has to fit, and captureOnLoad is
        // passed through unchanged.
        mCurrentCameraController =
                mCamera.openMode(newMode, mCameraRoot.getWidth(), mCameraRoot.getHeight(), captureOnLoad);

        // CameraInfo is compared by reference here, as it is for the texture swap above.
        if (mCurrentCameraInfo != newMode) {
            mCurrentCameraInfo = newMode;
            getCaptureTimerCoordinator().resetTimerIcon();
            setupControls(mCurrentCameraInfo);
        }
    }

    /**
     * Modes other than auto, on and off leave the description unchanged.
     */
    private void setFlashContentDescription(int flashMode) {
        switch (flashMode) {
            case PreviewCallback.AUTO_FLASH:
                mToggleFlash.setContentDescription(
                        mMain.getString(R.string.flash_auto_content_description));
                break;
            case PreviewCallback.ALWAYS_FLASH:
                mToggleFlash.setContentDescription(
                        mMain.getString(R.string.flash_on_content_description));
                break;
            case PreviewCallback.NO_FLASH:
                mToggleFlash.setContentDescription(
                        mMain.getString(R.string.flash_off_content_description));
                break;
        }
    }

    private void setCameraContentDescription() {
        mSwitchCameras.setContentDescription(mMain.getString(mCamera.isFrontCamera()
                ? R.string.camera_front_content_description
                : R.string.camera_rear_content_description));
    }

    @UiThread
    private void setHdrModeIcon(@HdrProcessor.HdrUserMode int newMode) {
        mToggleHdr.setImageResource(mHdrModeIcons.get(newMode));
        setHdrModeContentDescription(newMode);
    }

    private void setHdrModeContentDescription(@HdrProcessor.HdrUserMode int newMode) {
        switch (newMode) {
            case HdrProcessor.HDR_MODE_AUTO:
                mToggleHdr.setContentDescription(
                        mMain.getString(R.string.hdr_auto_content_description));
                break;
            case HdrProcessor.HDR_MODE_OFF:
                mToggleHdr.setContentDescription(
                        mMain.getString(R.string.hdr_off_content_description));
                break;
            case HdrProcessor.HDR_MODE_ON:
                mToggleHdr.setContentDescription(
                        mMain.getString(R.string.hdr_on_content_description));
                break;
        }
    }

    @UiThread
    private void setResolutionIcon(int resId) {
        mToggleResolution.setImageResource(mResolutionIcons.get(resId));
        setResolutionContentDescription(resId);
    }

    /**
     * Ids 0, 1 and 2 get the HD, HD 60 and 4K descriptions; any other id keeps the previous one.
     */
    private void setResolutionContentDescription(int resId) {
        switch (resId) {
            case 0:
                mToggleResolution.setContentDescription(
                        mMain.getString(R.string.resolution_hd_content_description));
                break;
            case 1:
                mToggleResolution.setContentDescription(
                        mMain.getString(R.string.resolution_hd60_content_description));
                break;
            case 2:
                mToggleResolution.setContentDescription(
                        mMain.getString(R.string.resolution_4k_content_description));
                break;
        }
    }

    private void setSlowmoFpsContentDescription(int fps) {
        mToggleSlowmoFps.setContentDescription(mMain.getString(R.string.slowmo_content_description, fps));
    }

    /**
     * Sets icons, toggles, timer and selector list for the mode family (slow motion, video,
     * still). It then applies rules shared by every mode: camera switching, switcher visibility
     * from the launch intent, debug stats and the selector position.
     */
    @UiThread
    private void setupControls(CameraInfo info) {
        final CaptureTimerCoordinator timerCoordinator = getCaptureTimerCoordinator();
        if (info.isSlowmoMode()) {
            // Switch icons and visibility in super-slo-mo mode.
            mShutter.setImageResource(R.drawable.slowmo_shutter_button);
            mRecordButton.setImageResource(R.drawable.slowmo_pause_button);
            mRecordButton.setVisibility(View.INVISIBLE);
            mToggleResolution.setVisibility(View.GONE);
            mToggleSlowmoFps.setVisibility(View.VISIBLE);
            timerCoordinator.hideTimer();
            populateModeList(VIDEO_MODES);
            mShutter.setVideoMode(false);
            mSwitchToVideo.setVisibility(View.INVISIBLE);
            mSwitchToStill.setVisibility(View.VISIBLE);
        } else if (info.isVideoMode()) {
            mShutter.setImageResource(R.drawable.video_shutter_button);
            mRecordButton.setImageResource(R.drawable.video_record_button);
            // Make the record button invisible, as the shutter button replaces it now
            mRecordButton.setVisibility(View.INVISIBLE);
            mToggleResolution.setVisibility(View.VISIBLE);
            mToggleSlowmoFps.setVisibility(View.INVISIBLE);
            mSwitchToVideo.setVisibility(View.INVISIBLE);
            populateModeList(VIDEO_MODES);
            timerCoordinator.hideTimer();
            mShutter.setVideoMode(false);
        } else {
            mShutter.setImageResource(R.drawable.shutter_button);
            mShutter.setStillMode(false);
            // Make the record button invisible, as the shutter button replaces it now
            mRecordButton.setImageResource(R.drawable.video_record_button);
            mRecordButton.setVisibility(View.INVISIBLE);
            mToggleResolution.setVisibility(View.INVISIBLE);
            mToggleSlowmoFps.setVisibility(View.INVISIBLE);
            mSwitchToStill.setVisibility(View.INVISIBLE);
            timerCoordinator.showTimer();
            populateModeList(STILL_ONLY_MODES);
        }

        // Only these modes offer camera switching.
        switch (info.modeId) {
            case CameraInfo.MODE_STILL:
            case CameraInfo.MODE_STILL_FRONT:
            case CameraInfo.MODE_VIDEO:
            case CameraInfo.MODE_VIDEO_FRONT:
                mSwitchCameras.setVisibility(View.VISIBLE); break;
            default:
                mSwitchCameras.setVisibility(View.INVISIBLE);
        }

        // Clickability is taken from the per-mode visibility set above, before the intent checks
        // below set visibility again.
        mSwitchToStill.setClickable(mSwitchToStill.getVisibility() == View.VISIBLE);
        mSwitchToVideo.setClickable(mSwitchToVideo.getVisibility() == View.VISIBLE);
        mShutter.setSelected(false);
        mShutter.setRenderOverlay(true);

        // The HDR and flash icons start inactive until backlight or flash detection reports
        // otherwise.
        showHdrModeToggle(mCamera.isHdrSetup());
        showHdrActive(false);
        showFlashActive(false);

        if (mMain.getLaunchConfig().isCaptureIntent()) {
            mThumbnailView.setVisibility(View.GONE);
        }

        if (mMain.getLaunchConfig().isVideoOnlyIntent() || mMain.getLaunchConfig().isStillOnlyIntent()) {
            mSwitchToStill.setVisibility(View.INVISIBLE);
            mSwitchToVideo.setVisibility(View.INVISIBLE);
            mShutter.setShowSwitcher(false);
        } else {
            mSwitchToStill.setVisibility(View.VISIBLE);
            mSwitchToVideo.setVisibility(View.VISIBLE);
            mShutter.setShowSwitcher(true);
        }

        // With debug stats on, each mode change resets them and posts a fresh refresh cycle.
        if (mMain.getSettings().isDebugStatsOn()) {
            initDebugStats();
            mDebugStats.setVisibility(View.VISIBLE);
        } else {
            mDebugStats.setVisibility(View.INVISIBLE);
        }

        // Selfie modes are shown as their rear camera counterparts in the mode selector.
        CameraInfo modeToSet = info;
        if (info.modeId == CameraInfo.MODE_STILL_FRONT) {
            modeToSet = CameraInfo.getMode(CameraInfo.MODE_STILL);
        } else if (info.modeId == CameraInfo.MODE_VIDEO_FRONT) {
            modeToSet = CameraInfo.getMode(CameraInfo.MODE_VIDEO);
        }

        // A mode not in the current list snaps to the first entry. For instance, MODE_STILL_FRONT
        // is shown as MODE_STILL, which is position 1 of STILL_ONLY_MODES.
        int modePosition = mModeAdapter.getModePosition(modeToSet);
        if (modePosition >= 0) {
            mModeSelector.snapTo(modePosition);
        } else {
            mModeSelector.snapTo(0);
        }
    }

    private void showHdrModeToggle(boolean show) {
        mToggleHdr.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @UiThread
    private void showHdrActive(boolean isActive) {
        final HdrProcessor hdrProcessor = mMain.getHdrProcessor();
        final int userMode = hdrProcessor.getHdrMode();
        int res;
        // The same holds for HDR: only auto and on have an active variant, and off leaves
        // the icon unchanged.
        if (userMode == HdrProcessor.HDR_MODE_AUTO) {
            res = isActive ? R.drawable.ic_hdr_auto_active : R.drawable.ic_hdr_auto;
        } else if (userMode == HdrProcessor.HDR_MODE_ON) {
            res = isActive ? R.drawable.ic_hdr_on_active : R.drawable.ic_hdr_on;
        } else {
            return;
        }
        mToggleHdr.setImageResource(res);
    }

    /**
     * Mono video maps to mono, front video to front still, and every other mode to rear still; the
     * shutter is put into still mode first.
     */
    private void switchToStill() {
        mShutter.setStillMode(true);
        if (mCurrentCameraInfo.modeId == CameraInfo.MODE_MONO_VIDEO) {
            changeToMode(CameraInfo.getMode(CameraInfo.MODE_MONO));
        }
        else if (mCurrentCameraInfo.modeId == CameraInfo.MODE_VIDEO_FRONT) {
            changeToMode(CameraInfo.getMode(CameraInfo.MODE_STILL_FRONT));
        }
        else {
            changeToMode(CameraInfo.getMode(CameraInfo.MODE_STILL));
        }
    }

    /**
     * Mirror of switchToStill: mono goes to mono video, front still to front video, and anything
     * else to rear video.
     */
    private void switchToVideo() {
        mShutter.setVideoMode(true);
        if (mCurrentCameraInfo.modeId == CameraInfo.MODE_MONO) {
            changeToMode(CameraInfo.getMode(CameraInfo.MODE_MONO_VIDEO));
        }
        else if (mCurrentCameraInfo.modeId == CameraInfo.MODE_STILL_FRONT) {
            changeToMode(CameraInfo.getMode(CameraInfo.MODE_VIDEO_FRONT));
        }
        else {
            changeToMode(CameraInfo.getMode(CameraInfo.MODE_VIDEO));
        }
    }

    // Sets the buffer size and attaches the preview renderer when the surface matches the
    // rotated preview aspect ratio.
    private void checkSurfaceTextureSize(
            SurfaceTexture texture, int width, int height,
            int previewOutputWidth, int previewOutputHeight) {
        // The buffer size is set to the preview output size on every call, before any check.
        texture.setDefaultBufferSize(previewOutputWidth, previewOutputHeight);

        // A JPEG rotation of 90 or 270 swaps width and height. For a 1440x1080 output at 90
        // degrees, a 1080x1440 surface matches and the renderer is attached, while a surface of
        // another shape leaves it unattached.
        boolean rotate = mCamera.getJpegRotation(0) % 180 != 0;

        int rotatedPreviewWidth = rotate ? previewOutputHeight : previewOutputWidth;
        int rotatedPreviewHeight = rotate ? previewOutputWidth : previewOutputHeight;

        if (Utils.similarAspectRatio(width, height, rotatedPreviewWidth, rotatedPreviewHeight)) {
            // The renderer is attached only when the camera delivers the preview through its
            // reader surface.
            if (mCamera.isUsingPreviewReaderSurface()) {
                mPreviewRenderer.attach(mTextureView, mPreviewSurface, previewOutputWidth, previewOutputHeight,
                        mCamera.getJpegRotation(0), mCamera.isFrontCamera());
            }
        }
    }

    @NonNull
    private CameraInfo getCameraInfoForShortcut(@Nullable Intent intent, int defaultMode) {
        // A null intent or a null action keeps the default. The MAIN, still-image and
        // secure-capture actions always force still, so on resume such an intent overrides the mode
        // onResume worked out.
        String action = intent == null ? "" : intent.getAction();
        int newMode = defaultMode;
        if (action != null) {
            if (action.equals("com.brivodor.klik.ACTION_PORTRAIT")) {
                newMode = CameraInfo.MODE_PORTRAIT;
            } else if (action.equals("com.brivodor.klik.ACTION_MONO")) {
                newMode = CameraInfo.MODE_MONO;
            } else if (action.equals("com.brivodor.klik.ACTION_SELFIE")) {
                newMode = CameraInfo.MODE_STILL_FRONT;
            } else if (action.equals("com.brivodor.klik.ACTION_SLOWMO")) {
                newMode = CameraInfo.MODE_SLOWMO;
            } else if (action.equals("android.intent.action.MAIN") ||
                    action.equals("android.media.action.STILL_IMAGE_CAMERA") ||
                    action.equals("android.media.action.IMAGE_CAPTURE_SECURE")) {
                newMode = CameraInfo.MODE_STILL;
            }
        }

        return CameraInfo.getMode(newMode);
    }

    /**
     * Creates the sound player on first use, on the UI thread.
     */
    @NonNull
    @UiThread
    private Sounds getSounds() {
        if (mSound == null) {
            mSound = new Sounds();
        }

        return mSound;
    }

    /**
     * instanceof is already false for null; callers get null whenever the open controller is a
     * video one.
     */
    @Nullable
    private StillController getStillController() {
        if (mCurrentCameraController != null && mCurrentCameraController instanceof StillController) {
            return (StillController) mCurrentCameraController;
        }
        return null;
    }

    /**
     * Null outside video-type modes; callers that skip the null check run only in those modes.
     */
    @Nullable
    private VideoController getVideoController() {
        if (mCurrentCameraController != null && mCurrentCameraController instanceof VideoController) {
            return (VideoController) mCurrentCameraController;
        }
        return null;
    }

    /**
     * Does nothing when settings are not shown, so onInactive can call it unconditionally.
     */
    private void hideSettings() {
        if (mSettingsView != null) {
            mCameraRoot.removeView(mSettingsView);
            mSettingsView = null;
        }
    }

    /**
     * Clears the stored values and hides each row, then starts the refresh loop after one
     * interval.
     */
    private void initDebugStats() {
        currentIso = 0;
        focusDistMeters = 0.0f;
        exposureTimeMs = 0L;
        blurLevel = 0;
        mIsoStat.setVisibility(View.GONE);
        mFocusDistanceStat.setVisibility(View.GONE);
        mExposureTimeStat.setVisibility(View.GONE);
        mBlurLevelStat.setVisibility(View.GONE);
        mForegroundHandler.postDelayed(debugStatsUpdater, DEBUG_STAT_UPDATE_MS);
    }

    /**
     * Stops rescheduling itself once the stats container is hidden. Values of zero or below leave
     * their row hidden.
     */
    private final Runnable debugStatsUpdater = new Runnable() {
        @UiThread
        @Override
        public void run() {
            if (mDebugStats.getVisibility() != View.VISIBLE)
                return;

            if (currentIso > 0) {
                mIsoStat.setVisibility(View.VISIBLE);
                mIsoStat.setText(
                        mMain.getResources().getString(R.string.iso_stat, currentIso));
            }

            if (focusDistMeters > 0) {
                mFocusDistanceStat.setVisibility(View.VISIBLE);
                mFocusDistanceStat.setText(mMain.getResources().getString(
                                R.string.focus_distance_stat, focusDistMeters));
            }

            if (exposureTimeMs > 0) {
                mExposureTimeStat.setVisibility(View.VISIBLE);
                mExposureTimeStat.setText(mMain.getResources().getString(
                                R.string.exposure_time, exposureTimeMs));
            }

            if (blurLevel > 0) {
                mBlurLevelStat.setVisibility(View.VISIBLE);
                mBlurLevelStat.setText(mMain.getResources().getString(
                        R.string.blur_level_stat, blurLevel));
            }

            mForegroundHandler.postDelayed(debugStatsUpdater, DEBUG_STAT_UPDATE_MS);
        }
    };

    /**
     * Loads the sound, resolution, grid, HDR and flash settings into fields, the HDR processor and
     * the toggles.
     */
    @MainThread
    private void initSettings(Settings settings) {
        boolean enableShutterSound = settings.getBoolean(
                mMain.getResources().getString(R.string.settings_key_shutter_sound), false);
        mPlaySounds = enableShutterSound;
        if (!SettingsUI.canDisableShutterSound()) {
            mPlaySounds = true;
        }

        if (mPlaySounds) {
            getSounds();
        }

        mResolutionId = settings.getInt(
                "VideoResolution", 0);
        mPreviewGridDrawable.setGridType(settings.getInt("grid_options", 0));

        // HDR on and flash on only persist for a limited time after the camera was closed
        long msSinceClose = System.currentTimeMillis() - settings.getLong(SETTINGS_KEY_CAMERA_CLOSE_TS, -1);
        int hdrMode = settings.getInt("HdrMode", HdrProcessor.HDR_MODE_AUTO);
        if (hdrMode == HdrProcessor.HDR_MODE_ON && msSinceClose > mHdrOnPersistMs) {
            hdrMode = HdrProcessor.HDR_MODE_AUTO;
            settings.setInt("HdrMode", hdrMode);
        }

        // The HDR mode, possibly reset above, goes to the processor before its icon is drawn.
        mMain.getHdrProcessor().setHdrMode(hdrMode);
        setHdrModeIcon(hdrMode);

        int flashMode = getFlashModeFromSettings();
        if (flashMode == PreviewCallback.ALWAYS_FLASH && msSinceClose > mFlashOnPersistMs) {
            flashMode = PreviewCallback.AUTO_FLASH;
            settings.setInt(SETTINGS_KEY_FLASH_MODE, flashMode);
        }
        setFlashIcon(flashMode);
    }

    /**
     * Defaults to enabled when the debug key has never been written.
     */
    private boolean isExposureCompensationEnabled(Settings settings) {
        Resources r = mMain.getResources();
        return settings.getBoolean(r.getString(R.string.settings_key_debug_exposure_compensation), true);
    }

    @UiThread
    private void onHdrModeClicked() {
        // Clicks are ignored when HDR is not set up. The info bar is hidden unless the new mode is
        // on.
        if (mCamera.isHdrSetup()) {
            // The processor chooses the next mode; the result is persisted under the same key that
            // initSettings reads.
            final int hdrMode = mMain.getHdrProcessor().toggleHdrMode();
            mMain.getSettings().setInt("HdrMode", hdrMode);
            setHdrModeIcon(hdrMode);

            if (hdrMode != HdrProcessor.HDR_MODE_ON) {
                hideInfoBar();
            }

            AnalyticsUtils.logHdrToggleEvent(hdrMode);
        }
    }

    /**
     * Called from the texture update callback; the work is posted to the UI thread. There the new
     * view becomes opaque, the previous view is hidden and gestures go to the current controller.
     */
    private void onPreviewRunning() {
        Log.i(TAG, "Preview is running");

        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextureView.setAlpha(1.0f);
                mOldTextureView.setVisibility(View.GONE);
                getPreviewOverlay().setPreviewGestureListener(mCurrentCameraController);

                // Size the overlays to match the preview texture view.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mTextureView.getLayoutParams());
                layoutParams.width = mTextureView.getWidth();
                layoutParams.height = mTextureView.getHeight();
                getPreviewOverlay().setLayoutParams(layoutParams);
                mPreviewGridView.setLayoutParams(layoutParams);
                mFocusIndicatorView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Steps to the next available resolution, validates it, hands it to an open video controller
     * and persists the resulting id.
     */
    private void onResolutionClicked() {
        int nextResolution =
                Utils.getNextValue(mAvailableResolutions, mResolutionId);
        Analytics.log(new KlikEvent(KlikEvent.Tap.RES_CHANGED)
                .putCustomAttribute("resolution", nextResolution));
        checkAndSetResolution(nextResolution, mAvailableResolutions);
        if (getVideoController() != null) {
            getVideoController().setResolution(mResolutionId);
        }
        mMain.getSettings().setInt(
                "VideoResolution", mResolutionId);
    }

    /**
     * Frame-rate changes go to the open video controller and are skipped when none is open.
     */
    private void onSlowmoFpsClicked() {
        if (getVideoController() != null) {
            getVideoController().changeSlowmoFps();
        }
    }

    /**
     * Picks the first selector list from the launch: video-only intents get the video modes and
     * all others the still modes. setupControls replaces the list on each mode change.
     */
    private void populateModeList() {
        List<CameraInfo> modes;
        if (mMain.getLaunchConfig().isVideoOnlyIntent()) {
            modes = VIDEO_MODES;
        } else {
            modes = STILL_ONLY_MODES;
        }
        populateModeList(modes);
    }

    /**
     * The adapter is set on the selector again after its modes change, so the selector draws from
     * the new list.
     */
    private void populateModeList(List<CameraInfo> modes) {
        mModes = modes;
        mModeSelector.setVisibility(View.VISIBLE);
        mModeAdapter.setModes(mModes);
        mModeSelector.setAdapter(mModeAdapter);
    }

    /**
     * Index 1 places the texture view just above the root's first child.
     */
    private void prepareSurfaceTexture(final AutoFitTextureView textureView) {
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCameraRoot.indexOfChild(textureView) < 0) {
                    Log.i(TAG, "Attaching current TextureView to root view");
                    mCameraRoot.addView(textureView, 1);
                }
                textureView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void releaseBlurCoordinator() {
        if (mBlurCoordinator != null) {
            mBlurCoordinator.release();
            mBlurCoordinator = null;
        }
    }

    private void releaseSounds() {
        if (mSound != null) {
            mSound.release();
            mSound = null;
        }
    }

    /**
     * Inflates a new settings view each time and closes it when its container is clicked.
     */
    private void showSettings() {
        mSettingsView = new SettingsUI(mMain).inflateAndGetContainer(mCameraRoot);
        mCameraRoot.addView(mSettingsView);
        mSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSettings();
            }
        });
    }

    /**
     * Supplies one label view per entry of mModes and turns selector changes into mode changes.
     */
    public class ModeAdapter extends CameraUiBase.BaseModeAdapter<CameraInfo>
            implements ModeSelector.ModeChangedListener {

        public ModeAdapter(Context context) {
            super(context);
        }

        /**
         * Front modes share the labels of their rear counterparts, and both mono modes share one
         * label; unknown ids give an empty label.
         */
        @NonNull
        private String getCameraModeLabel(int modeId) {
            Resources res = mContext.getResources();
            switch (modeId) {
                case CameraInfo.MODE_STILL_FRONT:
                    return res.getString(R.string.camera_mode_selfie);
                case CameraInfo.MODE_STILL:
                    return res.getString(R.string.camera_mode_still);
                case CameraInfo.MODE_VIDEO:
                    return res.getString(R.string.camera_mode_video);
                case CameraInfo.MODE_MONO_VIDEO:
                    return res.getString(R.string.camera_mode_mono);
                case CameraInfo.MODE_MONO:
                    return res.getString(R.string.camera_mode_mono);
                case CameraInfo.MODE_SLOWMO:
                    return res.getString(R.string.camera_mode_slowmo);
                case CameraInfo.MODE_VIDEO_FRONT:
                    return res.getString(R.string.camera_mode_video);
                case CameraInfo.MODE_PORTRAIT:
                    return res.getString(R.string.camera_mode_portrait);
                default:
                    break;
            }

            return "";
        }

        /**
         * Selecting the mode already open is ignored, so it causes no reopen and no analytics
         * event.
         */
        @Override
        public void onModeChanged(int position) {
            final CameraInfo mode = mModes.get(position);
            if (mCurrentCameraInfo.modeId != mode.modeId) {
                Analytics.log(new KlikEvent(KlikEvent.Tap.MODE_CHANGED)
                        .putCustomAttribute("mode", CameraInfo.getModeName(mode)));
                changeToMode(mode);
            }
        }

        /**
         * Position 1 is the rear still or video mode in either list.
         */
        @Override
        public int getDefaultModePosition() {
            return 1;
        }

        /**
         * A new view is inflated on each call; a tap snaps the selector to the item and changes
         * mode through it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AutoRotateTextView modeView =
                    (AutoRotateTextView) LayoutInflater.from(mContext)
                            .inflate(R.layout.camera_mode_item, null, false);
            modeView.setText(getCameraModeLabel(mModes.get(position).modeId));
            modeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mModeSelector.snapAndChange(position);
                }
            });
            return modeView;
        }
    }
}
