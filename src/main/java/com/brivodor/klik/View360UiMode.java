/*
 * Shows a stored 360-degree photo or video inside a container by stacking a GL view, driven by a
 * Media360Renderer, under an overlay of controls whose layout matches the display rotation. attach
 * builds the views once per detach cycle and then wires in the media: videos get a
 * MediaFrameSource, while images are loaded asynchronously and arrive in onBitmapAvailable. The
 * overlay buttons share one debounced listener that toggles the tiny-planet perspective, resets
 * orientation, captures a screenshot, or starts and stops recording the GL surface. The renderer's
 * transition callbacks swap the toggle's animated icon and re-enable it. onPause detaches
 * everything and onResume attaches again with the stored container and item, so the view tree is
 * rebuilt on every resume.
 */
package com.brivodor.klik;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaProviderManager;
import com.brivodor.klik.recorder.GlSurfaceRecorder;
import com.brivodor.klik.ui.DebouncingOnClickListener;
import com.brivodor.klik.viewer360.Base360Renderer;
import com.brivodor.klik.viewer360.Base360View;
import com.brivodor.klik.viewer360.Media360Renderer;
import com.brivodor.klik.viewer360.MediaFrameSource;

import java.io.File;

public class View360UiMode implements Ui.UiMode, BitmapManager.BitmapConsumer, NfcAdapter.CreateBeamUrisCallback, Base360Renderer.OnSnapshotListener, CameraUiBase.TransitionAnimationCallback {

    /**
     * Refresh period of the recording-length label, one second, used by mRecordingLengthUpdater.
     */
    private static final long RECORD_UPDATE_INTERVAL_MS = 1000;

    private MainActivity mActivity;

    private Ui mUi;

    private Base360View mRoot;

    private FrameLayout mOverlayControls;

    private Media360Renderer mRenderer;

    private MediaFrameSource mFrameSource;

    // Button used to reset the view orientation.
    private ImageView mResetOrientationButton;

    /**
     * Kept so onResume can reattach the same item and createBeamUris can share it.
     */
    private MediaItem mMediaItem;

    private ImageView mToggleTinyPlanetButton;

    private ImageView mRecordGlSurfaceButton;

    /**
     * Whichever of these two drawables is set on the toggle button encodes the current mode;
     * isDefaultMode compares against the default-to-tiny-planet one.
     */
    private AnimatedVectorDrawable mDefaultToTinyPlanetAVDrawable;
    private AnimatedVectorDrawable mTinyPlanetToDefaultAVDrawable;

    private TextView mRecordingLength;

    private ViewGroup mContainer;

    /**
     * Reposts itself every RECORD_UPDATE_INTERVAL_MS on the background handler until the
     * stop-recording click or the end of the recording removes it. The text itself is set on the
     * UI thread.
     */
    private final Runnable mRecordingLengthUpdater = new Runnable() {
        @Override
        public void run() {
            updateRecordingLength();
            mActivity.getBackgroundHandler().postDelayed(this, RECORD_UPDATE_INTERVAL_MS);
        }
    };
    /**
     * Uptime at the start of recording; updateRecordingLength subtracts it from the current
     * uptime.
     */
    private long mRecordStartTS;

    public View360UiMode(MainActivity activity, Ui ui) {
        mActivity = activity;
        mUi = ui;
    }

