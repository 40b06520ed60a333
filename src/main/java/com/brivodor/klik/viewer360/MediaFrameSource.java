package com.brivodor.klik.viewer360;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import com.brivodor.klik.MainActivity;
import com.brivodor.klik.R;
import com.brivodor.klik.Utils;
import com.brivodor.klik.recorder.GlSurfaceRecorder;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Video frame source that displays a {@link MediaController} alongside the playing video. It also keeps track of
 * {@link PlaybackState} and {@link MediaSession}, making it eligible to receive media key events such as removal of
 * audio focus and play / pause.
 */
public class MediaFrameSource implements Media360Renderer.FrameSource {

    /**
     * Support internal playback state
     */
    @IntDef(value = {
            STATE_UNINITIALIZED,
            STATE_SETUP,
            STATE_PLAYABLE
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface State { }
    /**
     * Playback states
     */
    private static final int STATE_UNINITIALIZED = 0;
    /**
     * STATE_SETUP is set in the constructor before prepareAsync. STATE_PLAYABLE is set only by
     * onPrepared. release() drops back to STATE_UNINITIALIZED, and from there no other state is
     * reachable.
     */
    private static final int STATE_SETUP         = 1;
    private static final int STATE_PLAYABLE      = 2;
    /**
     * Tag for logging
     */
    private static final String TAG = "KLIK>" + MediaFrameSource.class.getSimpleName();
    /**
     * Enable logging
     */
    private static final boolean LOGGING = false;
    /**
     * Main activity
     */
    private MainActivity mActivity;
    /**
     * Video player
     */
    private Media360Player mMediaPlayer = null;
    /**
     * Current buffer percentage
     */
    private int mBufferPercent = 0;
    /**
     * Playback state
     */
    @State
    private int mState = STATE_UNINITIALIZED;
    /**
     * {@link PlaybackState} builder
     */
    private PlaybackState.Builder mPlaybackStateBuilder;
    /**
     * {@link SurfaceTexture} used for playback display
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * {@link Surface} handed to the media player for rendering
     */
    private Surface mSurface;
    /**
     * Keeps track of whether the surface texture has new content that needs to be drawn into the view
     */
    private AtomicBoolean mSurfaceUpdated = new AtomicBoolean(false);
    /**
     * {@link MediaController} to display
     */
    private MediaController mControllerView;
    /**
     * Whether to begin playback as soon a possible
     */
    private boolean mAutoPlay = true;
    /**
     * {@link AudioManager} focus change listener
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only focus loss pauses. Other changes, including a focus gain after a transient
            // loss, are ignored, so playback never resumes by itself.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // lost audio focus, pause
                    pausePlayback();
                    break;
            }
        }
    };
    /**
     * Triggered when the media player is ready to play back
     */
    private final Media360Player.OnPreparedListener mOnPreparedListener = new Media360Player.OnPreparedListener() {

        /**
         * @param mediaPlayer Media player object the callback is attached to
         * @param playWhenReady Whether we should start playback as soon as possible
         */
        @Override
        public void onPrepared(@NonNull Media360Player mediaPlayer, boolean playWhenReady) {
            // update state to playable
            mState = STATE_PLAYABLE;
            // update playback state
            setPlaybackState(
                    PlaybackState.ACTION_PLAY, PlaybackState.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 0f
            );
            // if auto play or play when ready is true, start playback
            if (mAutoPlay || playWhenReady) {
                // startPlayback returns silently until setSurfaceTexture has run. Whichever of the
                // two calls comes last actually starts playback.
                startPlayback();
            }
        }
    };
    /**
     * Returns information about the player to the {@link MediaController}
     */
    private final MediaController.MediaPlayerControl mPlayerControl = new MediaController.MediaPlayerControl() {

        /**
         * @return Whether pausing media is supported
         */
        @Override
        public boolean canPause() {
            return true;
        }

        /**
         * @return Whether seeking backwards is supported
         */
        @Override
        public boolean canSeekBackward() {
            return true;
        }

        /**
         * @return Whether seeking forwards is supported
         */
        @Override
        public boolean canSeekForward() {
            return true;
        }

        /**
         * @return Audio session id used by the media player
         */
        @Override
        public int getAudioSessionId() {
            // Returns 0 after release(), because mMediaPlayer is nulled there.
            return mMediaPlayer == null ? 0 : mMediaPlayer.getAudioSessionId();
        }

        /**
         * @return The current buffer percentage
         */
        @Override
        public int getBufferPercentage() {
            // Once released the player is null, so a stale percentage is not reported.
            if (mMediaPlayer != null) {
                return mBufferPercent;
            }
            return 0;
        }

        /**
         * @return The current playback position, or 0 if playback is not in playable state
         */
        @Override
        public int getCurrentPosition() {
            // The state check also guards the null player: release() sets STATE_UNINITIALIZED
            // before nulling mMediaPlayer.
            if (mState == STATE_PLAYABLE) {
                return mMediaPlayer.getCurrentPosition();
            }
            return 0;
        }

        /**
         * @return The duration of the media item being played, or -1 if playback is not in playable state
         */
        @Override
        public int getDuration() {
            if (mState == STATE_PLAYABLE) {
                return mMediaPlayer.getDuration();
            }
            return -1;
        }

        /**
         * @return Whether media is currently being played, or false if playback is not in playable state
         */
        @Override
        public boolean isPlaying() {
            if (mState == STATE_PLAYABLE) {
                return mMediaPlayer.isPlaying();
            }
            return false;
        }

        /**
         * Pause playback
         */
        @Override
        public void pause() {
            pausePlayback();
        }

        /**
         * Seek to a specific point in time
         *
         * @param i Point in time
         */
        @Override
        public void seekTo(int i) {
            // Seeks before preparation or after release are dropped, not queued.
            if (mState == STATE_PLAYABLE) {
                mMediaPlayer.seekTo(i);
            }
        }

        /**
         * Start playback
         */
        @Override
        public void start() {
            startPlayback();
        }
    };
    /**
     * {@link Media360Player} error listener
     */
    private final Media360Player.OnErrorListener mErrorListener = new Media360Player.OnErrorListener() {

        /**
         * @param mp Media player object the callback is attached to
         * @param what Type of media error encountered
         * @param extra Extra information
         * @return True if callback handles message
         */
        @Override
        public boolean onError(@NonNull Media360Player mp, int what, int extra) {
            // setPlaybackState must run before release(), because release() nulls mMediaSession.
            // Returning true marks the error as handled.
            if (LOGGING) {
                Log.d(TAG, "Error occurred: type=" + what + 
                        " extra=" + extra + ", stopping playback");
            } 
            // set state to error
            setPlaybackState(0L, PlaybackState.STATE_ERROR, 0L, 0f);
            // release playback resources, bad media
            release();
            // show toast message to user
            Toast.makeText(mActivity, R.string.bad_media, Toast.LENGTH_LONG).show();
            return true;
        }
    };
    /**
     * {@link Media360Player} buffer update listener
     */
    private final Media360Player.OnBufferingUpdateListener mBufferingUpdateListener = new Media360Player.OnBufferingUpdateListener() {

        /**
         * @param mp Media player object the callback is attached to
         * @param percent Buffer percentage
         */
        @Override
        public void onBufferingUpdate(@NonNull Media360Player mp, int percent) {
            mBufferPercent = percent;
        }
    };
    /**
     * Media360Player completion listener
     */
    private final Media360Player.OnCompletionListener mCompletionListener = new Media360Player.OnCompletionListener() {
        @Override
        public void onCompletion(@NonNull Media360Player mp) {
            if (LOGGING) Log.d(TAG, "Playback completed");
            // This reads mMediaPlayer, so the state is published before the back press, which may
            // tear down the viewer.
            setPlaybackState(
                    PlaybackState.ACTION_PLAY, PlaybackState.STATE_PAUSED,
                    mMediaPlayer.getCurrentPosition(), 0f
            );
            onPlaybackStopped();
            // hacky: trigger onBackPressed to return to video list
            mActivity.getUi().onBackPressed();
            GlSurfaceRecorder.getInstance().stopRecording();
        }
    };

    /**
     * Only play and pause are overridden. Other transport actions fall through to the empty
     * MediaSession.Callback defaults.
     */
    private final MediaSession.Callback mMediaSessionCallback = new MediaSession.Callback() {

        /**
         * Pause playback
         */
        @Override
        public void onPause() {
            pausePlayback();
        }

        /**
         * Start playback
         */
        @Override
        public void onPlay() {
            startPlayback();
        }
    };
    /**
     * Session used for media playback
     */
    private MediaSession mMediaSession;

    /**
     * Constructor
     *
     * @param activity Main activity
     * @param videoPath Path to video file
     */
    public MediaFrameSource(@NonNull MainActivity activity, @NonNull String videoPath, @NonNull View anchorView) {
        // The order matters. The session and mPlaybackStateBuilder must exist before the first
        // setPlaybackState. Listeners are attached before prepareAsync so onPrepared cannot be
        // missed. mControllerView must exist before updateControllerPadding.
        mActivity = activity;
        // setup state
        mState = STATE_SETUP;

        // create media session
        mMediaSession = new MediaSession(mActivity, TAG);
        // set session flags
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // set callback to receive transport control events
        mMediaSession.setCallback(mMediaSessionCallback);
        // build playback state
        mPlaybackStateBuilder = new PlaybackState.Builder();
        // set the initial playback state
        setPlaybackState(0L, PlaybackState.STATE_NONE, -1L, 0f);
        // set the media session active
        mMediaSession.setActive(true);

        // create media player
        mMediaPlayer = new Neko360MediaPlayer(mActivity.getApplicationContext());
        // listen for when media is ready for playback
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        // listen for media playback errors
        mMediaPlayer.setOnErrorListener(mErrorListener);
        // listen for media buffer updates
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        // listen for completion message
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        // set audio attributes of the player
        mMediaPlayer.setAudioAttributes(
            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
        );

        // set up the media controller
        mControllerView = new MediaController(activity);
        // set the media player
        mControllerView.setMediaPlayer(mPlayerControl);
        // set the anchor view for the controller view
        mControllerView.setAnchorView(anchorView);
        // make sure controller padding is appropriately set
        updateControllerPadding(mActivity.getUi().getDisplayRotation());

        // load the video file as an audio/video stream
        try {
            mBufferPercent = 0;
            // If this throws, prepareAsync is skipped and the state stays STATE_SETUP. Play, pause
            // and seek then stay no-ops.
            mMediaPlayer.setDataSource(videoPath);
            mState = STATE_SETUP;
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            if (LOGGING) Log.e(TAG, "Failed to open file for video playback");
            e.printStackTrace();
        }
    }

    /**
     * Call only before release(). This has no state guard, and mMediaPlayer is null afterwards.
     */
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * Triggered when the activity receives a back press event
     *
     * @return Whether the frame source handled the event
     */
    @Override
    public boolean onBackPressed() {
        // don't handle back button so that controller can be shown / hidden
        return false;
    }

    /**
     * Triggered when the surface has a new frame to draw
     *
     * @param surfaceTexture Surface texture being updated
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // flag that new content is available to draw
        mSurfaceUpdated.set(true);
    }

    /**
     * Triggered when the hosting activity is paused
     */
    @Override
    public void onPause() {
        // pause playback
        pausePlayback();
    }

    /**
     * Updates the audio spatialization angles for the current view position
     * @param yaw
     * @param pitch
     */
    @Override
    public void onPositionChanged(float yaw, float pitch) {
        // The cast holds because the constructor always creates a Neko360MediaPlayer. The null
        // check covers calls after release().
        if (mMediaPlayer != null) {
            ((Neko360MediaPlayer) mMediaPlayer).updateAngles(yaw, pitch);
        }
    }

    /**
     * Draws the media into the texture, updating it if necessary
     *
     * @param surfaceTransform Stores the 4x4 transformation matrix for the surface texture
     */
    @Override
    public void drawFrame(float[] surfaceTransform) {
        // only draw a frame if media is being drawn into the texture
        if (mSurfaceUpdated.compareAndSet(true, false)) {
            // update the surface texture
            mSurfaceTexture.updateTexImage();
            // get the transformation matrix from the surface texture
            mSurfaceTexture.getTransformMatrix(surfaceTransform);
        }
    }

    /**
     * Triggered when the hosting activity is stopped
     */
    @Override
    public void onStop() {
        // release playback service resources
        release();
    }

    /**
     * Sets the surface texture used for playback display
     *
     * @param surfaceTexture Surface texture used to draw into the view
     */
    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // store the surface texture
        mSurfaceTexture = surfaceTexture;
        // create a surface for the media player
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = new Surface(mSurfaceTexture);
        // set up media player for rendering into a surface
        mMediaPlayer.setSurface(mSurface);
        // start playback
        startPlayback();
        // set the update flag to false
        mSurfaceUpdated.set(false);
    }

    /**
     * Toggles the controller for the current video
     */
    @Override
    public void toggleController() {
        if (mControllerView == null) {
            return;
        }
        // check whether controller is currently showing
        if (mControllerView.isShowing()) {
            // hide
            mControllerView.hide();
        } else {
            // show
            mControllerView.show(0);
        }
    }

    /**
     * Must run while mControllerView is non-null, that is before release(). Padding follows the
     * display insets for the given rotation.
     */
    public void updateControllerPadding(final int displayRotation) {
        if (mControllerView == null) {
            return;
        }
        Rect insetPadding = Utils.getInsetPadding(mActivity.getResources(), displayRotation);
        mControllerView.setPadding(insetPadding.left, insetPadding.top, insetPadding.right, insetPadding.bottom);
        // Needed so the new padding takes effect on the next layout pass.
        mControllerView.requestLayout();
    }

    /**
     * Called when playback is aborted
     */
    private void onPlaybackStopped() {
        // turn off screen on stop
        Utils.setScreenAlwaysOn(mActivity, false);
        // abandon audio focus
        AudioManager audioService = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // This runs on every pause, completion and release, even if focus was never granted.
        audioService.abandonAudioFocus(mAudioFocusChangeListener);
    }

    /**
     * Pauses playback
     */
    private void pausePlayback() {
        // Focus loss or activity pause before preparation or after release does nothing. It also
        // never touches the null player.
        if (mState != STATE_PLAYABLE) {
            return;
        }
        // pause media player
        mMediaPlayer.pause();
        // set playback state
        setPlaybackState(
                PlaybackState.ACTION_PLAY,
                PlaybackState.STATE_PAUSED,
                mMediaPlayer.getCurrentPosition(), 0f
        );
        // handle playback stopped
        onPlaybackStopped();
    }

    /**
     * Releases playback resources
     */
    private synchronized void release() {
        // check if already released
        if (mState == STATE_UNINITIALIZED) {
            // Makes release() idempotent. Both onError and onStop call it, and the second call
            // returns here.
            return;
        }

        // set state to uninitialized
        mState = STATE_UNINITIALIZED;

        // release media controller
        mControllerView.hide();
        // Detaches the controller from the anchor view so it no longer holds onto the view
        // hierarchy.
        mControllerView.setAnchorView(null);
        mControllerView = null;

        // release media session
        mMediaSession.release();
        mMediaSession = null;

        // release media player
        mMediaPlayer.release();
        // From here on, mMediaSession, mMediaPlayer and mControllerView are null. Every later path
        // must be guarded by the STATE_PLAYABLE check.
        mMediaPlayer = null;

        // release the rendering surface
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        // release playback resources
        onPlaybackStopped();
    }

    /**
     * Updates the playback state for {@link MediaSession}
     *
     * @param actions Playback actions allowed
     * @param state New playback state
     * @param position Playback position
     * @param speed Playback speed
     */
    private void setPlaybackState(long actions, int state, long position, float speed) {
        // Requires mMediaSession to be non-null, so this is valid only before release(). The
        // builder is reused, so fields not set here keep their previous values.
        mMediaSession.setPlaybackState(
                // update builder with information
                mPlaybackStateBuilder.setActions(actions)
                        // update the playback state
                        .setState(state, position, speed)
                        // build the state
                        .build()
        );
    }

    /**
     * Starts playback
     */
    private void startPlayback() {
        // Both are required: the media is prepared and a surface is attached to render into.
        // Called from onPrepared, setSurfaceTexture, the controller and the media session.
        if (mState != STATE_PLAYABLE || mSurfaceTexture == null) {
            if (LOGGING) {
                Log.d(TAG, "Frame source not in playable state");
                Log.d(TAG, "Current state: " + mState);
                Log.d(TAG, "Surface texture: " + mSurfaceTexture);
            }
            return;
        }

        // get the audio service
        AudioManager audioService = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // request audio focus
        int granted = audioService.requestAudioFocus(
                mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );

        // On denial, the session state and mAutoPlay are left unchanged, so a later start can
        // retry.
        if (granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // update playback state
            setPlaybackState(
                    PlaybackState.ACTION_PAUSE,
                    PlaybackState.STATE_PLAYING,
                    mMediaPlayer.getCurrentPosition(),
                    1f
            );
            // turn screen on
            Utils.setScreenAlwaysOn(mActivity, true);
            // start media player
            mMediaPlayer.start();
            // set auto play to false now that playback has initiated
            mAutoPlay = false;
        } else {
            // audio focus couldn't be granted
            if (LOGGING) Log.e(TAG, "Unable to acquire audio focus");
            // The user sees why nothing started. The player stays paused.
            Toast.makeText(mActivity, R.string.cannot_play_audio_focus, Toast.LENGTH_LONG).show();
        }
    }

}
