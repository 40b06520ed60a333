/*
 * Runs a 30-second warning on the shutter button: a red ArcDrawable, set as the button's
 * foreground, sweeps from 0 to 360 degrees while a CountDownView shows the whole seconds left.
 * startCountDown shows both views, drops any running animator and starts a new ObjectAnimator on
 * the arc's SWEEP_ANGLE property. When that animator ends, release hides the visuals and the
 * registered listener hears onCountDownComplete. Callers can also call release directly to stop
 * the countdown and clear the arc and counter.
 */
package com.brivodor.klik.thermal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brivodor.klik.R;
import com.brivodor.klik.ui.ArcDrawable;
import com.brivodor.klik.ui.CountDownView;

import java.util.concurrent.TimeUnit;

/**
 * Coordinates the 30 second countdown that's displayed on the shutter button when the device
 * is in a very high temperature state.
 */
public class ThermalWarningCountDownCoordinator {

    /**
     * Callback for the end of a countdown; it is set through setCountDownCompleteListener and may
     * be null.
     */
    public interface CountDownCompleteListener {
        void onCountDownComplete(@NonNull ThermalWarningCountDownCoordinator coordinator);

        void onCountDownCancel(@NonNull ThermalWarningCountDownCoordinator coordinator);
    }

    private static final boolean DEBUG = false;

    private static final float START_SWEEP_ANGLE = 0;
    private static final float END_SWEEP_ANGLE = 360;

    /**
     * Over 30000 ms the arc grows by 12 degrees per second.
     */
    private static final long COUNTDOWN_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * One drawable is reused across countdowns; only its sweep angle is animated.
     */
    private ArcDrawable mArcDrawable;
    /**
     * Null when no countdown has been started since the last cancel.
     */
    private ObjectAnimator mCountDownAnimator;
    private View mShutterButton;
    private CountDownView mCountDownView;

    private CountDownCompleteListener mCountDownCompleteListener;

    public ThermalWarningCountDownCoordinator(@NonNull View shutterButton,
                                              @NonNull CountDownView countDownView) {
        mCountDownAnimator = null;
        mCountDownCompleteListener = null;

        Context context = shutterButton.getContext();
        mArcDrawable = new ArcDrawable(context);
        mArcDrawable.setColor(ContextCompat.getColor(context, R.color.arc_drawable_red));

        mShutterButton = shutterButton;
        mCountDownView = countDownView;
    }

    /**
     * Listeners are removed before cancelling because Animator.cancel also dispatches
     * onAnimationEnd; without this, stopping a countdown would run the end handler and report
     * completion.
     */
    private void cancel() {
        if (null != mCountDownAnimator) {
            mCountDownAnimator.removeAllListeners();
            mCountDownAnimator.cancel();
            mCountDownAnimator = null;
        }
    }

    /**
     * @return true, if the countdown animator is running.
     */
    public boolean isCountingDown() {
        return null != mCountDownAnimator && mCountDownAnimator.isRunning();
    }

    /**
     * Cancels the countdown, and removes the countdown arc around the shutter button.
     */
    public void release() {
        cancel();
        mCountDownView.setVisibility(View.INVISIBLE);
        mShutterButton.setForeground(null);
    }

    /**
     * Set the listener that will be notified if the countdown completed or was cancelled.
     *
     * @param listener listener.
     */
    public void setCountDownCompleteListener(@Nullable CountDownCompleteListener listener) {
        mCountDownCompleteListener = listener;
    }

    /**
     * Starts the countdown.
     */
    public void startCountDown() {
        // Calling this while a countdown runs restarts it from 30 seconds, and the old animator is
        // dropped without notifying the listener.
        mCountDownView.setVisibility(View.VISIBLE);
        mShutterButton.setForeground(mArcDrawable);

        cancel();

        final long duration = COUNTDOWN_DURATION_MILLIS;
        // Seeds the display with 30 before the first animation frame arrives.
        mCountDownView.setSecondsRemaining(TimeUnit.MILLISECONDS.toSeconds(duration));

        mCountDownAnimator = ObjectAnimator.ofFloat(mArcDrawable,
                ArcDrawable.SWEEP_ANGLE,
                START_SWEEP_ANGLE,
                END_SWEEP_ANGLE);

        mCountDownAnimator.setDuration(duration);
        mCountDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                long finishTime = animator.getCurrentPlayTime();
                // Seconds are truncated: at 100 ms of play time 29900 ms remain, shown as 29, so
                // the display drops from 30 to 29 right after the start.
                long timeRemainingMillis = duration - finishTime;
                long secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(timeRemainingMillis);
                mCountDownView.setSecondsRemaining(secondsRemaining);
            }
        });

        mCountDownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                if (null != mCountDownCompleteListener) {
                    mCountDownCompleteListener.onCountDownCancel(
                            ThermalWarningCountDownCoordinator.this);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // release runs first, so the listener already sees the views hidden and
                // isCountingDown returning false.
                release();

                if (null != mCountDownCompleteListener) {
                    mCountDownCompleteListener.onCountDownComplete(
                            ThermalWarningCountDownCoordinator.this);
                }
            }
        });

        mCountDownAnimator.start();
    }
}
