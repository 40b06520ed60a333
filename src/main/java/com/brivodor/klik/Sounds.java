package com.brivodor.klik;

import android.media.MediaActionSound;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the system camera sounds (MediaActionSound ids). All of them are loaded up front so the
 * first play is not delayed.
 */
public class Sounds {
    private static final String TAG = "KLIK>Sounds";

    /** Where MediaActionSound finds START_VIDEO_RECORDING, newest location first. */
    private static final String[] RECORD_SOUND_FILES = {
            "/product/media/audio/ui/VideoRecord.ogg",
            "/system/media/audio/ui/VideoRecord.ogg"
    };
    /** Used when the record sound's file cannot be measured. */
    private static final int DEFAULT_RECORD_SOUND_LENGTH_MS = 500;

    /** Measured once: the sound's file does not change while the app runs. */
    private static int sRecordSoundLength = -1;

    private final MediaActionSound mSound = new MediaActionSound();

    public Sounds() {
        mSound.load(MediaActionSound.SHUTTER_CLICK);
        mSound.load(MediaActionSound.START_VIDEO_RECORDING);
        mSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    public void play(int id) {
        mSound.play(id);
    }

    /**
     * The length of the start-recording sound in ms, so recording can start after it has played.
     */
    public int getRecordSoundLength() {
        if (sRecordSoundLength < 0) {
            sRecordSoundLength = readRecordSoundLength();
        }
        return sRecordSoundLength;
    }

    public void release() {
        mSound.release();
    }

    private static int readRecordSoundLength() {
        for (String path : RECORD_SOUND_FILES) {
            if (!new File(path).exists()) {
                continue;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String duration = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    return Integer.parseInt(duration);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Cannot read the length of " + path, e);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    Log.w(TAG, "Cannot release the retriever", e);
                }
            }
        }
        return DEFAULT_RECORD_SOUND_LENGTH_MS;
    }
}
