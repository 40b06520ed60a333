/*
 * Drives a horizontal blur slider drawn in an ImageView. Touch drags and offset calls update a 0–1
 * percentage, move the slider icon, and report to the listener a blur value mapped from that
 * percentage onto the min–max range. Each interaction reschedules the FadeCoordinator's fade-out,
 * and showControl makes the slider visible and fades it in. release cancels the fade, hides the
 * slider and drops both the view and the listener, after which showControl, hideControl and offset
 * do nothing.
 */
package com.brivodor.klik.portrait;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brivodor.klik.R;
import com.brivodor.klik.Utils;
import com.brivodor.klik.controls.slider.HorizontalTouchDelegate;
import com.brivodor.klik.controls.slider.SliderDrawable;
import com.brivodor.klik.ui.FadeCoordinator;

/**
 * Coordinates the portrait picture blur by managing its slider
 * view visibility and interactions.
 */
public class PortraitBlurCoordinator {

    /**
     * Receives the value computed by getBlurOffset after each slider move.
     */
    public interface OnBlurIntensityChangedListener {

        void onBlurIntensityChanged(int blurOffset);
    }

    private SliderDrawable mSliderDrawable;
    private final FadeCoordinator mFadeCoordinator;
    @Nullable private ImageView mSlider;
    private OnBlurIntensityChangedListener mListener = null;
    /**
     * Slider position from 0 to 1; every reported blur value is derived from it.
     */
    private float mPercentage;
    private int mMinBlur;
    private int mMaxBlur;
    private int mCurrentBlur;

    public PortraitBlurCoordinator(
            @NonNull ImageView slider, int currentBlurValue, int minBlurValue, int maxBlurValue) {
        mSlider = slider;

        Context context = slider.getContext();
        mSliderDrawable = new SliderDrawable(context,
                context.getDrawable(R.drawable.portrait_blur_slider_icon), 1);
        mSlider.setImageDrawable(mSliderDrawable);

        final HorizontalTouchDelegate delegate = new HorizontalTouchDelegate();
        // The touch handler uses mFadeCoordinator, which is assigned only at the end of the
        // constructor; the field is read when a touch arrives, not when the handler is set up.
        mSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (delegate.onTouch(view, event)) {
                    mPercentage = delegate.getPercentage();
                    mFadeCoordinator.scheduleFadeOut();
                    mSliderDrawable.setSliderIconPosition(mPercentage);
                    if (mListener != null) {
                        mListener.onBlurIntensityChanged(getBlurOffset());
                    }
                    return true;
                }
                return false;
            }
        });

        if (maxBlurValue < minBlurValue) {
            throw new IllegalArgumentException(
                    "Maximum blur should be greater than minimum blur value");
        }

        // Clamps the starting value; for example, 120 with the range 10..100 becomes 100, and the
        // slider starts fully to the right.
        mCurrentBlur = Utils.clamp(currentBlurValue, minBlurValue, maxBlurValue);
        mMinBlur = minBlurValue;
        mMaxBlur = maxBlurValue;
        // Must run after mMinBlur and mMaxBlur are set, since the percentage is computed from
        // them.
        setBlurLevel(mCurrentBlur);

        mFadeCoordinator = new FadeCoordinator();
        mFadeCoordinator.setTargetView(mSlider);
    }

    private float computePercentageFromBlur(int blurLevel) {
        // Not clamped, so a level outside the range gives a percentage below 0 or above 1. For
        // example, 60 with the range 10..100 gives (60 - 10) / 90 ≈ 0.556.
        return (blurLevel - mMinBlur) / (float) (mMaxBlur - mMinBlur);
    }

    /**
     * Returns the computed blur offset related to the current blur level.
     */
    public int getBlurOffset() {
        // Inverse of computePercentageFromBlur with rounding: 0.556 over the range 10..100 gives
        // round(90 × 0.556 + 10) = 60.
        return Math.round((mMaxBlur - mMinBlur) * mPercentage + mMinBlur);
    }

    /**
     * Hides the slider.
     */
    public void hideControl() {
        if (mSlider != null) {
            mSlider.setVisibility(View.INVISIBLE);
        }
    }

    public void offset(float x) {
        if (mSlider != null) {
            // Dragging left (negative x) raises the percentage: x = -54 on a 540 px wide view adds
            // 0.1, and the sum is clamped to 0..1.
            float percentage = Utils.clamp(-x / mSlider.getWidth() + mPercentage, 0.0F, 1.0F);
            mFadeCoordinator.scheduleFadeOut();
            mSliderDrawable.setSliderIconPosition(percentage);
            mPercentage = percentage;
            if (mListener != null) {
                mListener.onBlurIntensityChanged(getBlurOffset());
            }
        }
    }

    public void release() {
        mFadeCoordinator.cancelFadeOut();
        if (mSlider != null) {
            mSlider.setVisibility(View.INVISIBLE);
            mSlider = null;
        }
        mListener = null;
    }

    /**
     * Positions the slider according to the given blur level.
     */
    public void setBlurLevel(int blurLevel) {
        // Moves only the icon; the listener is not called, so changes made in code are not
        // reported back.
        mPercentage = computePercentageFromBlur(blurLevel);
        mSliderDrawable.setSliderIconPosition(mPercentage);
    }

    public void setOnBlurIntensityChangedListener(
            @Nullable OnBlurIntensityChangedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the slider.
     */
    public void showControl() {
        // Does nothing when the slider is already visible, so repeated calls neither restart the
        // fade nor re-enable the view.
        if (mSlider != null && mSlider.getVisibility() != View.VISIBLE) {
            mSlider.setVisibility(View.VISIBLE);
            mSlider.setEnabled(true);
            mFadeCoordinator.scheduleFadeOut();
            mFadeCoordinator.fade(1.0F, null);
        }
    }
}
