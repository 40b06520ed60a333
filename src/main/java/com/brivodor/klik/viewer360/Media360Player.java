package com.brivodor.klik.viewer360;

import android.media.AudioAttributes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.io.IOException;

/**
 * A video player for the 360 viewer, shaped like {@link android.media.MediaPlayer}: set a data
 * source, prepare asynchronously, then start once prepared. Times are in milliseconds.
 */
public interface Media360Player {

    int getAudioSessionId();

    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    void pause();

    void prepareAsync();

    void release();

    void seekTo(int ms);

    void setAudioAttributes(@NonNull AudioAttributes attributes);

    void setDataSource(@NonNull String path) throws IOException;

    void setOnBufferingUpdateListener(@Nullable OnBufferingUpdateListener listener);

    void setOnCompletionListener(@Nullable OnCompletionListener listener);

    void setOnErrorListener(@Nullable OnErrorListener listener);

    void setOnPreparedListener(@Nullable OnPreparedListener listener);

    void setSurface(@Nullable Surface surface);

    void start();

    interface OnPreparedListener {
        /**
         * @param playWhenReady whether playback was already requested
         */
        void onPrepared(@NonNull Media360Player player, boolean playWhenReady);
    }

    interface OnErrorListener {
        /**
         * @return whether the error was handled
         */
        boolean onError(@NonNull Media360Player player, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        /**
         * @param percent how much of the media is buffered, 0 to 100
         */
        void onBufferingUpdate(@NonNull Media360Player player, int percent);
    }

    interface OnCompletionListener {
        void onCompletion(@NonNull Media360Player player);
    }
}
