// Small stand-in for the ExoPlayer 2.5 API
// (com.google.android.exoplayer2.trackselection.DefaultTrackSelector), written for this app's
// callers only.
package com.google.android.exoplayer2.trackselection;

/**
 * The default track selection: MediaPlayer's own choice of video and audio track.
 */
public final class DefaultTrackSelector extends TrackSelector {
}
