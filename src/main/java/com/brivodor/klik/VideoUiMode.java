/*
 * Plays the video of one media item inside a container supplied by the UI, and leaves the mode
 * when playback completes, fails, is denied audio focus, or the activity pauses. attach inflates
 * the view and registers the texture listener, initialize builds the MediaSession, MediaPlayer and
 * on-screen controller, and setVideo hands the item to the player, which prepares asynchronously.
 * mState moves from UNINITIALIZED to SETUP, to PLAYABLE once onPrepared fires, and back to
 * UNINITIALIZED in release. The on-screen controller, the session callback and the audio focus
 * listener all route into the same startPlayback and pausePlayback pair, which keep session state,
 * screen wake and audio focus in step.
 */
package com.brivodor.klik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;

import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.recorder.GlSurfaceRecorder;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Also answers NFC Beam requests by offering the currently set media item.
 */
public class VideoUiMode implements Ui.UiMode, NfcAdapter.CreateBeamUrisCallback {

    /**
     * Marks int fields that may hold only the STATE_ constants; source retention means it exists
     * only at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface State {}

    private static final String TAG = "KLIK>" + VideoUiMode.class.getSimpleName();
    private static final boolean LOGGING = false;
    /**
     * UNINITIALIZED before initialize and after release; SETUP while a data source is preparing;
     * PLAYABLE after onPrepared, the only state in which player getters, start, pause and seek are
     * used.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SETUP = 1;
    private static final int STATE_PLAYABLE = 2;

    /**
     * Latest buffering percentage reported by the player, reset to 0 for each new item and shown
     * by the controller's progress bar.
     */
    private int mBufferPercent;
    private @State int mState = STATE_UNINITIALIZED;

    private MediaController mControllerView = null;
    private View mRoot;
    private AutoFitTextureView mTextureView;
    private Surface mSurface;
    private MediaPlayer mMediaPlayer;
    private MediaItem mMediaItem;
    private MediaSession mMediaSession;
    private PlaybackState.Builder mPlaybackStateBuilder;

    private final MainActivity mActivity;
    private final Ui mUi;

    VideoUiMode(MainActivity activity) {
        mActivity = activity;
        mUi = mActivity.getUi();
    }

    /**
     * Must run after mRoot is inflated, because the controller anchors to it, and before setVideo,
     * whose guard needs the state to be past UNINITIALIZED.
     */
    private void initialize() {
        // Setup MediaSession so the video can be controlled.
        mMediaSession = new MediaSession(mActivity, TAG);
        mMediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(mMediaSessionCallback);
        mPlaybackStateBuilder = new PlaybackState.Builder();
        // The session starts with no actions and an unknown position until the player is prepared.
        setPlaybackState(0L, PlaybackState.STATE_NONE,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0.0f);
        mMediaSession.setActive(true);

        // Moving out of UNINITIALIZED here is what lets setVideo load the item and lets release do
        // its work.
        mState = STATE_SETUP;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        mMediaPlayer.setAudioAttributes(aa);
        mControllerView = new MediaController(mActivity);
        mControllerView.setAnchorView(mRoot);
        mControllerView.setMediaPlayer(mPlayerControl);
        mActivity.getUi().getDisplayRotation();
        // Pads the controller for the activity's current rotation before it is first shown; later
        // changes arrive through onDisplayRotationChanged.
        updateControllerPadding(mActivity.getRotation());
    }

