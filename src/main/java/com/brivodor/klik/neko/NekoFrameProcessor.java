package com.brivodor.klik.neko;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brivodor.klik.viewer360.NativeWebcam;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon thread at top priority. It connects to the webcam, then pulls frames and hands the Y and
 * UV buffers to the listener until stopped or failed. A Thread starts only once, so each run needs
 * a new instance.
 */
class NekoFrameProcessor extends Thread {

    private static final String TAG = "KLIK>NekoFrameProcessor";

    /**
     * One counter caps both phases. Connecting gives up on the 25th try, after 24 sleeps of 500
     * ms, about 12 s. Frame reading stops after 25 failed reads in a row.
     */
    private static final int MAX_FRAME_REQUEST_ATTEMPTS = 25;

    private final AtomicInteger mFrameRequestAttempts = new AtomicInteger(0);
    @NonNull
    private final NativeWebcam mNativeWebcam;
    @NonNull
    private final AtomicBoolean mStopped;
    @NonNull
    private final AtomicBoolean mStopping;

    @Nullable
    private YUVBufferUpdateListener mListener = null;

    public NekoFrameProcessor(@NonNull NativeWebcam nativeWebcam) {
        mNativeWebcam = nativeWebcam;
        mStopped = new AtomicBoolean();
        mStopping = new AtomicBoolean();
        setPriority(Thread.MAX_PRIORITY);
        setDaemon(true);
    }

    /**
     * Synchronized with the setter, so the listener cannot be swapped during a callback. The
     * listener runs on this thread.
     */
    @AnyThread
    private synchronized void dispatchBuffersUpdated(@Nullable ByteBuffer yBuffer,
            @Nullable ByteBuffer uvBuffer) {
        if (mListener != null) {
            mListener.onYUVBuffersUpdated(yBuffer, uvBuffer);
        }
    }

    private void dispatchFrameProcessFailed() {
        // The listener is read under the lock but called outside it, because the manager's
        // listener takes the manager's lock, which is held while it clears this listener.
        final YUVBufferUpdateListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onFrameProcessFailed();
        }
    }

    public boolean isRunning() {
        // Returns false when the thread is dead, or when run has left its loops.
        return isAlive() && !mStopped.get();
    }

    public void resetAttempts() {
        mFrameRequestAttempts.set(0);
    }

    @Override
    public void run() {
        mStopped.set(false);
        mStopping.set(false);

        boolean failed = false;
        boolean cameraAttached = true;

        // Spin until we either connect to a native webcam or a failure
        // has occurred
        while (!mStopping.get() && cameraAttached) {
            cameraAttached = mNativeWebcam.isCameraAttached();
            // bail early if the camera isn't attached
            if (!cameraAttached) {
                break;
            }
            // attempt to connect to a native webcam
            mNativeWebcam.connect();
            // once connected, move on to reading frames
            if (mNativeWebcam.isCameraConnected()) {
                // The counter is not cleared here, so connect retries count toward the frame-read
                // limit until the first good frame.
                break;
            }
            // unable to attach to the web cam, wait and then attempt again
            if (mFrameRequestAttempts.incrementAndGet() < MAX_FRAME_REQUEST_ATTEMPTS) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    // ignored, the next attempt follows right away
                }
            } else {
                Log.w(TAG, "Unable to connect to native webcam: " + mFrameRequestAttempts);
                failed = true;
                break;
            }
        }

        try {
            // while not terminating via calling thread, failure, or camera disconnect
            while (!mStopping.get() && cameraAttached && !failed) {
                // if the camera is connected, attempt to read a frame
                if (mNativeWebcam.isCameraConnected()) {
                    // A result above 0 means a frame was read. Success clears the counter, so the
                    // limit counts only consecutive failures.
                    if (mNativeWebcam.getFrame() > 0) {
                        // frame obtained successfully
                        resetAttempts();
                        dispatchBuffersUpdated(mNativeWebcam.getYBuffer(),
                                mNativeWebcam.getUVBuffer());
                    } else {
                        // unable to obtain frame, monitor the frame request attempts, terminate
                        // if the frame request has failed too many times
                        Log.w(TAG, "Unable to obtain frame, attempt: " + mFrameRequestAttempts);
                        if (mFrameRequestAttempts.incrementAndGet() >= MAX_FRAME_REQUEST_ATTEMPTS) {
                            failed = true;
                            break;
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            // reading from the native webcam failed, treat it as a processing failure
            Log.w(TAG, "IllegalStateException attempting to parse frame from NativeWebcam");
            failed = true;
        }

        // Set before the failure callback, so a listener that checks isRunning no longer sees an
        // active loop.
        mStopped.set(true);

        if (failed) {
            // The count is cleared before notifying, so the next connection attempt starts from
            // zero.
            resetAttempts();
            dispatchFrameProcessFailed();
        }
    }

    @AnyThread
    public synchronized void setYUVBufferUpdateListener(@Nullable YUVBufferUpdateListener listener) {
        mListener = listener;
    }

    public void stopProcessing() {
        mStopping.set(true);
    }

    interface YUVBufferUpdateListener {
        void onFrameProcessFailed();

        void onYUVBuffersUpdated(@Nullable ByteBuffer yBuffer, @Nullable ByteBuffer uvBuffer);
    }
}
