package com.brivodor.klik.viewer360;

import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.brivodor.klik.viewer360.decoder.ExoPlayerBufferUpdater;
import com.brivodor.klik.viewer360.decoder.NekoRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.IOException;

/**
 * An implementation of the {@link Media360Player} interface that renders video files using ExoPlayer.
 *
 */
public class Neko360MediaPlayer implements Media360Player {
    /**
     * Tag for logging
     */
    private static final String TAG = "KLIK>" + Neko360MediaPlayer.class.getSimpleName();

    /**
     * Publishes buffer progress only from prepareAsync until the first BUFFERING to READY
     * transition, or until release().
     */
    private final ExoPlayerBufferUpdater mBufferUpdater;
    private final SimpleExoPlayer mExoPlayer;
    private final NekoRenderersFactory mRendererFactory;

    @Nullable private OnBufferingUpdateListener mOnBufferingUpdateListener;
    @Nullable private OnCompletionListener mOnCompletionListener;
    @Nullable private OnErrorListener mOnErrorListener;
    @Nullable private OnPreparedListener mOnPreparedListener;
    private String mDataSourcePath = null;

    private final Player.EventListener mExoPlayerListener = new Player.EventListener() {

        // Remembers the previous ExoPlayer state so state transitions can be detected.
        private int mCurrentState = ExoPlayer.STATE_IDLE;

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        /**
         * Triggered when the player state changes
         *
         * @param playWhenReady Whether to play as soon as the player is ready
         * @param playbackState Current state of the player
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Preparation is signalled only on a BUFFERING to READY transition. This also happens
            // after each rebuffer, such as after a seek, so onPrepared can fire more than once. A
            // direct IDLE to READY change would not fire it.
            if (mCurrentState == ExoPlayer.STATE_BUFFERING && playbackState == ExoPlayer.STATE_READY) {
                // player should now be ready to play back
                mBufferUpdater.stopPublishingBufferUpdates();
                fireOnMediaPrepared(playWhenReady);
            } else if (playbackState == ExoPlayer.STATE_ENDED) {
                // Fires on every callback that reports ENDED, not only on entering it. A
                // playWhenReady change while ended reports ENDED again.
                fireOnCompletion();
            }
            mCurrentState = playbackState;
        }

        @Override
        public void onPositionDiscontinuity() {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Errors are forwarded with the ExoPlaybackException type as "what".
            fireOnError(error);
        }

        @Override
        public void onRepeatModeChanged(int i) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }
    };

    /**
     * Constructor
     */
    public Neko360MediaPlayer(@NonNull Context context) {
        // create renderers factory
        mRendererFactory = new NekoRenderersFactory(context);
        // instantiate player with associated render factory
        mExoPlayer = createExoPlayer(mRendererFactory);
        // set listener
        mExoPlayer.addListener(mExoPlayerListener);
        // store buffer updater
        mBufferUpdater = new ExoPlayerBufferUpdater(mExoPlayer);
        // listen for buffer updates
        mBufferUpdater.setBufferingUpdateListener(new ExoPlayerBufferUpdater.BufferUpdateListener() {
            // Forwards the updater's percentage unchanged to the Media360Player listener.
            @Override
            public void onBufferUpdated(@NonNull ExoPlayer player, int bufferPercentage) {
                // pass on buffer percentage
                fireOnBufferingUpdated(bufferPercentage);
            }
        });
    }

    /**
     * Sets up an instance of {@link SimpleExoPlayer} with the required renderers
     * @param rendererFactory Rendering factory that contains the {@link com.google.android.exoplayer2.Renderer}s to
     *                        use
     * @return Instance of {@link SimpleExoPlayer}
     */
    @NonNull
    private SimpleExoPlayer createExoPlayer(
            @NonNull RenderersFactory rendererFactory
    ) {
        // DefaultTrackSelector picks tracks automatically. The factory supplies the custom
        // renderers, including ambisonic audio.
        return ExoPlayerFactory.newSimpleInstance(
                rendererFactory, new DefaultTrackSelector()
        );
    }

    /**
     * Triggers the {@link OnBufferingUpdateListener}
     *
     * @param i Buffer percentage
     */
    private void fireOnBufferingUpdated(int i) {
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, i);
        }
    }

    /**
     * Triggers the {@link OnCompletionListener}
     */
    private void fireOnCompletion() {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    /**
     * Triggers the {@link OnErrorListener}
     *
     * @param e Error
     */
    private void fireOnError(@NonNull ExoPlaybackException e) {
        if (mOnErrorListener != null) {
            // ExoPlayer has no equivalent of "extra", so it is always 0.
            mOnErrorListener.onError(this, e.type, 0);
        }
    }

    /**
     * Triggers the {@link OnPreparedListener}
     *
     * @param playWhenReady Whether to play after the media is ready
     */
    private void fireOnMediaPrepared(boolean playWhenReady) {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this, playWhenReady);
        }
    }

    /**
     * Returns a {@link MediaSource} created from a local file path
     *
     * @param path File path
     * @return Media source
     */
    @NonNull
    private MediaSource getMediaSourceFromPath(@NonNull String path) {
        // create data spec from file path
        DataSpec dataSpec = new DataSpec(Uri.parse(path));
        // create file data source from data spec
        FileDataSource fileDataSource = new FileDataSource();

        // open file
        try {
            // An open failure is only printed. The media source is still built, so the failure
            // surfaces later through the player's error callback.
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        // create data source factory
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // Returns the same instance on every call instead of creating a new one.
                return fileDataSource;
            }
        };

        // create new media source
        return new ExtractorMediaSource(
                dataSpec.uri, factory, new DefaultExtractorsFactory(), null, null
        );
    }


    @Override
    public int getAudioSessionId() {
        return mExoPlayer.getAudioSessionId();
    }

    @Override
    public int getCurrentPosition() {
        // ExoPlayer positions are long milliseconds. Narrowing to int is exact only up to 2^31-1
        // ms, about 24.8 days.
        return (int) mExoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return (int) mExoPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Reports the requested play intent, not actual output. It is true while buffering or
        // ended if play was requested.
        return mExoPlayer.getPlayWhenReady();
    }

    @Override
    public void pause() throws IllegalStateException {
        // Only clears playWhenReady. The prepared media and position are kept.
        mExoPlayer.setPlayWhenReady(false);
    }

    /**
     * Asynchronously prepare the player for playback
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        // start buffer updates
        mBufferUpdater.startPublishingBufferUpdates();
        // prep media source for playback
        mExoPlayer.prepare(getMediaSourceFromPath(mDataSourcePath));
    }

    /**
     * Release the player and any underlying resources
     */
    @Override
    public void release() {
        // release player from memory
        mExoPlayer.release();
        // stop buffer updates
        mBufferUpdater.stopPublishingBufferUpdates();
    }

    @Override
    public void seekTo(int i) {
        mExoPlayer.seekTo(i);
    }


    /**
     * The platform values are passed through as-is. ExoPlayer's content type, flag and usage
     * constants are defined with the platform's values.
     */
    @Override
    public void setAudioAttributes(@NonNull AudioAttributes attributes) {
        // translate platform audio attributes to ExoPlayer audio attributes
        com.google.android.exoplayer2.audio.AudioAttributes exoAudioAttributes
                = new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                .setContentType(attributes.getContentType())
                .setFlags(attributes.getFlags())
                .setUsage(attributes.getUsage())
                .build();
        // set ExoPlayer audio attributes
        mExoPlayer.setAudioAttributes(exoAudioAttributes);
    }

    /**
     * @param path Path to local media file
     */
    @Override
    public void setDataSource(@NonNull String path) throws IOException {
        // storing file path for ExoPlayer usage
        mDataSourcePath = path;
    }

    /**
     * Passing null disables the callback. The fire methods check for null before calling.
     */
    @Override
    public void setOnBufferingUpdateListener(@Nullable OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(@Nullable OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(@Nullable OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnPreparedListener(@Nullable OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setSurface(@Nullable Surface surface) {
        // A null surface detaches video output from the player.
        mExoPlayer.setVideoSurface(surface);
    }

    @Override
    public void start() throws IllegalStateException {
        // If called before preparation finishes, playback begins once the player becomes ready.
        mExoPlayer.setPlayWhenReady(true);
    }

    /**
     * Update audio spatialization angles
     *
     * @param azimuth Angle
     * @param elevation Angle
     */
    public void updateAngles(float azimuth, float elevation) {
        // Only steers the ambisonic audio processor. Video rendering is unaffected.
        mRendererFactory.getAmbisonicAudioProcessor().setAngles(azimuth, elevation);
    }
}
