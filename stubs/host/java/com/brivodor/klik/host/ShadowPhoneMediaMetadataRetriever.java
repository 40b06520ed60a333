// Stands in for the phone's media metadata retriever under Robolectric: it reads what it gives
// from the MP4 file's index.
package com.brivodor.klik.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * The size, duration, rotation and location of an MP4 file ({@link PhoneMp4}), at a path or a
 * content URI, and a plain grey frame of the video's size, turned by its rotation (the encoders
 * encode no pixels). A file that is no MP4 fails as on the phone.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowPhoneMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private PhoneMp4 mFile;

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        try {
            mFile = PhoneMp4.read(ReflectionHelpers.<String>getField(dataSource, "dataSource"));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("setDataSource failed", e);
        }
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        PhoneMp4.Track video = mFile.video();
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(mFile.durationUs() / 1000);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null
                        : String.valueOf(video.format.getInteger(MediaFormat.KEY_WIDTH));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null
                        : String.valueOf(video.format.getInteger(MediaFormat.KEY_HEIGHT));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(mFile.rotation);
            case MediaMetadataRetriever.METADATA_KEY_LOCATION:
                return mFile.location;
            default:
                return null;
        }
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        PhoneMp4.Track video = mFile.video();
        if (video == null) {
            return null;
        }
        int width = video.format.getInteger(MediaFormat.KEY_WIDTH);
        int height = video.format.getInteger(MediaFormat.KEY_HEIGHT);
        boolean turned = mFile.rotation % 180 != 0;
        Bitmap frame = Bitmap.createBitmap(turned ? height : width, turned ? width : height,
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
