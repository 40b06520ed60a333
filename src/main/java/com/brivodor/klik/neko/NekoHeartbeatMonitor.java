/*
 * Polls the manager's attach state on a Handler every 500 ms and reports only the changes to a
 * listener. Each tick compares the last seen state with the current one, fires attach or detach,
 * and then reposts itself. startHeartbeat therefore begins a loop that runs until stopHeartbeat
 * removes the pending tick, and the callbacks run on the handler's thread.
 */
package com.brivodor.klik.neko;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class NekoHeartbeatMonitor {

    private static final String TAG = "KLIK>NekoHeartBeat";

    /**
     * This is the delay between ticks in milliseconds, as passed to postDelayed.
     */
    private static final long HEARTBEAT_INTERVAL = 500;

    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            // Locking on the runnable serializes a tick with start and stop. Because of this,
            // stopHeartbeat cannot be undone by a tick that reposts itself after the removal.
            synchronized (mHeartbeat) {
                // mIsAttached starts false and is never reset by stop, so the first tick that
                // finds the manager attached fires onNekoAttached.
                final boolean wasAttached = mIsAttached.get();
                final boolean isAttached = isAttached();
                if (!isAttached && wasAttached) {
                    mIsAttached.set(false);
                    Log.i(TAG, "heartbeat lost - shut down neko");
                    onNekoDetached();
                } else if (isAttached && !wasAttached) {
                    mIsAttached.set(true);
                    onNekoAttached();
                }
                // The runnable reposts itself even after a change is reported, so polling
                // continues through attach and detach alike.
                postHeartbeatRunnable(HEARTBEAT_INTERVAL);
            }
        }
    };

    @NonNull
    private final AtomicBoolean mIsAttached = new AtomicBoolean(false);
    @NonNull
    private final Handler mHandler;
    @NonNull
    private final NekoManager mNekoManager;

    @Nullable
    private OnNekoAttachStateListener mAttachListener = null;

    public NekoHeartbeatMonitor(@NonNull NekoManager nekoManager, @NonNull Handler handler) {
        mNekoManager = nekoManager;
        mHandler = handler;
    }

    private void onNekoAttached() {
        if (mAttachListener != null) {
            mAttachListener.onNekoAttached(this);
        }
    }

    private void onNekoDetached() {
        if (mAttachListener != null) {
            mAttachListener.onNekoDetached(this);
        }
    }

    private void postHeartbeatRunnable(long delay) {
        // Removing before posting keeps at most one tick pending, so calling startHeartbeat twice
        // does not double the polling rate.
        mHandler.removeCallbacks(mHeartbeat);
        mHandler.postDelayed(mHeartbeat, delay);
    }

    public boolean isAttached() {
        return mNekoManager.isAttached();
    }

    public void setOnNekoAttachStateListener(@Nullable OnNekoAttachStateListener listener) {
        // The listener is read on the handler's thread at each change. Setting it to null silences
        // the reports without stopping the polling.
        mAttachListener = listener;
    }

    public void startHeartbeat() {
        synchronized (mHeartbeat) {
            postHeartbeatRunnable(0);
        }
    }

    public void stopHeartbeat() {
        synchronized (mHeartbeat) {
            mHandler.removeCallbacks(mHeartbeat);
        }
    }

    public interface OnNekoAttachStateListener {
        @WorkerThread
        void onNekoAttached(@NonNull NekoHeartbeatMonitor heartbeatMonitor);

        @WorkerThread
        void onNekoDetached(@NonNull NekoHeartbeatMonitor heartbeatMonitor);
    }
}
