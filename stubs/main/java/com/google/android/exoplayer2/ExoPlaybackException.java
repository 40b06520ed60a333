// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.ExoPlaybackException),
// written for this app's callers only.
package com.google.android.exoplayer2;

/**
 * A playback failure, reported through {@link Player.EventListener#onPlayerError}.
 */
public final class ExoPlaybackException extends Exception {

    /** The media could not be opened or read. */
    public static final int TYPE_SOURCE = 0;
    /** The media was read but could not be decoded or played. */
    public static final int TYPE_RENDERER = 1;

    /** What failed: {@link #TYPE_SOURCE} or {@link #TYPE_RENDERER}. */
    public final int type;

    ExoPlaybackException(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }
}
