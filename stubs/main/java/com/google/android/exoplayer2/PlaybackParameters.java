// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.PlaybackParameters):
// only the type, as it appears in Player.EventListener.
package com.google.android.exoplayer2;

/**
 * Playback speed and pitch. The stand-in player always plays at normal speed and never reports it.
 */
public final class PlaybackParameters {
}
