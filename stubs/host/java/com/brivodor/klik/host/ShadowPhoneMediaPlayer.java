// Stands in for the phone's media player under Robolectric: Robolectric's player, which plays a
// source for the duration it knows, learns that duration from the MP4 file itself.
package com.brivodor.klik.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * A source that a test gave no media info plays for the duration of its MP4 file
 * ({@link PhoneMp4}), at a path or a content URI.
 */
@Implements(MediaPlayer.class)
public class ShadowPhoneMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            try {
                PhoneMp4 file =
                        PhoneMp4.read(ReflectionHelpers.<String>getField(dataSource, "dataSource"));
                addMediaInfo(dataSource, new MediaInfo((int) (file.durationUs() / 1000), 0));
            } catch (IOException | RuntimeException e) {
                // Not a playable file: Robolectric's player refuses the source.
            }
        }
        super.doSetDataSource(dataSource);
    }
}
