// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.ExoPlayer), written for
// this app's callers only; playback is handed to android.media.MediaPlayer by SimpleExoPlayer.
package com.google.android.exoplayer2;

/**
 * A player that reports its playback state as one of the STATE_* constants.
 */
public interface ExoPlayer {

    /** Nothing is prepared, or preparation failed. */
    int STATE_IDLE = 1;
    /** Preparing or seeking; playback cannot run yet. */
    int STATE_BUFFERING = 2;
    /** Prepared; playback runs while playWhenReady is set. */
    int STATE_READY = 3;
    /** Playback reached the end of the media. */
    int STATE_ENDED = 4;

    /**
     * @return how much of the media is buffered, 0 to 100.
     */
    int getBufferedPercentage();
}
