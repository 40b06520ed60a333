/*
 * Animates a TextView's rotation toward a screen orientation reported through
 * onScreenRotationChanged. Each call cancels any running animation and starts a new ValueAnimator
 * from the last tracked angle. The shared update listener copies each animated value into
 * mRotation and the view, and the shared end listener normalizes mRotation once the animator
 * stops.
 */
package com.brivodor.klik.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivodor.klik.Utils;

public class AutoRotateTextView extends TextView implements AutoRotate {

    private ValueAnimator mScreenRotationAnimation;
    /**
     * Last applied angle in degrees, possibly normalized after an animation ends; every new
     * animation starts from it.
     */
    private float mRotation = 0f;
    private final ValueAnimator.AnimatorUpdateListener mAnimationListener =
            new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mRotation = (float) animation.getAnimatedValue();
            setRotation(mRotation);
        }
    };
    private final AnimatorListenerAdapter mAnimationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mRotation = Utils.normalizeAngle360(mRotation);
        }
    };

    public AutoRotateTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoRotateTextView(Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScreenRotationChanged(int newRotation) {
        if (mScreenRotationAnimation != null && mScreenRotationAnimation.isRunning()) {
            // ValueAnimator.cancel also fires onAnimationEnd, so mRotation is normalized from its
            // mid-animation value before the next animation starts from it.
            mScreenRotationAnimation.cancel();
        }
        // Rotate along the shortest path towards the new orientation.
        final float targetRotation = mRotation + Utils.normalizeAngle180(newRotation - mRotation);
        mScreenRotationAnimation = ValueAnimator.ofFloat(mRotation, targetRotation);
        mScreenRotationAnimation.addUpdateListener(mAnimationListener);
        mScreenRotationAnimation.addListener(mAnimationEndListener);
        mScreenRotationAnimation.start();
    }
}