    /**
     * Shared tail of pause, completion and release: lets the screen sleep again and gives up the
     * audio focus taken in startPlayback.
     */
    private void onPlaybackStopped() {
        Utils.setScreenAlwaysOn(mActivity, false /* lit */);
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mAudioFocusChangeListener);
    }

    /**
     * Calls before prepare or after release are ignored; once paused, the session offers only
     * ACTION_PLAY at speed 0 from the paused position.
     */
    private void pausePlayback() {
        if (mState != STATE_PLAYABLE) {
            return;
        }
        mMediaPlayer.pause();
        setPlaybackState(PlaybackState.ACTION_PLAY, PlaybackState.STATE_PAUSED,
                mMediaPlayer.getCurrentPosition(), 0.0f);
        onPlaybackStopped();
    }

    /**
     * The guard makes repeat calls harmless: if onError releases and detach later calls release
     * again, the second call returns at once because the state is already UNINITIALIZED. Setting
     * the state first also makes the controller getters return neutral values instead of touching
     * the nulled player.
     */
    private synchronized void release() {
        if (mState == STATE_UNINITIALIZED) {
            return;
        }
        mState = STATE_UNINITIALIZED;
        mControllerView.hide();
        mControllerView.setAnchorView(null);
        mControllerView = null;
        mMediaSession.release();
        mMediaSession = null;
        mMediaPlayer.release();
        mMediaPlayer = null;
        onPlaybackStopped();
    }

    /**
     * The one builder is reused, so each call overwrites both the action mask (0 means no actions)
     * and the state, position and speed.
     */
    private void setPlaybackState(
            long mask, int state, long position, float playbackSpeed) {
        mMediaSession.setPlaybackState(mPlaybackStateBuilder
                .setActions(mask)
                .setState(state, position, playbackSpeed)
                .build());
    }

    /**
     * The item is stored even when uninitialized, so createBeamUris can still share it. A file
     * path is preferred over the URI; prepareAsync returns at once and onPrepared later moves the
     * state to PLAYABLE.
     */
    private void setVideo(MediaItem item) {
        mMediaItem = item;
        if (mState == STATE_UNINITIALIZED) {
            return;
        }

        try {
            mBufferPercent = 0;
            if (item.getFilePath() != null) {
                mMediaPlayer.setDataSource(item.getFilePath());
            } else {
                mMediaPlayer.setDataSource(mActivity, item.getUri());
            }
            mState = STATE_SETUP;
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Reported after attach() returns, so that leaving the mode does not re-enter the
            // switch that attaches it; skipped if the mode was left meanwhile.
            final MediaPlayer failed = mMediaPlayer;
            mUi.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaPlayer == failed) {
                        mErrorListener.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    /**
     * Plays only when PLAYABLE and audio focus is granted. On a grant the screen is kept lit and
     * the session reports playing at speed 1 with only ACTION_PAUSE before the player starts; on a
     * refusal a toast is shown and the mode is left.
     */
    private void startPlayback() {
        if (mState != STATE_PLAYABLE) {
            return;
        }
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (am.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Utils.setScreenAlwaysOn(mActivity, true /* lit */);
            setPlaybackState(PlaybackState.ACTION_PAUSE, PlaybackState.STATE_PLAYING,
                    mMediaPlayer.getCurrentPosition(), 1.0f);
            mMediaPlayer.start();
        } else {
            Toast.makeText(mActivity, R.string.cannot_play_audio_focus, Toast.LENGTH_LONG).show();
            mUi.onBackPressed();
        }
    }

    /**
     * The null check covers rotation callbacks that arrive before initialize or after release has
     * cleared the controller.
     */
    private void updateControllerPadding(int rotation) {
        if (mControllerView != null) {
            Rect padding = Utils.getInsetPadding(mActivity.getResources(), rotation);
            mControllerView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            mControllerView.requestLayout();
        }
    }

    /**
     * Only full and transient loss pause; ducking losses and gains fall through, so playback
     * continues while ducked and does not resume by itself when focus returns.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            pausePlayback();
                            break;
                    }
                }
            };

    /*
     * Override the MediaPlayer's control logic -- pause, forward, rewind -- so the video controls
     * display the real state of the player.
     */
    private final MediaController.MediaPlayerControl mPlayerControl =
            new MediaController.MediaPlayerControl() {
                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    return true;
                }

                // Returns 0 once release has nulled the player.
                @Override
                public int getAudioSessionId() {
                    return mMediaPlayer == null ? 0 : mMediaPlayer.getAudioSessionId();
                }

                @Override
                public int getBufferPercentage() {
                    return mMediaPlayer != null ? mBufferPercent : 0;
                }

                // Until prepared, position reads 0, duration -1 and isPlaying false, so the
                // controller can poll during SETUP without querying an unprepared player.
                @Override
                public int getCurrentPosition() {
                    return mState == STATE_PLAYABLE ? mMediaPlayer.getCurrentPosition() : 0;
                }

                @Override
                public int getDuration() {
                    return mState == STATE_PLAYABLE ? mMediaPlayer.getDuration() : -1;
                }

                @Override
                public boolean isPlaying() {
                    return mState == STATE_PLAYABLE ? mMediaPlayer.isPlaying() : false;
                }

                @Override
                public void pause() {
                    pausePlayback();
                }

                // Seeks requested before prepare are dropped rather than queued.
                @Override
                public void seekTo(int pos) {
                    if (mState == STATE_PLAYABLE) {
                        mMediaPlayer.seekTo(pos);
                    }
                }

                @Override
                public void start() {
                    startPlayback();
                }
            };

    private final TextureView.SurfaceTextureListener mTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                    // Wraps the texture in a Surface and gives it to the player as its video
                    // output.
                    mSurface = new Surface(surface);
                    mMediaPlayer.setSurface(mSurface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {}

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (mSurface != null) {
                        mSurface.release();
                        mSurface = null;
                    }
                    // Returning true tells the TextureView to release the SurfaceTexture itself
                    // once the wrapping Surface has been released here.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            };

    private final MediaPlayer.OnPreparedListener mOnPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The session first reports paused at the start position; startPlayback then
                    // switches it to playing if focus is granted, or leaves the mode if it is not.
                    mState = STATE_PLAYABLE;
                    setPlaybackState(PlaybackState.ACTION_PLAY, PlaybackState.STATE_PAUSED,
                            mMediaPlayer.getCurrentPosition(), 0.0f);
                    startPlayback();
                }
            };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Passes the decoded frame size, for example 1920 by 1080, so the view can
                    // match the video's shape.
                    mTextureView.setAspectRatio(width, height);
                }
            };

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a finger-down toggles the controller; other actions return false and are not
            // consumed.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            if (mControllerView.isShowing()) {
                mControllerView.hide();
            } else {
                // A timeout of 0 keeps the controller visible until the next tap hides it.
                mControllerView.show(0 /* timeout */);
            }
            return true;
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Reports the error state with no actions, then frees the player and session
                    // before leaving the mode; returning true marks the error handled, so the
                    // completion listener is not also called.
                    setPlaybackState(0L, PlaybackState.STATE_ERROR, 0, 0.0f);
                    release();
                    Toast.makeText(mActivity, R.string.bad_media, Toast.LENGTH_LONG).show();
                    mUi.onBackPressed();
                    return true;
                }
            };

    private final MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    mBufferPercent = percent;
                }
            };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Stops the shared recorder's recording when the video ends, then reports paused,
            // drops wake and focus, and leaves the mode.
            GlSurfaceRecorder.getInstance().stopRecording();
            setPlaybackState(PlaybackState.ACTION_PLAY, PlaybackState.STATE_PAUSED,
                    mMediaPlayer.getCurrentPosition(), 0.0f);
            onPlaybackStopped();
            mUi.onBackPressed();
        }
    };

    /**
     * Media buttons and transport controls reach the same pause and start paths as the on-screen
     * controller.
     */
    private final MediaSession.Callback mMediaSessionCallback =
            new MediaSession.Callback() {
                @Override
                public void onPause() {
                    pausePlayback();
                }

                @Override
                public void onPlay() {
                    startPlayback();
                }
            };

    @Override
    public void attach(ViewGroup container, Object args) {
        // Inflated without attaching so that initialize can anchor the controller to mRoot before
        // it is added to the container; args must be the MediaItem to play.
        mRoot = LayoutInflater.from(mActivity).inflate(R.layout.video_root, container,  false);
        mTextureView = (AutoFitTextureView) mRoot.findViewById(R.id.videoTextureView);
        mTextureView.setSurfaceTextureListener(mTextureListener);
        initialize();
        mRoot.setOnTouchListener(mOnTouchListener);
        container.addView(mRoot);
        setVideo((MediaItem) args);
    }

    /**
     * Offers a single shareable URI for the current item, or null when none has been set.
     */
    @Override
    public Uri[] createBeamUris(NfcEvent event) {
        if (mMediaItem != null) {
            return new Uri[] { mMediaItem.getShareableUri(mActivity) };
        }
        return null;
    }

    /**
     * Releases the player, session and controller before removing the view, and clears mRoot so
     * the next attach inflates afresh.
     */
    @Override
    public void detach(ViewGroup container) {
        release();
        container.removeView(mRoot);
        mRoot = null;
    }

    @Override
    public void onDisplayRotationChanged(int rotation) {
        updateControllerPadding(rotation);
    }

    /**
     * Returns false so that back is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Pausing also leaves the mode, so there is no playback to restore when the activity resumes.
     */
    @Override
    public void onPause() {
        pausePlayback();
        mUi.onBackPressed();
    }

    @Override
    public void onResume() {
        // Nothing to do here.
    }

    /**
     * Only display rotation changes affect this mode, by re-padding the controller.
     */
    @Override
    public void onScreenRotationChanged(int rotation) {

    }
}
