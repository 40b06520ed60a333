// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.ExoPlayerFactory),
// written for this app's callers only.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * Builds players.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Builds a player whose listeners are called on the calling thread's looper (the main looper
     * if the thread has none). MediaPlayer picks the tracks itself, so the track selector is only
     * accepted.
     */
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory,
            TrackSelector trackSelector) {
        return new SimpleExoPlayer(renderersFactory);
    }
}
