// Small stand-in for the ExoPlayer 2.5 API
// (com.google.android.exoplayer2.upstream.FileDataSource), written for this app's callers only.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A data source for a local file.
 * <p>
 * In the stand-in MediaPlayer reads the file itself, so opening checks that the file can be read
 * and takes its length, without keeping it open.
 */
public final class FileDataSource implements DataSource {

    /**
     * Thrown when the file cannot be opened.
     */
    public static final class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private Uri mUri;

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try (RandomAccessFile file = new RandomAccessFile(dataSpec.uri.getPath(), "r")) {
            long length = file.length();
            mUri = dataSpec.uri;
            return length;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() throws FileDataSourceException {
        mUri = null;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
