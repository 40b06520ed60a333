// Small stand-in for the ExoPlayer 2.5 API
// (com.google.android.exoplayer2.source.ExtractorMediaSource), written for this app's callers
// only.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Media in a container file at a Uri. The stand-in player hands the Uri to MediaPlayer, which
 * loads and demuxes the file itself; load errors reach the app through the player's
 * onPlayerError.
 */
public final class ExtractorMediaSource implements MediaSource {

    /**
     * Listener for load errors. The stand-in reports them through the player only.
     */
    public interface EventListener {
    }

    private final Uri mUri;

    /**
     * @param uri the media, or null if it could not be opened
     * @param dataSourceFactory unused by the stand-in: MediaPlayer reads the file
     * @param extractorsFactory unused by the stand-in: MediaPlayer demuxes the file
     * @param eventHandler unused by the stand-in, may be null
     * @param eventListener unused by the stand-in, may be null
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler,
            EventListener eventListener) {
        mUri = uri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
