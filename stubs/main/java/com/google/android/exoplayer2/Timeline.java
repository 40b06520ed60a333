// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.Timeline): only the
// type, as it appears in Player.EventListener.
package com.google.android.exoplayer2;

/**
 * The structure of the media. The stand-in player plays a single file and never reports one.
 */
public final class Timeline {
}
