/*
 * Cycles through a list of capture-delay options from resources and shows the matching icon in an
 * optional ImageView, with each tap advancing to the next option and wrapping around. startTimer
 * posts a runnable on the main looper that runs after the selected number of seconds and reports
 * the start. When the runnable fires, stopTimer reports the end, while cancel removes the pending
 * runnable and reports a cancellation. The AtomicBoolean running flag decides which one notifies:
 * only the call that flips it from true does.
 */
package com.brivodor.klik;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Manages the state of the cycling capture timer in klik
 * Provides APIs for starting/stopping the timer and configuring it
 * Provides a {@link TimerListener} for reacting to the timer being
 * started, ended or canceled
 */
public class CaptureTimerCoordinator {


    public interface TimerListener {

        void onCaptureTimerCanceled(@NonNull CaptureTimerCoordinator tc);

        void onCaptureTimerEnded(@NonNull CaptureTimerCoordinator tc);

        void onCaptureTimerStarted(@NonNull CaptureTimerCoordinator tc);

    }

    /**
     * Delay in seconds for each option, read through mTimerIndex; mTimerIcons is read through the
     * same index, so it must be at least as long.
     */
    private final int[] mTimerOptions;
    private final int[] mTimerIcons;
    private final Handler mHandler;

    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            stopTimer();
        }
    };

    private final AtomicBoolean mTimerRunning;
    private @Nullable TimerListener mListener = null;
    private @Nullable ImageView mTimer;

    private int mTimerIndex = 0;

    private boolean mEnabled = true;

    CaptureTimerCoordinator(@NonNull Context context) {
        Resources res = context.getResources();

        mTimerOptions = res.getIntArray(R.array.timer_options);
        mTimerIcons = getTimerIcons(res);

        mTimerRunning = new AtomicBoolean(false);
        // Main looper, so the delayed runnable, and the end notification it sends, run on the main
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @DrawableRes
    private int[] getTimerIcons(@NonNull Resources res) {
        TypedArray arr = res.obtainTypedArray(R.array.timer_icons);

        int size = arr.length();
        int[] icons = new int[size];
        for (int i = 0; i < size; i++) {
            icons[i] = arr.getResourceId(i, R.drawable.ic_timer_off);
        }

        arr.recycle();

        return icons;
    }

    private void nextTimerOption() {
        // Example: with 3 options and an index of 2, (2 + 1) % 3 = 0 wraps back to the first
        // option.
        mTimerIndex = (mTimerIndex + 1) % mTimerOptions.length;
        updateTimerIcon();
    }

    private void removeTimerCallback() {
        mHandler.removeCallbacks(mTimerRunnable);
    }

    private void stopTimer() {
        // getAndSet makes sure the end is reported only when the timer was running, and only once.
        if (mTimerRunning.getAndSet(false) && mListener != null) {
            mListener.onCaptureTimerEnded(this);
        }
    }

    private void updateTimerIcon() {
        if (mTimer != null) {
            mTimer.setImageResource(mTimerIcons[mTimerIndex]);
        }
    }

    private final View.OnClickListener mTimerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            nextTimerOption();
        }
    };

    public void cancel() {
        // Does nothing, and notifies no one, when the timer is not running.
        if (mTimerRunning.getAndSet(false)) {
            removeTimerCallback();
            if (mListener != null) {
                mListener.onCaptureTimerCanceled(this);
            }
        }
    }

    int getTimerDelay() {
        return mTimerOptions[mTimerIndex];
    }

    void hideTimer() {
        if (mTimer != null) {
            mTimer.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    boolean isRunning() {
        return mTimerRunning.get();
    }

    void resetTimerIcon() {
        mTimerIndex = 0;
        updateTimerIcon();
    }

    public void setEnabled(boolean isEnable) {
        mEnabled = isEnable;
    }

    void setTimerIconView(@Nullable ImageView view) {
        mTimer = view;

        if (mTimer != null) {
            mTimer.setOnClickListener(mTimerClickListener);
        }

        updateTimerIcon();
    }

    void setTimerListener(@Nullable TimerListener listener) {
        mListener = listener;
    }

    void showTimer() {
        if (mTimer != null) {
            mTimer.setVisibility(View.VISIBLE);
        }
    }

    void startTimer() {
        // Drops any earlier pending runnable, so a restart never leaves two runnables queued.
        removeTimerCallback();

        int timerDelay = getTimerDelay();
        // An option of 0 starts nothing and notifies no one.
        if (timerDelay > 0) {
            mTimerRunning.set(true);
            if (mListener != null) {
                mListener.onCaptureTimerStarted(this);
            }

            // Example: an option of 3 posts the runnable 3000 ms ahead.
            mHandler.postDelayed(
                    mTimerRunnable,
                    TimeUnit.SECONDS.toMillis(timerDelay));
        }

    }
}
