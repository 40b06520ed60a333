/*
 * Fills its area with one solid colour and fades it in or out, while pushing the host window's
 * screen brightness to full or back to the system setting, so the screen can light the user's
 * face. The colour is read once at construction; showSelfieFlash drives one alpha animator and the
 * brightness change together. mIsShowing and mAnimator hold the shared state, and each request
 * cancels any fade still running. onDetachedFromWindow undoes both effects if the flash is still
 * on.
 */
package com.brivodor.klik.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;

import com.brivodor.klik.R;

public class SelfieFlashView extends View {
    @ColorInt
    private static final int DEFAULT_FLASH_COLOR = Color.WHITE;
    private static final long FLASH_DURATION_MILLIS = 100L;

    private final Interpolator mInterpolator = new LinearOutSlowInInterpolator();

    @ColorInt
    private int mFlashColor = DEFAULT_FLASH_COLOR;

    /**
     * Kept so a later request or detaching can stop a fade that is still running; null after
     * cancel.
     */
    @Nullable
    private ObjectAnimator mAnimator = null;

    /**
     * true if this View is currently displayed or is animating to visible state.
     */
    private boolean mIsShowing = false;

    public SelfieFlashView(@NonNull Context context) {
        this(context, null);
    }

    public SelfieFlashView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelfieFlashView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SelfieFlashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Only the first attribute of the SelfieFlashView styleable is read, as the colour,
        // falling back to white; the array is recycled even if reading throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SelfieFlashView, 0, 0);
        try {
            mFlashColor = ta.getColor(0, DEFAULT_FLASH_COLOR);
        } finally {
            ta.recycle();
        }
    }

    private void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    /**
     * Writes into the window's layout params and returns the old value; without an Activity
     * context there is no window to change, so nothing happens and BRIGHTNESS_OVERRIDE_NONE is
     * returned.
     */
    private float setScreenBrightness(float screenBrightness) {
        Context context = getContext();
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            float oldBrightness = params.screenBrightness;
            params.screenBrightness = screenBrightness;
            window.setAttributes(params);
            return oldBrightness;
        } else {
            return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hands brightness back to the system so the window is not left at full brightness once
        // this view is gone.
        cancel();
        if (mIsShowing) {
            mIsShowing = false;
            setVisibility(INVISIBLE);
            setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mFlashColor);
    }

    /**
     * Shows/hides flashlight view.
     *
     * @param show {@code true} shows the flashlight and set the screen brightness to
     *            {@code WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL}. {@code false} hides
     *            the flashlight and reset the screen brightness to
     *            {@code WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE}
     * @see WindowManager.LayoutParams#BRIGHTNESS_OVERRIDE_FULL
     * @see WindowManager.LayoutParams#BRIGHTNESS_OVERRIDE_NONE
     */
    public void showSelfieFlash(boolean show) {
        // A repeated call with the same value does nothing, so brightness is only written on a
        // real change.
        if (mIsShowing != show) {
            // Must run before the visibility check: cancelling a hide fade also fires its end
            // listener, which sets INVISIBLE, and the check below then makes the view visible
            // again.
            cancel();

            final float to;
            float screenBrightness;
            AnimatorListenerAdapter endListener = null;

            if (show) {
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                    setAlpha(0f);
                }

                to = 1f;
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            } else {
                to = 0f;
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                // Hiding waits for the fade-out to finish, so the fade itself stays visible.
                endListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setVisibility(INVISIBLE);
                    }
                };
            }

            // With a single target the animator starts from the current alpha, so an interrupted
            // fade at 0.4 runs from 0.4 to 1 over the full 100 ms.
            mAnimator = ObjectAnimator.ofFloat(this, ALPHA, to);
            mAnimator.setDuration(FLASH_DURATION_MILLIS);
            mAnimator.setInterpolator(mInterpolator);
            if (endListener != null) {
                mAnimator.addListener(endListener);
            }
            mAnimator.start();

            // The state flips when the fade starts, not when it ends, so a hide request during a
            // fade-in is honoured.
            mIsShowing = show;
            setScreenBrightness(screenBrightness);
        }
    }
}
