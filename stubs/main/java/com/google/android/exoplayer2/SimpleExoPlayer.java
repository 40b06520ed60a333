// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.SimpleExoPlayer),
// written for this app's callers only. Playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player for one media source, played by a {@link MediaPlayer}.
 * <p>
 * prepare() reports {@link #STATE_BUFFERING}, then {@link #STATE_READY} once MediaPlayer is
 * prepared; a seek reports BUFFERING until it completes, then READY again; the end of the media
 * reports {@link #STATE_ENDED}; a failure reports onPlayerError, then {@link #STATE_IDLE}.
 * Listeners are called on the looper of the thread that created the player.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final Handler mHandler;
    private final MediaPlayer mMediaPlayer;
    private final CopyOnWriteArraySet<Player.EventListener> mListeners = new CopyOnWriteArraySet<>();

    private int mPlaybackState = STATE_IDLE;
    private boolean mPlayWhenReady = false;
    /** Whether MediaPlayer holds prepared media: READY, ENDED or seeking. */
    private boolean mPrepared = false;
    private boolean mReleased = false;
    private int mBufferedPercentage = 0;
    private Surface mSurface;
    private android.media.AudioAttributes mAudioAttributes;

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (SimpleExoPlayer.this) {
                if (mReleased) {
                    return;
                }
                mPrepared = true;
                if (mPlayWhenReady) {
                    mMediaPlayer.start();
                }
                setPlaybackState(STATE_READY);
            }
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            synchronized (SimpleExoPlayer.this) {
                if (mReleased || mPlaybackState != STATE_BUFFERING) {
                    return;
                }
                if (mPlayWhenReady && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
                setPlaybackState(STATE_READY);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (SimpleExoPlayer.this) {
                if (!mReleased) {
                    setPlaybackState(STATE_ENDED);
                }
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Failures to read the media count as source errors, everything else as renderer
            // errors.
            int type = (extra == MediaPlayer.MEDIA_ERROR_IO
                    || extra == MediaPlayer.MEDIA_ERROR_MALFORMED
                    || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                    || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
                    ? ExoPlaybackException.TYPE_SOURCE : ExoPlaybackException.TYPE_RENDERER;
            fail(new ExoPlaybackException(type, "MediaPlayer error " + what + "/" + extra, null));
            // Handled here, so MediaPlayer does not report a completion as well.
            return true;
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener mBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            synchronized (SimpleExoPlayer.this) {
                mBufferedPercentage = percent;
            }
        }
    };

    SimpleExoPlayer(RenderersFactory renderersFactory) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mHandler = new Handler(looper);
        // MediaPlayer delivers its callbacks on the same looper.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingListener);
        renderersFactory.attachAudioOutput(new RenderersFactory.AudioOutput() {
            @Override
            public void setStereoVolume(float left, float right) {
                synchronized (SimpleExoPlayer.this) {
                    if (!mReleased) {
                        mMediaPlayer.setVolume(left, right);
                    }
                }
            }
        });
    }

    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    public synchronized int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    @Override
    public synchronized int getBufferedPercentage() {
        return mBufferedPercentage;
    }

    /**
     * @return the playback position in milliseconds, 0 while nothing is prepared.
     */
    public synchronized long getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * @return the media duration in milliseconds, -1 while it is not known.
     */
    public synchronized long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : -1;
    }

    public synchronized boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /**
     * Playback runs while the player is READY and this is set; setting it while ENDED does not
     * restart the media (a seek does), but reports ENDED again.
     */
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (mReleased || mPlayWhenReady == playWhenReady) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        if (playWhenReady && mPlaybackState == STATE_READY) {
            mMediaPlayer.start();
        } else if (!playWhenReady && mPrepared && mMediaPlayer.isPlaying()) {
            // Also pauses a seek that started while playing.
            mMediaPlayer.pause();
        }
        notifyPlayerStateChanged(mPlayWhenReady, mPlaybackState);
    }

    /**
     * Loads the media source's Uri into MediaPlayer and prepares it asynchronously.
     */
    public synchronized void prepare(MediaSource mediaSource) {
        if (mReleased) {
            return;
        }
        mMediaPlayer.reset();
        mPrepared = false;
        mBufferedPercentage = 0;
        try {
            Uri uri = mediaSource.getUri();
            if (uri == null) {
                throw new IOException("The media source has no Uri");
            }
            String scheme = uri.getScheme();
            mMediaPlayer.setDataSource(scheme == null || "file".equals(scheme)
                    ? uri.getPath() : uri.toString());
            // The freshly reset player gets the output surface and attributes again.
            mMediaPlayer.setSurface(mSurface);
            if (mAudioAttributes != null) {
                mMediaPlayer.setAudioAttributes(mAudioAttributes);
            }
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e.getMessage(), e));
            return;
        }
        setPlaybackState(STATE_BUFFERING);
    }

    /**
     * Stops playback for good; no listener is called afterwards.
     */
    public synchronized void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        mPrepared = false;
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mMediaPlayer.release();
    }

    /**
     * Seeks within prepared media; a seek before preparation is dropped.
     */
    public synchronized void seekTo(long positionMs) {
        if (!mPrepared) {
            return;
        }
        mMediaPlayer.seekTo((int) positionMs);
        setPlaybackState(STATE_BUFFERING);
    }

    public synchronized void setAudioAttributes(AudioAttributes audioAttributes) {
        if (mReleased) {
            return;
        }
        mAudioAttributes = new android.media.AudioAttributes.Builder()
                .setContentType(audioAttributes.contentType)
                .setFlags(audioAttributes.flags)
                .setUsage(audioAttributes.usage)
                .build();
        mMediaPlayer.setAudioAttributes(mAudioAttributes);
    }

    /**
     * @param surface where video is drawn, or null to draw nowhere
     */
    public synchronized void setVideoSurface(Surface surface) {
        if (mReleased) {
            return;
        }
        mSurface = surface;
        mMediaPlayer.setSurface(surface);
    }

    private void setPlaybackState(int playbackState) {
        mPlaybackState = playbackState;
        notifyPlayerStateChanged(mPlayWhenReady, playbackState);
    }

    private synchronized void fail(final ExoPlaybackException error) {
        if (mReleased) {
            return;
        }
        mPrepared = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : mListeners) {
                    listener.onPlayerError(error);
                }
            }
        });
        setPlaybackState(STATE_IDLE);
    }

    /**
     * Posted, so listeners run on the creator's looper in the order the changes happened.
     */
    private void notifyPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }
}
