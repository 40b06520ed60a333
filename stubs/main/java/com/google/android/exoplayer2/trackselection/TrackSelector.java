// Small stand-in for the ExoPlayer 2.5 API
// (com.google.android.exoplayer2.trackselection.TrackSelector): only the type, as a parameter of
// ExoPlayerFactory.
package com.google.android.exoplayer2.trackselection;

/**
 * Selects the tracks a player plays. In the stand-in, MediaPlayer selects them itself.
 */
public abstract class TrackSelector {
}
