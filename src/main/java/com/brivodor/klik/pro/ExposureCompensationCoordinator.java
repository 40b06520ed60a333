package com.brivodor.klik.pro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brivodor.klik.R;
import com.brivodor.klik.Utils;
import com.brivodor.klik.controls.slider.SliderDrawable;
import com.brivodor.klik.controls.slider.VerticalTouchDelegate;
import com.brivodor.klik.ui.FadeCoordinator;

public class ExposureCompensationCoordinator {
    private static final float DEFAULT_PERCENTAGE = 0.5f;
    private final FadeCoordinator mFadeCoordinator;
    private final ImageView mExposureCompensationSlider;
    private final SliderDrawable mSliderDrawable;
    private final VerticalTouchDelegate mVerticalTouchDelegate;
    private boolean mEnabled = true;
    private float mPercentage = DEFAULT_PERCENTAGE;
    private @Nullable ControlListener mListener = null;

    public interface ControlListener {
        void onControlUpdated(float percentage);
    }

    public ExposureCompensationCoordinator(@NonNull ImageView slider) {
        this.mExposureCompensationSlider = slider;

        final Context context = slider.getContext();

        mSliderDrawable = new SliderDrawable(
                context, context.getDrawable(R.drawable.exposure_compensation_icon),
                0
        );
        mExposureCompensationSlider.setImageDrawable(mSliderDrawable);
        mVerticalTouchDelegate = new VerticalTouchDelegate();
        mFadeCoordinator = new FadeCoordinator();
        mFadeCoordinator.setTargetView(mExposureCompensationSlider);
    }

    /**
     * The callback returns the icon to the midpoint and reports the default to the listener. It
     * does not change mPercentage, so the next offset() starts from the last dragged value.
     */
    private void fade(float alpha) {
        this.mFadeCoordinator.fade(alpha, new Runnable() {
            @Override
            public void run() {
                resetListener();
            }
        });
    }

    private void resetListener() {
        // 0.5 is its own inverse, so this position needs no flip through updateDrawablePlacement.
        mSliderDrawable.setSliderIconPosition(DEFAULT_PERCENTAGE);

        if (mListener != null) {
            mListener.onControlUpdated(DEFAULT_PERCENTAGE);
        }
    }

    /**
     * Update the drawable with a certain percentage.  This percentage will then translate into the
     * representation of the drawing of the icon.
     *
     * @param percentage Percentage on whether the icon should be 0.0% of the bottom or 100% the top
     */
    private void updateDrawablePlacement(float percentage) {
        // The drawable measures its position from the other end, so a control value of 0.25 is
        // drawn at 0.75.
        mSliderDrawable.setSliderIconPosition(1f - percentage);
    }

    /**
     * Hides the exposure compensation control.  The exposure compensation drawable will
     * <b>NOT</b> be drawn after this logic has been executed.
     */
    public void hideControl() {
        // The pending fade-out is cancelled so it does not act on the hidden view later.
        mFadeCoordinator.cancelFadeOut();
        mExposureCompensationSlider.setVisibility(View.INVISIBLE);
    }

    public void lockExposure() {
        // A pending fade-out is cancelled so the control stays up while exposure is locked.
        // unlockExposure schedules it again.
        mFadeCoordinator.cancelFadeOut();
    }

    /**
     * Translates a pixel offset of the changing y axis to a percentage between 0.0% correlating
     * to the coordinate that represents the bottom or 100% correlating to the top.  This value
     * is then set to {@link SliderDrawable#setSliderIconPosition(float)} in order to determine
     * the drawing position.
     *
     * @param yOffsetPixels Pixel offset of the y axis.
     */
    public void offset(float yOffsetPixels) {
        final float height = mExposureCompensationSlider.getHeight();
        // Offsets add to the stored value and are clamped to 0..1. For example, at 0.5 with a
        // height of 400 px, a 100 px offset gives 0.75.
        final float percentage = Utils.clamp(mPercentage + (yOffsetPixels / height), 0f, 1f);

        mFadeCoordinator.scheduleFadeOut();
        updateDrawablePlacement(percentage);
        mPercentage = percentage;

        if (mListener != null) {
            mListener.onControlUpdated(percentage);
        }
    }

    /**
     * {@link ControlListener} that will be called when the touch input has triggered a change
     * to the controls percentage.  If this listener is {@code null}, then there will be no callback
     * triggered when it is adjusted.
     */
    public void setControlListener(@Nullable ControlListener listener) {
        this.mListener = listener;
    }

    public void setEnabled(final boolean enabled) {
        if (enabled) {
            mExposureCompensationSlider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The delegate returns an absolute value, not a delta. Storing it makes later
                    // offset() calls continue from where the touch left off.
                    if (mVerticalTouchDelegate.onTouch(view, motionEvent)) {
                        mFadeCoordinator.scheduleFadeOut();
                        mPercentage = mVerticalTouchDelegate.getPercentage();
                        updateDrawablePlacement(mPercentage);

                        if (mListener != null) {
                            mListener.onControlUpdated(mPercentage);
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // The listener gets a reset only when going from enabled to disabled, so repeated
            // disable calls stay silent.
            if (mEnabled) {
                resetListener();
            }
            mExposureCompensationSlider.setOnTouchListener(null);
        }
        mEnabled = enabled;
    }
    /**
     * Shows the exposure compensation control.  Calling this method will trigger a
     * canvas update
     */
    public void showControl() {
        // A disabled control neither shows nor starts a fade-out timer.
        if (!mEnabled) {
            return;
        }
        mFadeCoordinator.scheduleFadeOut();
        // If the control is already visible, only the fade-out timer is extended and the fade-in
        // does not restart.
        if (mExposureCompensationSlider.getVisibility() == View.VISIBLE) {
            return;
        }

        mExposureCompensationSlider.setVisibility(View.VISIBLE);
        mExposureCompensationSlider.setEnabled(true);
        fade(1f);
    }

    public void unlockExposure() {
        mFadeCoordinator.scheduleFadeOut();
    }
}
