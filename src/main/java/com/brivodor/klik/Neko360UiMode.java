/*
 * Drives the camera screen for a 360 accessory reached through NekoManager. Its YUV frames are
 * drawn by a Neko360Renderer inside a Base360View, and shutter taps become still captures, video
 * recordings or RTMP livestreams depending on the integer state in mState. attach inflates the
 * views once and calls startNeko, which powers the device and registers frame, size, attachment,
 * thermal and network listeners; stopNeko undoes this and is called from onInactive. State changes
 * are followed by updateControls, which reconfigures the buttons for the new state. Callbacks from
 * worker threads are reposted to mHandler on the main looper before they touch views or state.
 */
package com.brivodor.klik;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Path;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.brivodor.klik.exif.XmpUtil;
import com.brivodor.klik.live.BaseServiceHelper;
import com.brivodor.klik.live.CommentAdapter;
import com.brivodor.klik.live.LiveStreamProvider;
import com.brivodor.klik.live.RtmpStreamingService;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaProviderManager;
import com.brivodor.klik.neko.NekoConstants;
import com.brivodor.klik.neko.NekoDialog;
import com.brivodor.klik.neko.NekoManager;
import com.brivodor.klik.recorder.GlSurfaceRecorder;
import com.brivodor.klik.thermal.ThermalWarningCountDownCoordinator;
import com.brivodor.klik.ui.AutoRotateFrameLayout;
import com.brivodor.klik.ui.AutoRotateTextView;
import com.brivodor.klik.ui.CountDownView;
import com.brivodor.klik.ui.DebouncingOnClickListener;
import com.brivodor.klik.ui.ModeSelector;
import com.brivodor.klik.viewer360.Base360Renderer;
import com.brivodor.klik.viewer360.Base360View;
import com.brivodor.klik.viewer360.NativeWebcam;
import com.brivodor.klik.viewer360.Neko360Renderer;
import com.brivodor.livestreaming.EngagementCallback;
import com.brivodor.livestreaming.model.Comment;
import com.brivodor.livestreaming.model.Message;
import com.brivodor.livestreaming.model.Reaction;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

/**
 * One object acts as the listener for shutter, capture, thumbnail, stream URL, bitrate,
 * connection, service change, attachment, engagement and renderer transition events, so all of
 * them read and write the same mState and view fields.
 */
