/*
 * Lights the selfie flash view and, after a fixed delay, runs a caller's runnable on the main
 * thread; reset turns the view off and cancels whatever is still queued.
 */
package com.brivodor.klik;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.brivodor.klik.ui.SelfieFlashView;

public class SelfieFlashController {
    private static final long SELFIE_DELAY_MILLIS = 400;

    private final SelfieFlashView mSelfieFlashView;
    private final Handler mForegroundHandler = new Handler(Looper.getMainLooper());

    public SelfieFlashController(@NonNull SelfieFlashView selfieFlashView) {
        mSelfieFlashView = selfieFlashView;
    }

    public void captureStart(@Nullable Runnable runnable) {
        mSelfieFlashView.showSelfieFlash(true);
        // The runnable runs 400 ms later on the main looper, so a reset before then stops it from
        // ever running.
        mForegroundHandler.postDelayed(runnable, SELFIE_DELAY_MILLIS);
    }

    @UiThread
    public void reset() {
        mSelfieFlashView.showSelfieFlash(false);
        // Passing null clears every pending callback and message on this handler, not just the
        // last runnable posted.
        mForegroundHandler.removeCallbacksAndMessages(null);
    }
}
