// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.upstream.DataSource),
// written for this app's callers only.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * A source of media data.
 */
public interface DataSource {

    /**
     * Builds data sources.
     */
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * @return the number of bytes that can be read
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Closes the source; {@link #getUri()} then returns null.
     */
    void close() throws IOException;

    /**
     * @return the Uri of the opened data, or null if nothing is open
     */
    Uri getUri();
}
