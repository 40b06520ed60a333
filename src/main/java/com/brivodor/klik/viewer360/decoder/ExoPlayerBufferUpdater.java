package com.brivodor.klik.viewer360.decoder;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Publishes the buffered percentage of an {@link ExoPlayer}, which has no buffering callback of its
 * own, by polling it every {@link #UPDATE_INTERVAL_MS} while publishing is on. The listener is
 * called on the looper of the thread that created the updater.
 */
public class ExoPlayerBufferUpdater {

    private static final long UPDATE_INTERVAL_MS = 500;

    private final ExoPlayer mPlayer;
    private final Handler mHandler;
    @Nullable private BufferUpdateListener mListener;
    private boolean mPublishing = false;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onBufferUpdated(mPlayer, mPlayer.getBufferedPercentage());
            }
            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public ExoPlayerBufferUpdater(@NonNull ExoPlayer player) {
        mPlayer = player;
        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public void setBufferingUpdateListener(@Nullable BufferUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Starts publishing, with a first update at once. Does nothing if already publishing.
     */
    public void startPublishingBufferUpdates() {
        if (!mPublishing) {
            mPublishing = true;
            mHandler.post(mUpdate);
        }
    }

    /**
     * Stops publishing. Does nothing if not publishing.
     */
    public void stopPublishingBufferUpdates() {
        if (mPublishing) {
            mPublishing = false;
            mHandler.removeCallbacks(mUpdate);
        }
    }

    public interface BufferUpdateListener {
        void onBufferUpdated(@NonNull ExoPlayer player, int bufferPercentage);
    }
}
