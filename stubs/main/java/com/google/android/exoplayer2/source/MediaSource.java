// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.source.MediaSource),
// written for this app's callers only.
package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Media for a player to prepare.
 */
public interface MediaSource {

    /**
     * Stand-in only: the location the player hands to MediaPlayer, or null if there is none.
     */
    Uri getUri();
}
