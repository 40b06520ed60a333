// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.Player), written for
// this app's callers only.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Holds the listener interface of a player.
 */
public interface Player {

    /**
     * Player events, delivered on the thread that created the player.
     */
    interface EventListener {

        void onLoadingChanged(boolean isLoading);

        /**
         * @param playWhenReady whether playback runs as soon as the player is ready
         * @param playbackState one of the {@link ExoPlayer} STATE_* constants
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        void onPlayerError(ExoPlaybackException error);

        void onRepeatModeChanged(int repeatMode);

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
    }
}
