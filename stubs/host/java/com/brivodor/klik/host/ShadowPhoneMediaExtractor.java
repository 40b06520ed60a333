// Stands in for the phone's media extractor under Robolectric: it reads the tracks and samples of
// an MP4 file through the file's index.
package com.brivodor.klik.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * The tracks of an MP4 file ({@link PhoneMp4}) and the samples of the selected track, in order,
 * with their times. Every sample is a sync sample, as the files here have no sync sample table.
 */
@Implements(MediaExtractor.class)
public class ShadowPhoneMediaExtractor {
    private String mPath;
    private PhoneMp4 mFile;
    private PhoneMp4.Track mTrack;
    private int mTrackIndex = -1;
    private int mSample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        mFile = PhoneMp4.read(path);
        mPath = path;
    }

    @Implementation
    protected int getTrackCount() {
        return mFile.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mFile.tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        mTrack = mFile.tracks.get(index);
        mTrackIndex = index;
        mSample = 0;
    }

    /**
     * Goes to the last sample at or before the time, or to the closer one after it. Without a
     * selected track there is nothing to seek.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (mTrack == null) {
            return;
        }
        int sample = 0;
        while (sample + 1 < mTrack.timesUs.size() && mTrack.timesUs.get(sample + 1) <= timeUs) {
            sample++;
        }
        if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && sample + 1 < mTrack.timesUs.size()
                && mTrack.timesUs.get(sample + 1) - timeUs < timeUs - mTrack.timesUs.get(sample)) {
            sample++;
        }
        mSample = sample;
    }

    @Implementation
    protected boolean advance() {
        if (mTrack == null || mSample >= mTrack.sizes.size()) {
            return false;
        }
        mSample++;
        return mSample < mTrack.sizes.size();
    }

    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        if (getSampleTrackIndex() < 0) {
            return -1;
        }
        int size = mTrack.sizes.get(mSample).intValue();
        byteBuf.clear().position(offset);
        byteBuf.limit(offset + size);
        try (RandomAccessFile file = new RandomAccessFile(mPath, "r")) {
            file.getChannel().read(byteBuf, mTrack.offsets.get(mSample));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the sample", e);
        }
        byteBuf.position(offset);
        return size;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return mTrack != null && mSample < mTrack.sizes.size() ? mTrackIndex : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return getSampleTrackIndex() < 0 ? -1 : mTrack.timesUs.get(mSample);
    }

    @Implementation
    protected int getSampleFlags() {
        return getSampleTrackIndex() < 0 ? -1 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }
}