public class Neko360UiMode extends CameraUiBase
        implements Ui.UiMode, ShutterButton.ShutterListener, NativeWebcam.NekoCaptureCallback,
        BitmapManager.BitmapConsumer, BaseServiceHelper.StreamUrlCallback,
        BaseServiceHelper.OnStreamClickedListener, RtmpStreamingService.BitrateListener,
        RtmpStreamingService.ConnectionListener,
        LiveStreamProvider.OnServiceChangeListener, NekoManager.AttachmentListener,
        EngagementCallback, CameraUiBase.TransitionAnimationCallback {

    private static final String TAG = "KLIK>" + Neko360UiMode.class.getSimpleName();

    private static final boolean LOGGING = false;
    private static final boolean SUPPORT_THERMAL_MONITORING = true;
    /**
     * Delay before mPowerDownRunnable cuts device power after stopNeko; startNeko and
     * stopPowerdown cancel it, and it is not scheduled at all when the device was marked
     * disconnected.
     */
    private static final long POWERDOWN_DELAY = 10000;
    /**
     * Values of mState. isRecording covers RECORDING and PAUSED and isStreaming covers STREAMING
     * only. STATE_360_DEFAULT is the video-ready state of MODE_360 and STATE_360_DEFAULT_STILL is
     * the photo-ready state; mState stays -1 until attach sets it.
     */
    private static final int STATE_360_DEFAULT = 0;
    private static final int STATE_360_STILL_CAPTURE = 1;
    private static final int STATE_360_VIDEO_RECORDING = 2;
    private static final int STATE_360_VIDEO_PAUSED = 3;
    private static final int STATE_360_LIVESTREAM_DEFAULT = 4;
    private static final int STATE_360_LIVESTREAM_STREAMING = 5;
    private static final int STATE_360_DEFAULT_STILL = 6;

    /**
     * Also used as the duration passed to BoostWrapper.boostAllCores when a still is taken and
     * when a recording is stopped.
     */
    private static final int STILL_CAPTURE_TIMEOUT_MS = 3000;
    /**
     * Each YouTube comment schedules a fade-out of the whole comment list this long after it
     * arrives.
     */
    private static final int COMMENT_VISIBILITY_DELAY_MS = 15000;
    /**
     * The comment list grows one row per comment until it holds this many rows; after that its
     * height stays and it only scrolls.
     */
    private static final int MAX_COMMENTS_SHOWN = 4;
    /**
     * Used as an upper bound: onComment animates the resize over Math.min(interval, 500) ms.
     */
    private static final int RESIZE_ANIMATION_MIN_DURATION = 500;
    private static final int DEBOUNCE_DELAY_MS = 500;
    /**
     * Period of the viewer count poll in mLiveFieldsUpdater; the first poll also waits this long
     * after startStreaming.
     */
    private static final int LIVE_FIELDS_UPDATE_INTERVAL_MS = 15000;
    private static final long RECORD_UPDATE_INTERVAL_MS = 1000L;
    /**
     * Length of each reaction's flight across the screen; the reaction view is removed from the
     * container when it ends.
     */
    private static final int REACTION_ANIMATION_DURATION = 5000;
    /**
     * Used both for the add animation of new comment rows and for the fade-out of the comment
     * list.
     */
    private static final int COMMENT_INSERT_ANIMATION_DURATION = 1000;
    /**
     * startRecording looks for this text in a FileNotFoundException message to pick the
     * memory-full dialog over the generic video-stopped dialog.
     */
    private static final String QUOTA_EXCEEDED = "EDQUOT";

    /**
     * Positions in ModeAdapter's list and the values changeToMode switches on; the live label is
     * inserted at index 1 so its position matches MODE_360_LIVESTREAM.
     */
    static final int MODE_360 = 0;
    static final int MODE_360_LIVESTREAM = 1;

    // Must match the order of R.array.neko_video_icons
    private static final int INDEX_4K = 0;
    private static final int INDEX_2K = 1;

    /**
     * XMP namespace under which onCaptureDone writes the panorama projection and pixel size
     * properties of each still.
     */
    private static final String GPANO_NS = "http://ns.google.com/photos/1.0/panorama/";

    /**
     * Randomises reaction paths, vertical offsets and start delays.
     */
    private final Random mRandom;
    /**
     * Display size is read once in the constructor; the width is how far reactions travel left and
     * the height centres their starting row.
     */
    private final int mDisplayWidth;
    private final int mDisplayHeight;
    /**
     * One listener serves every button in attach and tells them apart by view identity, ignoring
     * repeat clicks within DEBOUNCE_DELAY_MS.
     */
    private final DebouncingOnClickListener mDebouncingOnClickListener;

    ModeAdapter mModeAdapter;
    private Neko360Renderer mRenderer;
    private NekoVideoSaver mVideoSaver;
    private ViewGroup mContainer;
    private AlertDialog mDialog;
    private ImageView mSizeButton;
    private ImageView mResetButton;
    private ImageView mToggleTinyPlanetButton;
    private Base360View mNekoView;
    /**
     * Resource IDs from R.array.neko_video_icons indexed by mSizeIndex; its length also sets the
     * length of mVideoSizes and mStillSizes.
     */
    private int[] mResolutionIcons;
    /**
     * False from disallowInteractionsUntilFrameRendered until the next rendered frame;
     * onShutterReleased ignores taps while it is false.
     */
    private boolean mInteractionsEnabled = true;
    /**
     * Guards startNeko and stopNeko so a repeated call only logs a warning.
     */
    private boolean mNekoStarted = false;
    /**
     * Set by handleNekoDisconnect and cleared by startNeko; while true, stopNeko skips scheduling
     * the power-down.
     */
    private boolean mIsDisconnected = false;
    /**
     * Set by snapBackToLive and consumed once after the next rendered frame to switch into
     * MODE_360_LIVESTREAM.
     */
    private boolean mResumeToLive;
    /**
     * When true, startRecording also starts GL surface recording and takePicture also captures a
     * screenshot; changeToMode sets it false in both modes.
     */
    private boolean mShouldRecordSurfaceContent;
    private int mState = -1;
    private Size[] mVideoSizes;
    private Size[] mStillSizes;
    /**
     * Index into mVideoSizes, mStillSizes and mResolutionIcons; the size button cycles it and
     * resetSizeIcon puts it back to INDEX_4K.
     */
    private int mSizeIndex;
    /**
     * Both start at the stream config's maxBitrate in updateInitialBitrate; onBitrateChanged
     * scales mCurrentBitrate and caps it at mMaxBitrate.
     */
    private int mCurrentBitrate;
    private int mMaxBitrate;
    /**
     * Path produced by getNextFilePath when recording starts; stopRecording hands it to the video
     * saver.
     */
    private String mLastFile;
    private LiveStreamProvider mLiveStreamProvider;
    private ImageView mLiveIndicator;
    private AutoRotateTextView mLiveViewerCount;
    private Animation mLiveAnimation;
    private RecyclerView mCommentList;
    private CommentAdapter mCommentAdapter;
    private RelativeLayout mEngagementContainer;
    private ProgressBar mNekoBootProgressBar;
    private FileSizeMonitor mFileSizeMonitor = null;
    /**
     * Non-null only from startCooldown until releaseThermalWarningCoordinator;
     * isThermalCountdownInProgress treats null as no countdown.
     */
    private ThermalWarningCountDownCoordinator mThermalWarningCountDownCoordinator = null;
    /**
     * Created lazily and attached while a recording runs, so an uncaught exception stops and saves
     * the recording synchronously.
     */
    private CleanupUncaughtExceptionHandler mSave360RecordingHandler = null;
    /**
     * The monitor reports from a worker thread, so the reaction is posted to the main thread,
     * where a shutter release in a recording state stops the recording before the memory-full
     * dialog is shown.
     */
    private final FileSizeMonitor.OnFileSizeExceededListener mFileSizeExceededListener =
            new FileSizeMonitor.OnFileSizeExceededListener() {
        @Override
        @WorkerThread
        public void onFileSizeExceeded(@NonNull FileSizeMonitor monitor,
                @NonNull String filePath) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onShutterReleased();
                    showMemoryFullDialog();
                }
            });
        }
    };

    /**
     * Only the exceeded event is acted on; returning to an acceptable temperature does nothing
     * here.
     */
    private final NekoManager.OnTemperatureExceededListener mThermalExceededListener =
            new NekoManager.OnTemperatureExceededListener() {
        @Override
        public void onThermalExceeded(@NonNull NekoManager manager) {
            handleThermalExceeded();
        }
        @Override
        public void onThermalAcceptable(@NonNull NekoManager manager) {}
    };

    /**
     * A cancelled countdown goes straight to the cooldown screen; a completed one first releases
     * the shutter, which stops an active recording or stream, and then opens the cooldown screen.
     */
    private final ThermalWarningCountDownCoordinator.CountDownCompleteListener
            mCountDownCompleteListener =
            new ThermalWarningCountDownCoordinator.CountDownCompleteListener() {
        @Override
        public void onCountDownCancel(@NonNull ThermalWarningCountDownCoordinator coordinator) {
            launchCooldownUI();
        }

        @Override
        public void onCountDownComplete(@NonNull ThermalWarningCountDownCoordinator coordinator) {
            onShutterReleased();
            launchCooldownUI();
        }
    };

    /**
     * The renderer's buffers are dropped before the new frame size is set; fresh buffers come in
     * with the next YUV update through mBufferUpdateListener.
     */
    private final NekoManager.OnSizeChangedListener mSizeChangeListener
            = new NekoManager.OnSizeChangedListener() {
        @Override
        public void onSizeChanged(int w, int h) {
            mRenderer.setBuffers(null, null);
            mRenderer.setSize(w, h);
        }
    };
    /**
     * Polls once a second until the RTMP service reports a connection, then starts streaming;
     * onResult posts it first and stopStreaming removes it.
     */
    private final Runnable mRtmpReady = new Runnable() {
        @Override
        public void run() {
            if (mRtmpStreamingService.isConnected()) {
                startStreaming();
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Shows the time since mGlRecordStartTS and reposts itself every second until it is removed
     * when GL recording stops; for example a delta of 65,000 ms is formatted by
     * Utils.getFormattedDuration.
     */
    private final Runnable mGlRecordingLengthUpdater = new Runnable() {
        @Override
        public void run() {
            long delta = SystemClock.uptimeMillis() - mGlRecordStartTS;
            String timeStr = Utils.getFormattedDuration(mMain, delta);
            mGlRecordingLength.setText(timeStr);
            mHandler.postDelayed(this, RECORD_UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Asks the current live service for its view count and reposts itself every
     * LIVE_FIELDS_UPDATE_INTERVAL_MS until stopStreaming removes it.
     */
    private final Runnable mLiveFieldsUpdater = new Runnable() {
        @Override
        public void run() {
            LiveStreamProvider provider = mLiveStreamProvider;
            BaseServiceHelper service = provider.getCurrentService();
            service.getViewCount(new BaseServiceHelper.ViewCountCallback() {
                @Override
                public void onResult(String count) {
                    mLiveViewerCount.setText(count);
                }
            });
            mHandler.postDelayed(this, LIVE_FIELDS_UPDATE_INTERVAL_MS);
        }
    };
    /**
     * Cuts power only if the device is still attached when the delay runs out.
     */
    private final Runnable mPowerDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNekoManager.isAttached()) {
                Log.i(TAG, "power down neko");
                mNekoManager.setPower(false);
            }
        }
    };
    private final Runnable mStillCaptureTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "StillCapture timeout");

            // The capture result never arrived within STILL_CAPTURE_TIMEOUT_MS. The mode returns
            // to the still default state, so the shutter works again.
            mState = STATE_360_DEFAULT_STILL;
            updateControls();
        }
    };

    /**
     * Each new luma and chroma buffer pair from the device is handed straight to the renderer.
     */
    private final NekoManager.OnYUVBufferUpdatedListener mBufferUpdateListener =
            new NekoManager.OnYUVBufferUpdatedListener() {
        @Override
        public void onYUVBuffersUpdated(@NonNull ByteBuffer yuvBuff, @NonNull ByteBuffer vuBuff) {
            mRenderer.setBuffers(yuvBuff, vuBuff);
        }

        // Reported from a worker thread, so recovery runs on the main thread: sessions are stopped
        // with their dialogs, then the device is power-cycled and frame requests restart.
        @WorkerThread
        @Override
        public void onFrameProcessFailed() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "Neko restarted, stopping active recording/streaming sessions");

                    // Reset the size selection to its default.
                    resetSizeIcon();

                    // show error dialogs / actions
                    if (isRecording()) {
                        // The false argument saves the recording through save360VideoAsync.
                        stopRecording(false);
                        showVideoStoppedDialog();
                    }
                    if (isStreaming()) {
                        stopStreaming();
                        showLivestreamStoppedDialog();
                    }

                    // Reboot Neko and attempt to begin Ui access again.
                    disallowInteractionsUntilFrameRendered();
                    mNekoManager.setPower(false);
                    mNekoManager.setPower(true);
                    mNekoManager.startRequestingFrames(mMain);
                    mRenderer.setBuffers(null, null);
                }
            });
        }
    };
    /**
     * Waits one second after each connectivity broadcast before checking, then stops a running
     * stream if the network is gone, or in the live-ready state enables the shutter only while
     * connected. startNeko registers it and stopNeko unregisters it.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mShutter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isStreaming() && !isNetworkConnected()) {
                        mMain.showToast(R.string.connection_lost);
                        stopStreaming();
                    } else if (mState == STATE_360_LIVESTREAM_DEFAULT) {
                        mShutter.setEnabled(isNetworkConnected());
                    }
                }
            }, 1000);
        }
    };
    private Handler mHandler;
    private RtmpStreamingService mRtmpStreamingService;
    private final LocationProvider mLocationProvider;
    private NekoManager mNekoManager;
    /**
     * Turns the capture flash overlay on and turns it off 150 ms later.
     */
    private Runnable mCaptureAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mPreviewOverlay.showCaptureAnimation(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPreviewOverlay.showCaptureAnimation(false);
                }
            }, 150);
        }
    };
    /**
     * Whichever of these two drawables is on the toggle button decides isDefaultMode.
     */
    private AnimatedVectorDrawable mDefaultToTinyPlanetAVDrawable;
    private AnimatedVectorDrawable mTinyPlanetToDefaultAVDrawable;
    private ImageView mGlRecordButton;
    /**
     * SystemClock.uptimeMillis at GL recording start, read by mGlRecordingLengthUpdater.
     */
    private long mGlRecordStartTS;
    private TextView mGlRecordingLength;

    /**
     * Builds the size tables, the live stream provider and the shared click listener; the click
     * handlers only read mNekoManager when a click happens, after it is fetched at the end.
     */
    Neko360UiMode(MainActivity activity, Ui ui) {
        super(activity, ui);

        mLocationProvider = activity.getLocationProvider();
        mHandler = new Handler(Looper.getMainLooper());
        mRtmpStreamingService =  new RtmpStreamingService(this, this);
        mRandom = new Random();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mMain.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels;

        // Entries of the array without a resource ID fall back to ic_360_hd.
        TypedArray array = mMain.getResources().obtainTypedArray(R.array.neko_video_icons);
        mResolutionIcons = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            mResolutionIcons[i] = array.getResourceId(i, R.drawable.ic_360_hd);
        }
        array.recycle();

        // Only the INDEX_4K and INDEX_2K slots get sizes; each size has a 2:1 aspect ratio,
        // 3840x1920 and 1920x960 for video, 6080x3040 and 3040x1520 for stills.
        mVideoSizes = new Size[mResolutionIcons.length];
        mStillSizes = new Size[mResolutionIcons.length];
        mVideoSizes[INDEX_4K] = new Size(3840, 1920);
        mVideoSizes[INDEX_2K] = new Size(1920, 960);
        mStillSizes[INDEX_4K] = new Size(6080, 3040);
        mStillSizes[INDEX_2K] = new Size(3040, 1520);

        mSizeIndex = INDEX_4K;

        // The three service flags come from settings, and this object receives the provider's
        // engagement callbacks and service changes.
        mLiveStreamProvider = new LiveStreamProvider(
                mMain, mMain.getExecutor(),
                mMain.getSettings().isFacebookLiveEnabled(),
                mMain.getSettings().isPeriscopeEnabled(),
                mMain.getSettings().isYouTubeEnabled(),
                this);
        mLiveStreamProvider.setOnServiceChangeListener(this);

        mDebouncingOnClickListener = new DebouncingOnClickListener(DEBOUNCE_DELAY_MS) {
            @Override
            public void doClick(View v) {
                // Switching to video is accepted only from the still-ready state, and switching to
                // still only from the video-ready or live-ready state, so a click during capture,
                // recording or streaming does nothing.
                if (v.equals(mSwitchToVideo) && mState == STATE_360_DEFAULT_STILL) {
                    mShutter.setVideoMode(true);
                    changeToMode(MODE_360);
                } else if (v.equals(mSwitchToStill) && (mState == STATE_360_DEFAULT
                        || mState == STATE_360_LIVESTREAM_DEFAULT)) {
                    changeToMode(MODE_360);
                    mShutter.setStillMode(true);
                    mState = STATE_360_DEFAULT_STILL;
                    updateControls();
                } else if (v.equals(mThumbnailView)) {
                    onThumbnailClicked();
                } else if (v.equals(mResetButton)) {
                    // A reset is ignored while the 360 view is still flinging.
                    if (mNekoView.mIsFling) return;
                    mRenderer.resetView(true);
                } else if (v.equals(mSizeButton)) {
                    // With two sizes the index alternates: (0 + 1) % 2 = 1, then (1 + 1) % 2 = 0.
                    mSizeIndex = (mSizeIndex + 1) % mVideoSizes.length;
                    updateSize();
                } else if (mRecordButton.equals(v)) {
                    if (mState == STATE_360_VIDEO_RECORDING) {
                        pauseRecording();
                    } else if (mState == STATE_360_VIDEO_PAUSED) {
                        resumeRecording();
                    }
                } else if (mLiveViewerCount.equals(v)) {
                    mLiveStreamProvider.getCurrentService().getViewCount(
                            new BaseServiceHelper.ViewCountCallback() {
                        @Override
                        public void onResult(String viewCount) {
                            mLiveViewerCount.setText(viewCount);
                        }
                    });
                } else if (mToggleTinyPlanetButton.equals(v)) {
                    // The toggle stays unclickable until the renderer's transition callback makes
                    // it clickable again.
                    mToggleTinyPlanetButton.setClickable(false);
                    if (isDefaultMode()) {
                        mDefaultToTinyPlanetAVDrawable.start();
                    } else {
                        mTinyPlanetToDefaultAVDrawable.start();
                    }
                    mRenderer.togglePerspective();
                } else if (mGlRecordButton.equals(v)) {
                    // Toggles GL surface recording and keeps the button's selected state, the
                    // length label and its updater in step with it.
                    if (mRenderer.isGlSurfaceRecording()) {
                        mRenderer.stopGlSurfaceRecording();
                        mGlRecordButton.setSelected(false);
                        mHandler.removeCallbacks(mGlRecordingLengthUpdater);
                        mGlRecordingLength.setVisibility(View.GONE);
                    } else {
                        mRenderer.startGlSurfaceRecording(mNekoManager, null);
                        mGlRecordButton.setSelected(true);
                        mGlRecordStartTS = SystemClock.uptimeMillis();
                        mHandler.post(mGlRecordingLengthUpdater);
                        mGlRecordingLength.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        mNekoManager = mMain.getNekoManager();
    }

    /**
     * The handler is built once and reused; attach is skipped when it is already attached.
     */
    private void attachUncaughtExceptionHandler() {
        if (mSave360RecordingHandler == null) {
            mSave360RecordingHandler = new CleanupUncaughtExceptionHandler(new Runnable() {
                @Override
                public void run() {
                    if (isRecording()) {
                        stopRecording(true);
                    }
                }
            });
        }
        if (!mSave360RecordingHandler.isAttached()) {
            mSave360RecordingHandler.attach();
        }
    }

    private void checkIfThermalExceeded() {
        if (mNekoManager != null && mNekoManager.isThermalExceeded()) {
            handleThermalExceeded();
        }
    }

    /**
     * Stops and saves synchronously when recording or paused; callers use it before the UI goes
     * away.
     */
    private void checkRecording() {
        if (mState == STATE_360_VIDEO_RECORDING || mState == STATE_360_VIDEO_PAUSED) {
            stopRecording(true);
        }
    }

    private void detachUncaughtExceptionHandler() {
        if (mSave360RecordingHandler != null && mSave360RecordingHandler.isAttached()) {
            mSave360RecordingHandler.detach();
        }
    }

    /**
     * Dims and disables the controls, shows the progress bar and hides the 360 view until the
     * renderer draws a frame. The listener removes itself on the first frame, so the restore runs
     * once per call.
     */
    private void disallowInteractionsUntilFrameRendered() {
        setInteractionsEnabled(false);
        mNekoBootProgressBar.setVisibility(View.VISIBLE);
        if (mNekoView != null) {
            mNekoView.setVisibility((View.INVISIBLE));
        }
        mRenderer.setFrameRenderedListener(new Base360Renderer.FrameRenderedListener() {
            @Override
            @WorkerThread
            public void onFrameRendered(@NonNull Neko360Renderer renderer) {
                renderer.setFrameRenderedListener(null);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mNekoBootProgressBar.setVisibility(View.GONE);
                        if (mNekoView != null) {
                            mNekoView.setVisibility((View.VISIBLE));
                        }
                        setInteractionsEnabled(true);
                        // The live mode is added only once, and not for the secure launch config
                        // or a still-only intent.
                        if (!mModeAdapter.hasLiveMode() &&
                                !mMain.getLaunchConfig().isSecureNekoLaunchConfig() &&
                                !mMain.getLaunchConfig().isStillOnlyIntent()) {
                            mModeAdapter.add360AdditionalModes();
                            mModeSelector.setAdapter(mModeAdapter);
                        }
                        // A pending snapBackToLive is applied only after a frame is on screen.
                        if (mResumeToLive) {
                            mResumeToLive = false;
                            changeToMode(MODE_360_LIVESTREAM);
                        }
                    }
                });
            }
        });
    }

    /**
     * Names the file by mState: IMG_ with .jpg during a still capture, VID_ with .mp4 otherwise,
     * and records the result in mLastFile for stopRecording.
     */
    private String getNextFilePath() {
        if (mState == STATE_360_STILL_CAPTURE) {
            mLastFile = "/mnt/sdcard/DCIM/Camera"
                    + File.separator
                    + "IMG_" + ImageSaver.formatDate(new Date()) + ".jpg";
        } else {
            mLastFile = "/mnt/sdcard/DCIM/Camera"
                    + File.separator
                    + "VID_" + ImageSaver.formatDate(new Date()) + ".mp4";
        }
        return mLastFile;
    }

    /**
     * Created on first use from the activity's settings, media provider, executor and bitmap
     * manager, and reused after that.
     */
    @NonNull
    private NekoVideoSaver getVideoSaver() {
        if (mVideoSaver == null) {
            Settings settings = mMain.getSettings();
            MediaProviderManager mediaProviderManager = mMain.getUi().getMediaProviderManager();
            mVideoSaver = new NekoVideoSaver(settings, mediaProviderManager,
                    mMain.getExecutor(), mBitmapManager);
        }
        return mVideoSaver;
    }

    /**
     * Saves any recording synchronously, marks the device disconnected so stopNeko skips the
     * power-down, and detaches the UI.
     */
    private void handleNekoDisconnect() {
        checkRecording();
        mIsDisconnected = true;
        detach(mContainer);
    }

    /**
     * With a recording or stream running, a countdown gives it time to end before cooldown;
     * otherwise the cooldown screen opens at once.
     */
    private void handleThermalExceeded() {
        if (isRecording() || isStreaming()) {
            startCooldown();
        } else {
            launchCooldownUI();
        }
    }

    /**
     * A network that is only connecting counts as connected; no active network returns false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                ? activeNetwork.isConnectedOrConnecting() : false;
    }

    private boolean isRecording() {
        return mState == STATE_360_VIDEO_RECORDING || mState == STATE_360_VIDEO_PAUSED;
    }

    private boolean isStreaming() {
        return mState == STATE_360_LIVESTREAM_STREAMING;
    }

    private boolean isThermalCountdownInProgress() {
        return mThermalWarningCountDownCoordinator != null
                ? mThermalWarningCountDownCoordinator.isCountingDown()
                : false;
    }

    private void launchCooldownUI() {
        mMain.getUi().switchToMode(Ui.MODE_NEKO_COOLDOWN, null);
    }

    /**
     * The fan is turned on while paused; resumeRecording turns it off before the device resumes.
     */
    private void pauseRecording() {
        mState = STATE_360_VIDEO_PAUSED;
        mNekoManager.pauseRecording();
        mNekoManager.setFanEnabled(true);
        mDurationView.pause();
        updateControls();
    }

    private void releaseThermalWarningCoordinator() {
        if (mThermalWarningCountDownCoordinator != null) {
            mThermalWarningCountDownCoordinator.release();
            mThermalWarningCountDownCoordinator = null;
        }
    }

    private void resetSizeIcon() {
        mSizeIndex = INDEX_4K;
        updateSizeIcon();
    }

    private void resumeRecording() {
        mState = STATE_360_VIDEO_RECORDING;
        mNekoManager.setFanEnabled(false);
        mNekoManager.resumeRecording();
        mDurationView.resume();
        updateControls();
    }

    /**
     * Disabled controls are drawn at half alpha (128 of 255), and mode switching is blocked as
     * well.
     */
    private void setInteractionsEnabled(boolean enabled) {
        int alpha = enabled ? 255 : 128;
        mRecordButton.setEnabled(enabled);
        mShutter.setEnabled(enabled);
        mRecordButton.setImageAlpha(alpha);
        mShutter.setImageAlpha(alpha);
        mSizeButton.setEnabled(enabled);
        mResetButton.setEnabled(enabled);
        mInteractionsEnabled = enabled;
        mModeSelector.setModeChangeEnabled(enabled);
    }

    /**
     * Only one dialog is shown at a time: a new one is built only when mDialog is absent or no
     * longer showing.
     */
    private void showConnectionDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            NekoDialog.Builder badConnectionDialog = NekoDialog.getBadConnectionDialog(mMain);
            // Lower quality is offered only when not already at INDEX_2K. The button clicks the
            // size button, which cycles 0 → 1.
            if (mSizeIndex != INDEX_2K) {
                badConnectionDialog.setNeutralButton(R.string.stream_lower_quality,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSizeButton.callOnClick();
                        dialog.dismiss();
                    }
                });
            }
            mDialog = badConnectionDialog.show();
        }
    }

    private void showLivestreamStoppedDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = NekoDialog.getLivestreamStoppedDialog(mMain).show();
        }
    }

    private void showMemoryFullDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = NekoDialog.getMemoryFullDialog(mMain).show();
        }
    }

    /**
     * Builds a custom toast holding the sender's first profile image, loaded by Picasso, plus the
     * username and text, anchored at the start edge with offsets 20 and 500.
     */
    private void showMessage(@NonNull Message message) {
        LayoutInflater inflater = LayoutInflater.from(mMain);
        View layout = inflater.inflate(R.layout.periscope_message, null);

        ImageView image = (ImageView) layout.findViewById(R.id.profile_photo);
        Picasso.with(mMain).load(message.user.profileImageUrls.get(0).url).into(image);

        TextView userName = (TextView) layout.findViewById(R.id.message_username);
        userName.setText(message.user.username);

        TextView text = (TextView) layout.findViewById(R.id.message_text);
        text.setText(message.text);

        Toast toast = new Toast(mMain);
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.START, 20, 500);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    private void showVideoStoppedDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = NekoDialog.getVideoStoppedDialog(mMain).show();
        }
    }

    /**
     * Does nothing if a countdown is already running, or if the shutter or countdown view is
     * missing; the GL record controls are hidden for the countdown.
     */
    private void startCooldown() {
        if (isThermalCountdownInProgress()) {
            return;
        }
        CountDownView view = (CountDownView) mMain.findViewById(R.id.countdown);
        if (mShutter != null && view != null) {
            mThermalWarningCountDownCoordinator =
                    new ThermalWarningCountDownCoordinator(mShutter, view);
            mThermalWarningCountDownCoordinator.setCountDownCompleteListener(
                    mCountDownCompleteListener);
            mThermalWarningCountDownCoordinator.startCountDown();
            mGlRecordButton.setVisibility(View.GONE);
            mGlRecordingLength.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier monitor and fires at 90% of the maximum file size, for example
     * 3,600,000,000 bytes for a 4,000,000,000 byte limit.
     */
    private void startFileSizeMonitor(@NonNull String filePath) {
        stopFileSizeMonitor();
        long maxSize = Math.round(ImageSaver.getMaxFilesize() * 0.9);
        mFileSizeMonitor = new FileSizeMonitor(filePath, mMain.getBackgroundHandler(), maxSize);
        mFileSizeMonitor.setOnFileSizeExceededListener(mFileSizeExceededListener);
        mFileSizeMonitor.startMonitoring();
    }

    /**
     * Powers the device and wires up its listeners when it is attached; otherwise it is treated as
     * disconnected and the regular camera is launched.
     */
    private void startNeko() {
        if (mNekoStarted) {
            Log.w(TAG, "neko already started");
            return;
        }

        mNekoStarted = true;
        Log.i(TAG, "start neko");

        mIsDisconnected = false;
        // Cancels a power-down left pending by an earlier stopNeko.
        mHandler.removeCallbacks(mPowerDownRunnable);
        if (mNekoManager.isAttached()) {
            Log.i(TAG, "power up neko");
            mNekoManager.setPower(true);
            checkIfThermalExceeded();
            if (mCameraRoot != null) {
                mNekoView.onResume();
                mNekoView.setVisibility((View.VISIBLE));
                Utils.pushUnder(mMain, true);
            }
            resetSizeIcon();
            mNekoManager.startRequestingFrames(mMain);
            mNekoManager.addYUVBufferUpdatedListener(mBufferUpdateListener);
            mNekoManager.addOnSizeChangedListener(mSizeChangeListener);
            mNekoManager.addAttachmentListener(this);
            disallowInteractionsUntilFrameRendered();
            if (SUPPORT_THERMAL_MONITORING) {
                startThermalMonitor();
            }
            // Matched by the unregisterReceiver call in stopNeko.
            mMain.registerReceiver(mNetworkStateReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            handleNekoDisconnect();
            Utils.launchRegularCamera(mMain);
        }
    }

    /**
     * Flies a reaction along a random cubic curve that ends a full display width to the left. y
     * lies in -50..249 (nextInt(200) plus or minus 50), and the two control points swing to +y and
     * then -y. The view turns visible when the delayed animation starts and is removed when it
     * ends.
     */
    private void startReactionAnimation(final View reaction, long startDelay) {
        Path path = new Path();
        int y = mRandom.nextInt(200) + (mRandom.nextBoolean() ? 1 : -1) * 50;
        path.rCubicTo(
                -1 * mRandom.nextFloat() * 0.3f * mDisplayWidth, y,
                -1 * mRandom.nextFloat() * 0.6f * mDisplayWidth, -1 * y,
                -1 * mDisplayWidth, 0);

        ObjectAnimator anim = ObjectAnimator.ofFloat(reaction,
                View.TRANSLATION_X, View.TRANSLATION_Y, path);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(REACTION_ANIMATION_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mEngagementContainer.removeView(reaction);
            }
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                reaction.setVisibility(View.VISIBLE);
            }
        });
        anim.setStartDelay(startDelay);
        anim.start();
    }

    /**
     * The fan is turned off before recording starts. If the device throws, recording is stopped,
     * the fan is turned back on, a dialog is shown and mState is left unchanged.
     */
    private void startRecording() {
        String filePath = getNextFilePath();
        mNekoManager.setFanEnabled(false);
        try {
            mNekoManager.startRecording(filePath);
        } catch (IOException e) {
            Log.w(TAG, "start record io exception: " + e);
            e.printStackTrace();
            mNekoManager.stopRecording();
            mNekoManager.setFanEnabled(true);
            // A FileNotFoundException whose message contains EDQUOT means storage quota is
            // exhausted, so the memory-full dialog is shown.
            if (e instanceof FileNotFoundException
                    && e.getMessage().contains(QUOTA_EXCEEDED)) {
                showMemoryFullDialog();
            } else {
                showVideoStoppedDialog();
            }
            return;
        }

        // State, duration, file size watch and exception handler are set only after the device
        // accepted the file.
        CaptureTimerCoordinator timer = getCaptureTimerCoordinator();
        timer.hideTimer();

        mState = STATE_360_VIDEO_RECORDING;
        mDurationView.start();
        startFileSizeMonitor(filePath);
        updateControls();
        attachUncaughtExceptionHandler();

        if (mShouldRecordSurfaceContent) {
            mRenderer.startGlSurfaceRecording(mNekoManager, null);
        }
    }

    /**
     * Called by mRtmpReady once the RTMP connection is up; the stream config is prepared on the
     * device before the RTMP service is attached.
     */
    private void startStreaming() {
        CaptureTimerCoordinator timer = getCaptureTimerCoordinator();
        timer.hideTimer();

        mState = STATE_360_LIVESTREAM_STREAMING;
        mCommentAdapter.clear();
        mHandler.postDelayed(mLiveFieldsUpdater, LIVE_FIELDS_UPDATE_INTERVAL_MS);
        mNekoManager.setFanEnabled(false);
        mNekoManager.prepareStreamConfig(mLiveStreamProvider.getCurrentStreamConfig());
        mNekoManager.startStreaming(mRtmpStreamingService);
        mLiveIndicator.startAnimation(mLiveAnimation);
        updateControls();
    }

    private void startThermalMonitor() {
        mNekoManager.addThermalListener(mThermalExceededListener);
    }

    private void stopFileSizeMonitor() {
        if (mFileSizeMonitor != null) {
            mFileSizeMonitor.stopMonitoring();
            mFileSizeMonitor = null;
        }
    }

    /**
     * Undoes startNeko in reverse: pauses the view, resets the device's bitrate and key frame
     * interval, turns the fan on and removes every listener startNeko added.
     */
    private void stopNeko() {
        if (!mNekoStarted) {
            Log.w(TAG, "Neko already stopped");
            return;
        }
        mNekoStarted = false;
        Log.i(TAG, "stop neko");
        if (mCameraRoot != null) {
            mNekoView.onPause();
            mNekoView.setVisibility((View.GONE));
            Utils.pushUnder(mMain, false);
        }
        mNekoManager.onPause();
        mNekoManager.setBitrate(0);
        mNekoManager.setKeyFrameInterval(NekoConstants.DEFAULT_KEY_FRAME_INTERVAL);
        mNekoManager.setFanEnabled(true);
        mNekoManager.stopRequestingFrames();
        mNekoManager.removeYUVBufferUpdatedListener(mBufferUpdateListener);
        mNekoManager.removeAttachmentListener(this);
        mNekoManager.removeOnSizeChangedListener(mSizeChangeListener);

        if (!mIsDisconnected) {
            mHandler.postDelayed(mPowerDownRunnable, POWERDOWN_DELAY);
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is ignored here.
        try {
            mMain.unregisterReceiver(mNetworkStateReceiver);
        } catch (IllegalArgumentException e) {
        } // not set yet

        if (SUPPORT_THERMAL_MONITORING) {
            stopThermalMonitor();
        }
        // Has no effect unless streaming or waiting for the stream to connect.
        stopStreaming();
    }

    /**
     * Logs the duration text and resolution, returns to the video-ready state and saves mLastFile;
     * synchronous is true on exit paths such as disconnect, inactivity and uncaught exceptions, so
     * the save completes before the call returns.
     */
    private void stopRecording(boolean synchronous) {
        String duration = mDurationView.getText().toString();
        Analytics.log(new KlikEvent(KlikEvent.Tap.NEKO_VIDEO_CAPTURED)
                .putCustomAttribute("length", duration)
                .putCustomAttribute("resolution", mSizeIndex == INDEX_2K ? "2k" : "4k"));

        CaptureTimerCoordinator timer = getCaptureTimerCoordinator();
        timer.showTimer();

        mState = STATE_360_DEFAULT;
        BoostWrapper.boostAllCores(STILL_CAPTURE_TIMEOUT_MS);
        mDurationView.resume();
        stopFileSizeMonitor();
        mNekoManager.stopRecording();
        mNekoManager.setFanEnabled(true);
        if (synchronous) {
            getVideoSaver().save360Video(mLastFile, this);
        } else {
            getVideoSaver().save360VideoAsync(mLastFile, this);
        }
        updateControls();
        if (SUPPORT_THERMAL_MONITORING) {
            releaseThermalWarningCoordinator();
        }
        detachUncaughtExceptionHandler();
        // A GL surface recording started alongside the video is stopped together with it.
        if (mRenderer.isGlSurfaceRecording()) {
            mRenderer.stopGlSurfaceRecording();
            mGlRecordButton.setSelected(false);
            mHandler.removeCallbacks(mGlRecordingLengthUpdater);
            mGlRecordingLength.setVisibility(View.GONE);
        }
    }

    private void stopStreaming() {
        // A stream still waiting for its connection is not started any more.
        mHandler.removeCallbacks(mRtmpReady);
        // Everything below runs only for a running stream; it returns to the live-ready state and
        // stops the provider, updater, comments, animation, device stream and RTMP service.
        if (isStreaming()) {
            String duration = mDurationView.getText().toString();
            Analytics.log(new KlikEvent(KlikEvent.Tap.NEKO_LIVE_STREAM_STOPPED)
                    .putCustomAttribute("length", duration)
                    .putCustomAttribute("resolution", mSizeIndex == INDEX_2K ? "2k" : "4k")
                    .putCustomAttribute("service",
                            mLiveStreamProvider.getCurrentService().getName()));

            mState = STATE_360_LIVESTREAM_DEFAULT;
            updateControls();
            releaseThermalWarningCoordinator();
            CaptureTimerCoordinator timer = getCaptureTimerCoordinator();
            timer.showTimer();
            mLiveStreamProvider.stopStreaming();
            mHandler.removeCallbacks(mLiveFieldsUpdater);
            mCommentAdapter.clear();
            mLiveAnimation.cancel();
            mNekoManager.stopStreaming();
            mNekoManager.setFanEnabled(true);
            mRtmpStreamingService.stop();
            mDurationView.stop();
        }
    }

    private void stopThermalMonitor() {
        mNekoManager.removeThermalListener(mThermalExceededListener);
    }

    /**
     * Accepted only in the still-ready state. The size comes from mStillSizes[mSizeIndex], and the
     * timeout returns the state if onCaptureDone never arrives.
     */
    private void takePicture() {
        if (mState != STATE_360_DEFAULT_STILL) {
            return;
        }
        Analytics.logTap(KlikEvent.Tap.NEKO_STILL_CAPTURED);

        BoostWrapper.boostAllCores(STILL_CAPTURE_TIMEOUT_MS);
        Size size = mStillSizes[mSizeIndex];
        mNekoManager.takePicture(size.getWidth(), size.getHeight(), this);
        mState = STATE_360_STILL_CAPTURE;
        updateControls();
        mHandler.postDelayed(mStillCaptureTimeout, STILL_CAPTURE_TIMEOUT_MS);
        mHandler.post(mCaptureAnimationRunnable);

        if (mShouldRecordSurfaceContent) {
            mRenderer.captureScreenShot();
        }
    }

    /**
     * The size icon is refreshed on every call, then the views are set for mState.
     * STATE_360_STILL_CAPTURE and STATE_360_VIDEO_PAUSED change only a few views and keep the rest
     * from the previous state.
     */
    private void updateControls() {
        mSizeButton.setImageResource(mResolutionIcons[mSizeIndex]);
        switch (mState) {
            case STATE_360_DEFAULT:
                getCaptureTimerCoordinator().hideTimer(); // don't show photo timer in video mode
                mGlRecordButton.setVisibility(View.GONE); //hide surface capture button
                mShutter.setVisibility(View.VISIBLE);
                mShutter.setImageResource(R.drawable.video_shutter_button);
                mShutter.setSwitcherDrawables(R.drawable.ic_switcher_video,
                        R.drawable.ic_switcher_photo);
                mShutter.setSelected(false);
                mShutter.setRenderOverlay(true);
                mShutter.setEnabled(true);
                mShutter.setShowSwitcher(true);
                mShutter.setVideoMode(false);
                mSwitchToStill.setClickable(true);
                mSwitchToVideo.setClickable(false);
                mRecordButton.setVisibility(View.INVISIBLE);
                mSizeButton.setVisibility(View.VISIBLE);
                mRecordButton.setImageResource(R.drawable.video_record_button);
                mRecordButton.setSelected(false);
                mSizeButton.setVisibility(View.VISIBLE);
                mDurationView.setVisibility(View.INVISIBLE);
                mLiveIndicator.setVisibility(View.GONE);
                mLiveViewerCount.setVisibility(View.GONE);
                mLiveIndicator.setVisibility(View.GONE);
                mLiveViewerCount.setVisibility(View.GONE);
                mEngagementContainer.setVisibility(View.GONE);
                // During a thermal countdown the thumbnail stays hidden.
                if (!isThermalCountdownInProgress()) {
                    showThumbnail();
                } else {
                    hideThumbnail();
                }
                showModeSelector();
                break;
            case STATE_360_STILL_CAPTURE:
                mRecordButton.setVisibility(View.INVISIBLE);
                break;
            case STATE_360_VIDEO_RECORDING:
                mGlRecordButton.setVisibility(View.VISIBLE);
                mRecordButton.setVisibility(View.VISIBLE);
                mRecordButton.setSelected(true);
                mDurationView.setVisibility(View.VISIBLE);
                mShutter.setShowSwitcher(false);
                mShutter.setSelected(true);
                mShutter.setRenderOverlay(false);
                mSwitchToStill.setClickable(false);
                mSwitchToVideo.setClickable(false);
                mSizeButton.setVisibility(View.INVISIBLE);
                hideThumbnail();
                hideModeSelector();
                break;
            case STATE_360_VIDEO_PAUSED:
                mRecordButton.setSelected(false);
                mShutter.setSelected(true);
                break;
            case STATE_360_LIVESTREAM_DEFAULT:
                CaptureTimerCoordinator timer = getCaptureTimerCoordinator();
                // Cancelling also covers a photo timer started before the switch to live mode.
                timer.cancel();  // cancel in case we were waiting on a timer
                timer.hideTimer();
                mShutter.setVisibility(View.VISIBLE);
                mShutter.setSwitcherDrawables(R.drawable.ic_switcher_video_live,
                        R.drawable.ic_switcher_photo);
                mShutter.setImageResource(R.drawable.video_shutter_button);
                mShutter.setSelected(false);
                mShutter.setRenderOverlay(true);
                mShutter.setShowSwitcher(true);
                mSwitchToVideo.setClickable(false);
                mSwitchToStill.setClickable(true);
                // The shutter is enabled only with a network; mNetworkStateReceiver updates this
                // later.
                mShutter.setEnabled(isNetworkConnected());
                mRecordButton.setVisibility(View.GONE);
                mThumbnailView.setVisibility(View.GONE);
                mSizeButton.setVisibility(View.VISIBLE);
                mDurationView.setVisibility(View.INVISIBLE);
                mLiveIndicator.setVisibility(View.GONE);
                mLiveViewerCount.setVisibility(View.GONE);
                showModeSelector();
                break;
            case STATE_360_LIVESTREAM_STREAMING:
                mLiveIndicator.setVisibility(View.VISIBLE);
                mLiveIndicator.setImageResource(
                        mLiveStreamProvider.getCurrentService().getLiveDrawableResId());
                mLiveViewerCount.setVisibility(View.VISIBLE);
                mSizeButton.setVisibility(View.INVISIBLE);
                mShutter.setEnabled(true);
                mShutter.setSelected(true);
                mShutter.setRenderOverlay(false);
                mShutter.setShowSwitcher(false);
                hideModeSelector();
                mEngagementContainer.setVisibility(View.VISIBLE);
                break;
            case STATE_360_DEFAULT_STILL:
                timer = getCaptureTimerCoordinator();
                timer.showTimer(); // show photo timer in photo mode
                hideModeSelector();
                mShutter.setVisibility(View.VISIBLE);
                mShutter.setSwitcherDrawables(R.drawable.ic_switcher_video,
                        R.drawable.ic_switcher_photo);
                mShutter.setImageResource(R.drawable.shutter_button);
                mShutter.setSelected(false);
                mShutter.setRenderOverlay(true);
                mShutter.setShowSwitcher(true);
                mShutter.setStillMode(false);
                mShutter.setEnabled(true);
                mSwitchToStill.setClickable(false);
                mSwitchToVideo.setClickable(true);
                mRecordButton.setVisibility(View.INVISIBLE);
                mSizeButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * A new stream starts at the service's maximum bitrate, which onBitrateChanged can only lower
     * or restore.
     */
    private void updateInitialBitrate() {
        mMaxBitrate = mLiveStreamProvider.getCurrentStreamConfig().maxBitrate;
        mCurrentBitrate = mMaxBitrate;
        Log.d(TAG, "Initial bitrate set to " + mCurrentBitrate);
    }

    /**
     * Applies the new index to the icon, to the device's video size and to the live resolution,
     * then blocks interaction until a frame at the new size is rendered.
     */
    private void updateSize() {
        updateSizeIcon();

        Size size = mVideoSizes[mSizeIndex];
        mNekoManager.changeVideoSize(size.getWidth(), size.getHeight());
        BaseServiceHelper.Resolution resolution =
                mSizeIndex == INDEX_2K ? BaseServiceHelper.Resolution.RES_2K
                        : BaseServiceHelper.Resolution.RES_4K;
        mLiveStreamProvider.setResolution(resolution);
        disallowInteractionsUntilFrameRendered();
    }

    /**
     * INDEX_2K gets the HD content description, and every other index gets the 4K one.
     */
    private void updateSizeIcon() {
        int resource = mResolutionIcons[mSizeIndex];
        mSizeButton.setImageResource(resource);
        mSizeButton.setContentDescription(
                mMain.getString(mSizeIndex == INDEX_2K
                        ? R.string.resolution_hd_content_description
                        : R.string.resolution_4k_content_description));
    }

    /**
     * Inflation and view wiring run once, while mCameraRoot is null; each call then adds the root
     * to the container, loads the thumbnail, enters the still-ready state and starts location
     * updates and the device.
     */
    @Override
    public void attach(ViewGroup container, Object obj) {
        super.attach(container, obj);
        mContainer = container;
        if (mCameraRoot == null) {
            mCameraRoot = (AutoRotateFrameLayout) mMain.getLayoutInflater()
                    .inflate(R.layout.camera_root, mContainer, false);
            initBasicUi();
            mShutter.setListener(this);
            mSwitchToStill.setOnClickListener(mDebouncingOnClickListener);
            mSwitchToVideo.setOnClickListener(mDebouncingOnClickListener);
            mThumbnailView.setOnClickListener(mDebouncingOnClickListener);
            mRecordButton.setOnClickListener(mDebouncingOnClickListener);
            mDurationView.setSoundEffectsEnabled(false);

            // Views of the shared camera layout this mode doesn't use are hidden.
            mCameraRoot.findViewById(R.id.texture).setVisibility(View.INVISIBLE);
            mCameraRoot.findViewById(R.id.texture2).setVisibility(View.INVISIBLE);
            mCameraRoot.findViewById(R.id.slot2).setVisibility(View.INVISIBLE);
            mCameraRoot.findViewById(R.id.slot3).setVisibility(View.INVISIBLE);
            mCameraRoot.findViewById(R.id.slot4).setVisibility(View.GONE);
            CaptureTimerCoordinator timer = getCaptureTimerCoordinator();
            timer.showTimer();
            mToolbarView.setBackgroundColor(mMain.getResources().getColor(
                    R.color.translucent_background_light));

            mSizeButton = (ImageView) mCameraRoot.findViewById(R.id.slot2);
            mSizeButton.setImageResource(R.drawable.ic_360_4k);
            mSizeButton.setOnClickListener(mDebouncingOnClickListener);

            // setup reset button
            mResetButton = (ImageView) mCameraRoot.findViewById(R.id.slot6);
            mResetButton.setImageResource(R.drawable.ic_360_reset);
            mResetButton.setOnClickListener(mDebouncingOnClickListener);
            mResetButton.setContentDescription(
                    mMain.getString(R.string.orientation_reset_content_description));
            mLiveIndicator = (ImageView) mCameraRoot.findViewById(R.id.live_indicator);
            mLiveViewerCount = (AutoRotateTextView)
                    mCameraRoot.findViewById(R.id.live_viewer_count_indicator);
            mLiveAnimation = AnimationUtils.loadAnimation(mMain, R.anim.live_fade_animation);

            mNekoBootProgressBar = (ProgressBar) mCameraRoot.findViewById(R.id.neko_loading);

            mCommentList = (RecyclerView) mCameraRoot.findViewById(R.id.live_comments);
            mCommentList.setLayoutManager(new LinearLayoutManager(mMain));
            mCommentList.setHasFixedSize(true);
            RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
            animator.setAddDuration(COMMENT_INSERT_ANIMATION_DURATION);
            mCommentList.setItemAnimator(animator);
            mCommentAdapter = new CommentAdapter();
            mCommentList.setAdapter(mCommentAdapter);
            mEngagementContainer = (RelativeLayout)
                    mCameraRoot.findViewById(R.id.engagement_container);

            mModeAdapter = new ModeAdapter(mMain);
            mModeSelector.setAdapter(mModeAdapter);
            mModeSelector.setListener(mModeAdapter);

            // The renderer must exist before updateSize, which installs a frame listener on it;
            // mNekoView is still null at that point, which disallowInteractionsUntilFrameRendered
            // checks for.
            mRenderer = new Neko360Renderer(mMain, this);
            updateSize();
            mNekoView = new Base360View(mMain, mRenderer);
            mNekoView.setRenderer(mRenderer);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Index 0 puts the 360 view beneath every other child of the camera root.
            mCameraRoot.addView(mNekoView, 0, params);

            mToggleTinyPlanetButton = (ImageView) mCameraRoot.findViewById(R.id.slot1);
            mToggleTinyPlanetButton.setVisibility(View.VISIBLE);
            mToggleTinyPlanetButton.setOnClickListener(mDebouncingOnClickListener);
            mToggleTinyPlanetButton.setContentDescription(mMain
                    .getString(R.string.tinyplatnet_content_description));

            mDefaultToTinyPlanetAVDrawable = (AnimatedVectorDrawable) mMain.getResources()
                    .getDrawable(R.drawable.avd_default_tinyplanet_anim, null);

            mTinyPlanetToDefaultAVDrawable = (AnimatedVectorDrawable) mMain.getResources()
                    .getDrawable(R.drawable.avd_tinyplanet_default_anim, null);

            // Both drawables start from their first frame.
            mTinyPlanetToDefaultAVDrawable.reset();
            mDefaultToTinyPlanetAVDrawable.reset();

            // When an animation ends, the drawable is stopped on the UI thread.
            mDefaultToTinyPlanetAVDrawable.registerAnimationCallback(
                    new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    mMain.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((AnimatedVectorDrawable) drawable).stop();
                            mDefaultToTinyPlanetAVDrawable.stop();
                        }
                    });
                }
            });
            mTinyPlanetToDefaultAVDrawable.registerAnimationCallback(
                    new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    mMain.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((AnimatedVectorDrawable) drawable).stop();
                            mTinyPlanetToDefaultAVDrawable.stop();
                        }
                    });
                }
            });

            // setup gl surface record button
            mGlRecordButton = (ImageView) mCameraRoot.findViewById(R.id.gl_video_record);
            mGlRecordButton.setOnClickListener(mDebouncingOnClickListener);
            mGlRecordingLength = (TextView) mCameraRoot.findViewById(R.id.gl_surface_recording_length);

            // The default-to-tiny-planet drawable marks the default perspective for isDefaultMode.
            mToggleTinyPlanetButton.setImageDrawable(mDefaultToTinyPlanetAVDrawable);
            mRenderer.setOnAnimationCallback(this);

            // The shared encoder is prepared for the current display rotation; each finished file
            // is scanned into the media provider and its thumbnail animated into the camera root.
            GlSurfaceRecorder.getInstance().prepareEncoder(mMain.getUi().getDisplayRotation());
            GlSurfaceRecorder.getInstance().setOnFileRecordedListener(new GlSurfaceRecorder.OnFileRecordingListener() {
                @Override
                public void recordingStarted(File file) {}

                @Override
                public void recordingFinished(File file) {
                    mMain.getUi().getMediaProviderManager().scanFile(
                            MediaItem.TYPE_VIDEO,
                            file.getPath(), new MediaProviderManager.MediaScanListener() {
                        @Override
                        public void onMediaItemAvailable(@NonNull MediaItem mediaItem) {
                            // The pre-increment puts the animation view just above the toolbar.
                            int offset = mCameraRoot.indexOfChild(mToolbarView);
                            Utils.animateScreenCapture(mMain, mCameraRoot, mUi.getDisplayRotation(), null,
                                    BitmapFactory.decodeFile(mediaItem.getThumbPath()), ++offset);
                        }

                        @Override
                        public void onMediaItemCorrupt(@NonNull String mediaPath) {

                        }
                    });
                }
            });
        }

        Utils.setScreenAlwaysOn(mMain, true);
        Utils.pushUnder(mMain, true);
        mPreviewOverlay.setTouchEnabled(false);
        mContainer.addView(mCameraRoot);
        if (mMediaProvider != null) {
            mMediaProvider.addMediaListListener(this);
            // An empty media list still goes through onBitmapAvailable, with nulls, so the
            // controls are refreshed.
            if (mMediaProvider.getCount() == 0) {
                onBitmapAvailable(null, null);
            } else {
                mMain.getUi().getBitmapManager().getThumbnail(mMediaProvider.get(0), this);
            }
        }
        mState = STATE_360_DEFAULT_STILL;
        updateControls();
        mLocationProvider.startListening();
        mRenderer.setOnRotateListener(new Base360Renderer.OnRotateListener() {
            @Override
            public void onRotate(float angle) {
                // Converts the renderer's angle from radians to degrees, for example π/2 becomes
                // 90, so the reset icon turns with the view.
                float degrees = 180f * angle / (float) Math.PI;
                mResetButton.setRotation(degrees);
            }
        });
        startNeko();
    }

    /**
     * Snaps the selector to the mode. MODE_360 unlocks zoom, shows the perspective toggle, resets
     * the stream config to the current video size and stops any stream. MODE_360_LIVESTREAM leaves
     * tiny planet if it is active, locks zoom, hides the toggle and prepares the service's stream
     * config. Other values only move the selector.
     */
    void changeToMode(int mode) {
        mModeSelector.snapTo(mode);
        Size videoSize = mVideoSizes[mSizeIndex];
        switch (mode) {
            case MODE_360:
                Analytics.log(new KlikEvent(KlikEvent.Tap.MODE_CHANGED)
                        .putCustomAttribute("mode", "360"));
                mRenderer.lockZoom(false);
                mToggleTinyPlanetButton.setVisibility(View.VISIBLE);
                mShouldRecordSurfaceContent = false;
                mState = STATE_360_DEFAULT;
                mNekoManager.resetStreamConfig(videoSize.getWidth(), videoSize.getHeight());
                stopStreaming();
                updateControls();
                break;
            case MODE_360_LIVESTREAM:
                Analytics.log(new KlikEvent(KlikEvent.Tap.MODE_CHANGED)
                        .putCustomAttribute("mode", "360 Live"));
                if (isDefaultMode()) {
                    mRenderer.resetView(false);
                } else {
                    mRenderer.togglePerspective();
                }
                mRenderer.lockZoom(true);
                mToggleTinyPlanetButton.setVisibility(View.INVISIBLE);
                mShouldRecordSurfaceContent = false;
                mNekoManager.prepareStreamConfig(mLiveStreamProvider.getCurrentStreamConfig());
                mState = STATE_360_LIVESTREAM_DEFAULT;
                updateControls();
                break;
            default:
                break;
        }
    }

    /**
     * Compares the toggle's current drawable by identity; before attach there is no drawable and
     * the result is false.
     */
    public boolean isDefaultMode() {
        if (mToggleTinyPlanetButton != null && mToggleTinyPlanetButton.getDrawable() != null) {
            return mToggleTinyPlanetButton.getDrawable().equals(mDefaultToTinyPlanetAVDrawable);
        }
        return false;
    }

    @Override
    public void onAttached(@NonNull NekoManager nekoManager) {}

    @Override
    public boolean onBackPressed() {
        Utils.setScreenAlwaysOn(mMain, false);
        mMain.finish();
        return true;
    }

    @Override
    public void onBitmapAvailable(Bitmap result, MediaItem item) {
        super.onBitmapAvailable(result, item);
        updateControls();
    }

    @Override
    public void onBitmapLoadFailed(MediaItem item) {
        Log.e(TAG, "Failed loading thumbnail - " + item.getUri());
    }

    @Override
    public void onBitrateChanged(double factor) {
        // Scales the bitrate by the reported factor and caps it at mMaxBitrate. Example: 4,000,000
        // × 0.8 = 3,200,000, which is sent to the device; 4,000,000 × 1.5 is capped to 4,000,000,
        // which is sent only if the rate was lower before.
        int previousBitrate = mCurrentBitrate;
        mCurrentBitrate = (int) (mCurrentBitrate * factor);
        mCurrentBitrate = Math.min(mCurrentBitrate, mMaxBitrate);
        // The device is told the new rate whenever it changes.
        if (mCurrentBitrate != previousBitrate) {
            Log.d(TAG, "Changing bitrate to " + mCurrentBitrate);
            mNekoManager.setBitrate(mCurrentBitrate);
        }
    }

    /**
     * May arrive off the main thread; only the state change is posted to mHandler. The XMP data
     * describes an uncropped equirectangular image sized by the current still size, so the crop
     * area equals the full panorama.
     */
    @Override
    public void onCaptureDone(byte[] jpegData, int strideWidth) {
        // Cancel the still capture timeout.
        mHandler.removeCallbacks(mStillCaptureTimeout);

        Size size = mStillSizes[mSizeIndex];
        XMPMeta meta = XmpUtil.createXMPMeta();
        try {
            meta.setProperty(GPANO_NS, "ProjectionType", "equirectangular");
            meta.setProperty(GPANO_NS, "CroppedAreaImageWidthPixels", size.getWidth());
            meta.setProperty(GPANO_NS, "CroppedAreaImageHeightPixels", size.getHeight());
            meta.setProperty(GPANO_NS, "FullPanoWidthPixels", size.getWidth());
            meta.setProperty(GPANO_NS, "FullPanoHeightPixels", size.getHeight());
            meta.setProperty(GPANO_NS, "CroppedAreaLeftPixels", 0);
            meta.setProperty(GPANO_NS, "CroppedAreaTopPixels", 0);
        } catch (XMPException e) {
            // Ignored; the image is saved regardless.
        }

        SavedFrame savedFrame = new SavedFrame(new ImageBytes(jpegData, strideWidth,
                size.getWidth(), size.getHeight(), ImageFormat.JPEG),
                meta,
                mLocationProvider.getLatestLocation(),
                0);
        mImageSaveDispatcher.saveImage(savedFrame, false);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState = STATE_360_DEFAULT_STILL;
                updateControls();
            }
        });
    }

    @Override
    public void onCaptureTimerEnded(@NonNull CaptureTimerCoordinator coordinator) {
        super.onCaptureTimerEnded(coordinator);
        takePicture();
    }

    /**
     * Runs on the UI thread: view count messages update the counter, join messages get localized
     * text and are shown, and chat messages are shown as they are.
     */
    @Override
    public void onChatMessage(@NonNull final Message message) {
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.isViewCountMessage()) {
                    mLiveViewerCount.setText(String.valueOf(message.live));
                } else if (message.isJoinMessage()) {
                    message.text = mMain.getString(R.string.periscope_joined_message,
                            message.user.username);
                    showMessage(message);
                } else if (message.isChatMessage()) {
                    showMessage(message);
                }
            }
        });
    }

    @Override
    public void onClick() {
        hideModeSelector();
    }

    /**
     * After interval ms the comment is added, any fade is cancelled and the list scrolls to the
     * end. While there are at most four comments the list height animates to rows × row height,
     * for example 3 × 48 px = 144 px, over min(interval, 500) ms.
     */
    @Override
    public void onComment(@NonNull final Comment comment, final long interval) {
        mCommentList.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCommentAdapter.addComment(comment);
                mCommentList.animate().cancel();
                mCommentList.setAlpha(1);
                mCommentList.smoothScrollToPosition(mCommentAdapter.getItemCount() - 1);
                if (mCommentAdapter.getItemCount() <= MAX_COMMENTS_SHOWN) {
                    int commentHeight = mMain.getResources().getDimensionPixelSize(
                            comment.isFacebookMessage()
                                    ? R.dimen.facebook_comment_row_height
                                    : R.dimen.youtube_comment_row_height);
                    int height = commentHeight * Math.min(
                            mCommentAdapter.getItemCount(), MAX_COMMENTS_SHOWN);
                    ValueAnimator animator = ValueAnimator.ofInt(mCommentList.getHeight(), height);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int height = (int) animation.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = mCommentList.getLayoutParams();
                            layoutParams.height = height;
                            mCommentList.setLayoutParams(layoutParams);
                        }
                    });
                    animator.setDuration(Math.min(interval, RESIZE_ANIMATION_MIN_DURATION));
                    animator.start();
                }
            }
        }, interval);
        // Every YouTube comment schedules its own fade; a later comment's cancel and alpha reset
        // bring the list back.
        if (comment.isYouTubeMessage()) {
            mCommentList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCommentList.animate().alpha(0).setDuration(COMMENT_INSERT_ANIMATION_DURATION);
                }
            }, COMMENT_VISIBILITY_DELAY_MS);
        }
    }

    /**
     * The device was removed, so any recording is saved and the activity finishes.
     */
    @Override
    public void onDetached(@NonNull NekoManager nekoManager) {
        handleNekoDisconnect();
        mMain.finish();
    }

    /**
     * Acts only while streaming, on the UI thread. A manual stop shows the connection dialog,
     * which can offer lower quality; any other disconnect shows the stopped dialog.
     */
    @Override
    public void onDisconnected(final boolean manuallyStopped) {
        if (isStreaming()) {
            Log.d(TAG, "disconnecting...");
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopStreaming();
                    if (manuallyStopped) {
                        showConnectionDialog();
                    } else {
                        showLivestreamStoppedDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onDisplayRotationChanged(int rotation) {}

    /**
     * The stream setup failed, so the mode falls back to the live-ready state.
     */
    @Override
    public void onFailure() {
        showModeSelector();
        mState = STATE_360_LIVESTREAM_DEFAULT;
        updateControls();
    }

    /**
     * The recording is saved synchronously before stopNeko tears down the device listeners.
     */
    @Override
    public void onInactive() {
        super.onInactive();
        Utils.setScreenAlwaysOn(mMain, false);
        checkRecording();
        mLiveStreamProvider.close();
        stopNeko();
        mLocationProvider.stopListening();
        if (SUPPORT_THERMAL_MONITORING) {
            releaseThermalWarningCoordinator();
        }
    }

    /**
     * The thumbnail follows the first media item; changes at other indexes are ignored.
     */
    @Override
    public void onItemDeleted(MediaItem item, int index) {
        if (index == 0) {
            if (mMediaProvider.getCount() == 0) {
                onBitmapAvailable(null, null);
            } else {
                mBitmapManager.getThumbnail(mMediaProvider.get(0), this);
            }
        }
    }

    @Override
    public void onItemInserted(MediaItem item, int index) {
        if (index == 0) {
            mBitmapManager.getThumbnail(item, this);
        }
    }

    @Override
    public void onItemModified(MediaItem item, int index) {
        if (index == 0) {
            mBitmapManager.getThumbnail(item, this);
        }
    }

    @Override
    public void onItemSelected(MediaItem item, int index) {}

    /**
     * Dropping too many frames is handled like a manual disconnect, so the connection dialog can
     * suggest lower quality.
     */
    @Override
    public void onQueueSizeTooLarge() {
        Log.w(TAG, "Missing too many frames. Disconnecting...");
        onDisconnected(true);
    }

    /**
     * The drawable is looked up by the reaction's lowercased type; an unknown type gives 0 and is
     * ignored. The icon starts at the right edge within 150 px of mid-screen (bias -150..149) and
     * waits index × 200 plus 0..99 ms, for example 400..499 ms for index 2.
     */
    @Override
    public void onReaction(@NonNull Reaction reaction, int index) {
        int drawableId = mMain.getResources().getIdentifier(
                reaction.type.toLowerCase(), "drawable", mMain.getPackageName());
        if (drawableId == 0) {
            return;
        }
        ImageView reactionImage = new ImageView(mMain);
        reactionImage.setImageResource(drawableId);
        reactionImage.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int size = mMain.getResources().getDimensionPixelSize(R.dimen.facebook_reaction_icon_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int bias = mRandom.nextInt(300) - 150;
        params.topMargin = mDisplayHeight / 2 + bias;

        mEngagementContainer.addView(reactionImage, params);
        reactionImage.setVisibility(View.INVISIBLE);
        startReactionAnimation(reactionImage,
                index * 200 + mRandom.nextInt(100));
    }

    /**
     * Starts the RTMP connection to the service's URL and begins polling for readiness one second
     * later.
     */
    @Override
    public void onResult(String streamUrl) {
        mRtmpStreamingService.start(streamUrl);
        mHandler.postDelayed(mRtmpReady, 1000);
    }

    /**
     * Re-attaches if the root was never built. A missing or detached device is handled as a
     * disconnect, and startNeko then launches the regular camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.setScreenAlwaysOn(mMain, true);
        if (mCameraRoot == null) {
            attach(mContainer, null);
        }
        if (mNekoManager == null || !mNekoManager.isAttached()) {
            handleNekoDisconnect();
        }
        if (SUPPORT_THERMAL_MONITORING) {
            checkIfThermalExceeded();
        }
        startNeko();
    }

    @Override
    public void onScreenRotationChanged(int rotation) {
        if (mCameraRoot != null) {
            mCameraRoot.onScreenRotationChanged(rotation);
        }
    }

    /**
     * A new service resets the bitrate range and prepares its stream config at the current
     * resolution.
     */
    @Override
    public void onServiceChanged(BaseServiceHelper service) {
        Log.d(TAG, "Switching to " + service.getClass().getSimpleName());
        updateInitialBitrate();
        BaseServiceHelper.Resolution res =
                mSizeIndex == INDEX_2K ? BaseServiceHelper.Resolution.RES_2K
                        : BaseServiceHelper.Resolution.RES_4K;
        mNekoManager.prepareStreamConfig(service.getStreamConfiguration(res));
    }

    @Override
    public void onShutterLongPressed() {
    }

    /**
     * Ignored while interactions are disabled; otherwise mState decides between recording,
     * stopping, opening stream setup or the still photo timer. States without a case, such as a
     * still capture in progress, do nothing.
     */
    @Override
    public void onShutterReleased() {
        if (!mInteractionsEnabled) {
            return;
        }
        switch (mState) {
            case STATE_360_DEFAULT:
                startRecording();
                break;
            case STATE_360_VIDEO_RECORDING:
            case STATE_360_VIDEO_PAUSED:
                // With a thermal countdown running, stopping by hand goes straight to the cooldown
                // screen as well.
                if (isThermalCountdownInProgress()) {
                    launchCooldownUI();
                }
                stopRecording(false);
                break;
            case STATE_360_LIVESTREAM_DEFAULT:
                updateInitialBitrate();
                mLiveStreamProvider.showSetupDialog(this, this, mShutter);
                break;
            case STATE_360_LIVESTREAM_STREAMING:
                if (isStreaming()) {
                    stopStreaming();
                } else {
                    updateInitialBitrate();
                    mLiveStreamProvider.showSetupDialog(this, this, mShutter);
                }
                break;
            case STATE_360_DEFAULT_STILL:
                // If there is timer, cancel it if its running, otherwise take the picture.
                CaptureTimerCoordinator timer = getCaptureTimerCoordinator();
                // A tap during a running timer cancels it; otherwise a set delay starts the timer,
                // whose end calls takePicture through onCaptureTimerEnded.
                if (timer.isRunning()) {
                    timer.cancel();
                } else {
                    // Check if there is a timer set
                    if (timer.getTimerDelay() > 0) {
                        timer.startTimer();
                    } else {
                        takePicture();
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void onStart() {
        mDurationView.start();
        mDurationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTransitionAnimationBegin() {
        // The toggle stays unclickable while the renderer animates between perspectives.
        mToggleTinyPlanetButton.setClickable(false);
    }

    @Override
    public void onTransitionAnimationEnd() {
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Puts the opposite animation, rewound, on the toggle so the next tap plays the
                // reverse transition.
                if (isDefaultMode()) {
                    mTinyPlanetToDefaultAVDrawable.reset();
                    mToggleTinyPlanetButton
                            .setImageDrawable(mTinyPlanetToDefaultAVDrawable);
                } else {
                    mDefaultToTinyPlanetAVDrawable.reset();
                    mToggleTinyPlanetButton
                            .setImageDrawable(mDefaultToTinyPlanetAVDrawable);
                }
                mToggleTinyPlanetButton.setClickable(true);
            }
        });
    }

    @Override
    public void onTransitionAnimationEndFromReset() {
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleTinyPlanetButton.setClickable(true);
            }
        });
    }

    /**
     * Defers the switch to live mode until disallowInteractionsUntilFrameRendered sees the next
     * frame.
     */
    void snapBackToLive() {
        mResumeToLive = true;
    }

    public void stopPowerdown() {
        mHandler.removeCallbacks(mPowerDownRunnable);
    }

    /**
     * Mode labels for the selector, starting with the 360 mode only; the live label is inserted at
     * index 1 after the first rendered frame, when the launch config allows it.
     */
    class ModeAdapter extends BaseModeAdapter<String> implements ModeSelector.ModeChangedListener {

        private int mMode;

        ModeAdapter(Context context) {
            super(context);
            mModes.add(context.getResources().getString(R.string.neko_360_mode));
        }

        void add360AdditionalModes() {
            add360LiveMode();
            notifyDataSetChanged();
        }

        void add360LiveMode() {
            mModes.add(1, mMain.getResources().getString(R.string.neko_360_live_mode));
        }

        @Override
        public int getDefaultModePosition() {
            return MODE_360;
        }

        /**
         * Inflates a new label view on every call without reusing convertView; tapping it switches
         * to the mode at that position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AutoRotateTextView tv = (AutoRotateTextView) LayoutInflater.from(mContext).inflate(
                    R.layout.camera_mode_item, null, false);
            tv.setText(mModes.get(position));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeToMode(position);
                }
            });
            return tv;
        }

        /**
         * Checks by label text, so it depends on the current string resources.
         */
        boolean hasLiveMode() {
            Log.d(TAG, "hasLiveMode: " + mMain.getLaunchConfig());
            final String liveModeName = mMain.getResources().getString(R.string.neko_360_live_mode);
            return mModes.contains(liveModeName);
        }

        boolean isLiveMode() {
            return mMode == MODE_360_LIVESTREAM;
        }

        /**
         * Records the position, read by isLiveMode, and switches to that mode.
         */
        @Override
        public void onModeChanged(int position) {
            mMode = position;
            changeToMode(position);
        }
    }
}