    /**
     * Shows the view at the given alpha and fades it by the same amount to zero, e.g. alpha 1.0
     * over 750 ms ends fully transparent but still VISIBLE.
     */
    public static void flashView(View view, float alpha, int flashDurationMs) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(alpha);
        view.animate().alphaBy(-alpha).setInterpolator(new FastOutLinearInInterpolator()).setDuration(flashDurationMs).start();
    }

    /**
     * Returns the renderer's current bitmap to the BitmapManager and does nothing when there is no
     * renderer or bitmap; it runs before a new bitmap is set and on detach.
     */
    private void recycleRendererBitmap() {
        Bitmap oldBitmap = null;

        if (mRenderer != null) {
            oldBitmap = mRenderer.getBitmap();
        }
        if (oldBitmap != null) {
            mActivity.getUi().getBitmapManager().recycleFullBitmap(oldBitmap);
        }
    }

    /**
     * Elapsed time is uptime minus mRecordStartTS, e.g. started at 1,000 ms and now 66,000 ms
     * gives 65,000 ms to format; this runs on the background handler, so the label is set through
     * runOnUiThread.
     */
    private void updateRecordingLength() {
        long time = SystemClock.uptimeMillis() - mRecordStartTS;
        String duration = Utils.getFormattedDuration(mActivity, time);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecordingLength.setText(duration);
            }
        });
    }

    @Override
    public void attach(ViewGroup container, Object mediaItem) {
        // Stored so onPause and onResume can detach and reattach without being given the container
        // again.
        mContainer = container;
        Utils.pushUnder(mActivity, true);
        mMediaItem = (MediaItem) mediaItem;

        // Views are built only when mRoot is null; detach clears mRoot, so each attach after a
        // detach rebuilds the renderer, views and listeners.
        if (mRoot == null) {

            mRenderer = new Media360Renderer(mActivity, this, mUi);
            mRoot = new Base360View(mActivity, mRenderer);
            mRoot.setRenderer(mRenderer);
            mContainer.addView(mRoot);

            int resId = -1;
            // Picks one of four overlay layouts by display rotation constant, so the controls
            // match the screen orientation.
            switch (mUi.getDisplayRotation()) {
                case Surface.ROTATION_0:
                    resId = R.layout.camera_roll_view360_portrait;
                    break;
                case Surface.ROTATION_90:
                    resId = R.layout.camera_roll_view360_landscape;
                    break;
                case Surface.ROTATION_180:
                    resId = R.layout.camera_roll_view360_reversed;
                    break;
                case Surface.ROTATION_270:
                    resId = R.layout.camera_roll_view360_seascape;
                    break;
            }
            mOverlayControls = (FrameLayout) mActivity.getLayoutInflater().inflate(resId, mContainer, false);

            mToggleTinyPlanetButton = (ImageView) mOverlayControls.findViewById(R.id.avd_tinyplanet_camera_roll);
            ImageView captureScreenshotButton = (ImageView) mOverlayControls.findViewById(R.id.capture_screenshot_camera_roll);
            mResetOrientationButton = (ImageView) mOverlayControls.findViewById(R.id.reset_orientation_camera_roll);
            mRecordGlSurfaceButton = (ImageView) mOverlayControls.findViewById(R.id.start_video_clip_camera_roll);
            mRecordingLength = (TextView) mOverlayControls.findViewById(R.id.recording_length);

            // One listener serves all four buttons and dispatches on view id; clicks closer
            // together than 500 ms are debounced.
            DebouncingOnClickListener click = new DebouncingOnClickListener(500) {
                @Override
                public void doClick(View view) {
                    switch (view.getId()) {
                        case R.id.avd_tinyplanet_camera_roll:
                            // The toggle stays unclickable until onTransitionAnimationEnd
                            // re-enables it, and the icon animation's direction follows the
                            // current mode.
                            mToggleTinyPlanetButton.setClickable(false);
                            if (isDefaultMode()) {
                                mDefaultToTinyPlanetAVDrawable.start();
                            } else {
                                mTinyPlanetToDefaultAVDrawable.start();
                            }
                            mRenderer.togglePerspective();
                            break;
                        case R.id.reset_orientation_camera_roll:
                            mRenderer.resetView(true);

                            break;
                        case R.id.capture_screenshot_camera_roll:
                            mRenderer.captureScreenShot();
                            flashView(mOverlayControls.findViewById(R.id.flash_emulator), 1.0f, 750);
                            break;
                        case R.id.start_video_clip_camera_roll:
                            // The renderer's recording state decides whether this click stops or
                            // starts a clip.
                            if (mRenderer.isGlSurfaceRecording()) {
                                mRenderer.stopGlSurfaceRecording();
                                mRecordGlSurfaceButton.setSelected(false);
                                mRecordingLength.setVisibility(View.GONE);
                                mActivity.getBackgroundHandler().removeCallbacks(mRecordingLengthUpdater);
                                // Releases the orientation lock taken when recording started.
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            } else {
                                mRecordStartTS = SystemClock.uptimeMillis();
                                // Records the video's playback position, scaled by 1000, as the
                                // item's recording start stamp.
                                mMediaItem.mStartedRecordingTs = mFrameSource.getCurrentPosition() * 1000;
                                mRenderer.startGlSurfaceRecording(null, mMediaItem);
                                mRecordGlSurfaceButton.setSelected(true);
                                mRecordingLength.setVisibility(View.VISIBLE);
                                // Posting once starts the updater, which then reposts itself each
                                // interval.
                                mActivity.getBackgroundHandler().post(mRecordingLengthUpdater);

                                // Locks the screen to the current rotation so the clip's
                                // orientation can't change mid-recording. Rotation 180 maps to
                                // reverse portrait.
                                if (mUi != null) {
                                    if (mUi.getDisplayRotation() == Surface.ROTATION_90) {
                                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    } else if (mUi.getDisplayRotation() == Surface.ROTATION_270) {
                                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    } else if (mUi.getDisplayRotation() == Surface.ROTATION_180) {
                                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                    } else {
                                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    }
                                }
                            }
                            break;
                    }
                }
            };
            mToggleTinyPlanetButton.setOnClickListener(click);
            mResetOrientationButton.setOnClickListener(click);
            captureScreenshotButton.setOnClickListener(click);
            mRecordGlSurfaceButton.setOnClickListener(click);

            // This object receives the renderer's transition begin and end callbacks that manage
            // the toggle's clickability and icon.
            mRenderer.setOnAnimationCallback(this);
            mContainer.addView(mOverlayControls);
            //Setup avd tiny planet toggle

            mDefaultToTinyPlanetAVDrawable = (AnimatedVectorDrawable) mActivity.getResources().getDrawable(R.drawable.avd_default_tinyplanet_anim, null);
            mTinyPlanetToDefaultAVDrawable = (AnimatedVectorDrawable) mActivity.getResources().getDrawable(R.drawable.avd_tinyplanet_default_anim, null);

            // When either icon animation ends, the drawable is stopped on the UI thread so it can
            // be reset and replayed later.
            mDefaultToTinyPlanetAVDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((AnimatedVectorDrawable) drawable).stop();
                            mDefaultToTinyPlanetAVDrawable.stop();
                        }
                    });
                }
            });

            mTinyPlanetToDefaultAVDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((AnimatedVectorDrawable) drawable).stop();
                            mTinyPlanetToDefaultAVDrawable.stop();
                        }
                    });
                }
            });

            // The encoder is prepared for the rotation at attach time; when a clip is finished,
            // the recording UI is cleared and the file is handed to the media scanner.
            GlSurfaceRecorder.getInstance().prepareEncoder(mUi.getDisplayRotation());
            GlSurfaceRecorder.getInstance().setOnFileRecordedListener(new GlSurfaceRecorder.OnFileRecordingListener() {
                @Override
                public void recordingStarted(File file) {
                }

                @Override
                public void recordingFinished(final File file) {
                    mRecordGlSurfaceButton.setSelected(false);
                    mRecordingLength.setVisibility(View.GONE);
                    mActivity.getBackgroundHandler().removeCallbacks(mRecordingLengthUpdater);
                    mActivity.getUi().getMediaProviderManager().
                            scanFile(MediaItem.TYPE_VIDEO, file.getPath(), new MediaProviderManager.MediaScanListener() {
                                @Override
                                public void onMediaItemAvailable(@NonNull MediaItem item) {
                                    // Once the scanned clip is available, its decoded thumbnail is
                                    // passed with a null file to play the capture animation.
                                    snapshotSuccessful(null, BitmapFactory.decodeFile(item.getThumbPath()));
                                }

                                @Override
                                public void onMediaItemCorrupt(@NonNull String itemPath) {

                                }
                            });
                }
            });
        }

        // Media type selects the source: a video gets a frame source, and an image starts an
        // asynchronous full-bitmap load and hides the record button; other types get neither.
        if (mMediaItem.getType() == MediaItem.TYPE_VIDEO) {

            mFrameSource = new MediaFrameSource(mActivity, mMediaItem.getFilePath(), mContainer);
            mRenderer.setFrameSource(mFrameSource);

        } else if (mMediaItem.getType() == MediaItem.TYPE_IMAGE) {

            mActivity.getUi().getBitmapManager().getFullBitmap(mMediaItem, this);
            mRecordGlSurfaceButton.setVisibility(View.GONE);

        }

        // Starting with the default-to-tiny-planet icon means isDefaultMode is true right after
        // attach.
        if ((mToggleTinyPlanetButton != null) && mDefaultToTinyPlanetAVDrawable != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToggleTinyPlanetButton.setImageDrawable(mDefaultToTinyPlanetAVDrawable);
                }
            });
        }

        mRenderer.setOnRotateListener(new Base360Renderer.OnRotateListener() {
            @Override
            public void onRotate(float value) {
                // Converts the renderer's angle from radians to degrees for the button, e.g. π/2
                // becomes 90.
                mResetOrientationButton.setRotation((value * 180) / (float) Math.PI);
            }
        });
        mRenderer.setOnSnapshotListener(this);

        // Items flagged this way enter tiny-planet view at once through the same click path as a
        // user tap.
        if (mMediaItem.mTransitionPerspectiveOnItemClick) {
            mToggleTinyPlanetButton.callOnClick();
        }
    }

    @Override
    public Uri[] createBeamUris(NfcEvent event) {
        // Shares the current item as a single URI and returns null when no item is attached.
        if (mMediaItem != null) {
            return new Uri[]{mMediaItem.getShareableUri(mActivity)};
        }
        return null;
    }

    @Override
    public void detach(ViewGroup container) {
        Utils.pushUnder(mActivity, false);

        // The frame source is stopped and dropped; attach creates a fresh one for videos.
        if (mFrameSource != null) {
            mFrameSource.onStop();
            mFrameSource = null;
        }
        container.removeView(mRoot);
        container.removeView(mOverlayControls);

        // Clearing mRoot makes the next attach rebuild the views, while mRenderer is kept so its
        // bitmap can still be recycled.
        mRoot = null;
        mOverlayControls = null;
        recycleRendererBitmap();
    }

    public boolean isDefaultMode() {

        // Default mode means the toggle currently shows the default-to-tiny-planet animation; a
        // missing button or drawable counts as not default.
        if ((mToggleTinyPlanetButton != null) && (mToggleTinyPlanetButton.getDrawable() != null)) {

            return mToggleTinyPlanetButton.getDrawable().equals(mDefaultToTinyPlanetAVDrawable);
        } else {
            return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mFrameSource != null) {
            mFrameSource.onBackPressed();
        }
        // Always returns false after forwarding the event to the frame source.
        return false;
    }

    @Override
    public void onBitmapAvailable(Bitmap bitmap, MediaItem item) {
        // Ignored when no renderer exists; otherwise the previous bitmap is recycled before the
        // new one replaces it.
        if (mRenderer != null) {
            recycleRendererBitmap();
            mRenderer.setBitmap(bitmap);
        }
    }

    @Override
    public void onBitmapLoadFailed(MediaItem item) {
    }

    @Override
    public void onDisplayRotationChanged(int rotation) {
        if (mFrameSource != null) {
            mFrameSource.updateControllerPadding(rotation);
        }
    }

    @Override
    public void onScreenRotationChanged(int rotationValue) {

    }

    @Override
    public void onPause() {
        // Pauses playback and the GL view before detach, which tears down the views and nulls
        // mRoot.
        if (mFrameSource != null) {
            mFrameSource.onPause();
        }
        if (mRoot != null) {
            mRoot.onPause();
            mRoot.setVisibility(View.GONE);
        }
        detach(mContainer);
    }

    @Override
    public void onResume() {
        // Reattaching rebuilds mRoot, so onResume and visibility apply to the new view.
        attach(mContainer, mMediaItem);
        if (mRoot != null) {
            mRoot.onResume();
            mRoot.setVisibility(View.VISIBLE);
        }
    }

    public void onStop() {
        // Stopping this mode finishes the whole activity.
        mActivity.finish();
    }

    @Override
    public void snapshotError() {

    }

    @Override
    public void snapshotSuccessful(@Nullable File file, @Nullable Bitmap bitmap) {
        // Plays the screen-capture animation at the current rotation from either the file or the
        // bitmap; the recording path passes only a bitmap.
        Utils.animateScreenCapture(mActivity, mContainer, mUi.getDisplayRotation(), file, bitmap, -1);
    }

    @Override
    public void onTransitionAnimationBegin() {
        // Blocks toggling while a perspective transition runs.
        mToggleTinyPlanetButton.setClickable(false);

    }

    @Override
    public void onTransitionAnimationEndFromReset() {
        // After a reset transition, only clickability is restored; the icon is not swapped.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleTinyPlanetButton.setClickable(true);
            }
        });
    }

    @Override
    public void onTransitionAnimationEnd() {

        // Swaps to the opposite icon animation and resets the one that just played, e.g. in
        // default mode the icon becomes tiny-planet-to-default so the next tap plays the reverse.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDefaultMode()) {
                    mDefaultToTinyPlanetAVDrawable.reset();
                    mToggleTinyPlanetButton.setImageDrawable(mTinyPlanetToDefaultAVDrawable);
                } else {
                    mTinyPlanetToDefaultAVDrawable.reset();
                    mToggleTinyPlanetButton.setImageDrawable(mDefaultToTinyPlanetAVDrawable);
                }
                mToggleTinyPlanetButton.setClickable(true);
            }
        });
    }
}
