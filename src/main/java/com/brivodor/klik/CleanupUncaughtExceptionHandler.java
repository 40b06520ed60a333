/*
 * Installs a process-wide default uncaught-exception handler that first runs a cleanup Runnable
 * and then passes the crash on to the default handler that was in place when this object was
 * built.
 */
package com.brivodor.klik;

import android.support.annotation.NonNull;
import android.util.Log;

public class CleanupUncaughtExceptionHandler {

    private static final String TAG = "KLIK>CleanupHandler";

    private final Runnable mRunnable;
    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    private boolean mIsAttached = false;

    private Thread.UncaughtExceptionHandler mStopRecordingExceptionHandler =
       new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // Exceptions thrown by the cleanup are logged and swallowed; the finally block
                // still hands the original exception to the earlier handler.
                mRunnable.run();
            } catch (Exception e) {
                Log.v(TAG, "Exception thrown during cleanup: " + e);
            } finally {
                mDefaultExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    public CleanupUncaughtExceptionHandler(@NonNull Runnable callback) {
        mRunnable = callback;
        // Captured at construction, so detach restores this handler even if another one was
        // installed in between.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void attach() {
        Thread.setDefaultUncaughtExceptionHandler(mStopRecordingExceptionHandler);
        mIsAttached = true;
    }

    public void detach() {
        Thread.setDefaultUncaughtExceptionHandler(mDefaultExceptionHandler);
        mIsAttached = false;
    }

    public boolean isAttached() {
        return mIsAttached;
    }
}
