// Small stand-in for the ExoPlayer 2.5 API
// (com.google.android.exoplayer2.source.TrackGroupArray): only the type, as it appears in
// Player.EventListener.
package com.google.android.exoplayer2.source;

/**
 * The tracks of the media. MediaPlayer selects tracks itself, so the stand-in never reports them.
 */
public final class TrackGroupArray {
}
