// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.upstream.DataSpec),
// written for this app's callers only.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/**
 * Names the data to open: the whole resource at a Uri.
 */
public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
