/*
 * Fades one target view's alpha and can hide the view automatically after a period without
 * interaction. scheduleFadeOut restarts a five-second timer on a main-thread Handler, and
 * cancelFadeOut drops a pending timer. When the timer fires, the view is disabled, faded to zero
 * and then made invisible. setTargetView must run before fade or a scheduled fade-out, since both
 * use mTargetView.
 */
package com.brivodor.klik.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Interpolator;

public class FadeCoordinator {
    private static final long FADE_OUT_DELAY_MILLIS = 5000;
    private static final long TRANSITION_MILLIS = 300;
    private static final Interpolator TRANSITION_INTERPOLATOR = new FastOutSlowInInterpolator();
    private View mTargetView;
    private ObjectAnimator mAnimator;
    private final Runnable mResetVisibilityRunnable = new Runnable() {
        @Override
        public void run() {
            mTargetView.setVisibility(View.INVISIBLE);
        }
    };
    private final Runnable mFadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            mTargetView.setEnabled(false);
            fade(0f, mResetVisibilityRunnable);
        }
    };
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void cancelFadeOut() {
        mHandler.removeCallbacks(mFadeOutRunnable);
    }

    public void fade(float alpha, @Nullable final Runnable completeRunnable) {
        if (mAnimator != null) {
            // Listeners are removed before cancel because cancel fires onAnimationEnd; otherwise
            // an interrupted fade-out would still run its completion and make the view invisible
            // during a later fade-in.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        final ObjectAnimator animator = ObjectAnimator.ofFloat(mTargetView, View.ALPHA, alpha)
                .setDuration(TRANSITION_MILLIS);
        animator.setInterpolator(TRANSITION_INTERPOLATOR);
        if (completeRunnable != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    completeRunnable.run();
                }
            });
        }
        mAnimator = animator;
        animator.start();
    }

    public void scheduleFadeOut() {
        // Removing first means repeated calls restart the delay instead of queueing several
        // fade-outs.
        mHandler.removeCallbacks(mFadeOutRunnable);
        mHandler.postDelayed(mFadeOutRunnable, FADE_OUT_DELAY_MILLIS);
    }

    public void setTargetView(@NonNull View targetView) {
        mTargetView = targetView;
    }
}
