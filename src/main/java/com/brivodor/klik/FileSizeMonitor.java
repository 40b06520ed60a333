package com.brivodor.klik;

import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Continually run in the background thread to check whether a file exceeds maximum size and necessary callbacks.
 */
public class FileSizeMonitor {
    public interface OnFileSizeExceededListener {
        /**
         * Notify when the max file size is exceeded. Run in worker thread.
         */
        @WorkerThread
        void onFileSizeExceeded(@NonNull FileSizeMonitor monitor, @NonNull String filePath);
    }

    private static final long PERIODIC_QUERY_MILLIS = TimeUnit.SECONDS.toMillis(5L);

    @NonNull
    private final String mFilePath;
    @NonNull
    private final File mTargetFile;
    @NonNull
    private final Handler mBackgroundHandler;
    private final long mMaxSizeInBytes;
    @NonNull
    private final AtomicBoolean mIsPosted = new AtomicBoolean(false);
    @Nullable
    private OnFileSizeExceededListener mListener = null;
    private final Runnable mQueryFileSizeRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before the listener fires so that startMonitoring can post again. Once
            // the limit is hit, the runnable no longer reschedules itself.
            // With no listener set, a reached limit does not stop polling. The check keeps
            // repeating every 5 seconds.
            if (isFileSizeExceeded() && mListener != null) {
                mIsPosted.set(false);
                mListener.onFileSizeExceeded(FileSizeMonitor.this, mFilePath);
            } else {
                synchronized (mIsPosted) {
                    if (mIsPosted.get()) {
                        postFileSizeQueryRunnableDelayed();
                    }
                }
            }
        }
    };

    public FileSizeMonitor(@NonNull final String filePath, @NonNull Handler backgroundHandler, long maxSizeInBytes) {
        mFilePath = filePath;
        mTargetFile = new File(filePath);
        mBackgroundHandler = backgroundHandler;
        mMaxSizeInBytes = maxSizeInBytes;
    }

    @AnyThread
    private void cancel() {
        synchronized (mIsPosted) {
            mIsPosted.set(false);
            mBackgroundHandler.removeCallbacks(mQueryFileSizeRunnable);
        }
    }

    @WorkerThread
    private boolean isFileSizeExceeded() {
        // Reaching the limit counts as exceeded. A missing file has length 0, so it only trips
        // when the maximum is 0 or less.
        return mTargetFile.length() >= mMaxSizeInBytes;
    }

    @AnyThread
    private void postFileSizeQueryRunnableDelayed() {
        synchronized (mIsPosted) {
            mIsPosted.set(true);
            mBackgroundHandler.removeCallbacks(mQueryFileSizeRunnable);
            mBackgroundHandler.postDelayed(mQueryFileSizeRunnable, PERIODIC_QUERY_MILLIS);
        }
    }

    @MainThread
    public void setOnFileSizeExceededListener(@Nullable OnFileSizeExceededListener listener) {
        mListener = listener;
    }

    @MainThread
    public void startMonitoring() {
        // Skips posting when a check is already pending, so repeated starts do not double the
        // polling rate.
        if (!mIsPosted.get()) {
            postFileSizeQueryRunnableDelayed();
        }
    }

    @MainThread
    public void stopMonitoring() {
        cancel();
    }
}
