/*
 * Image view that draws its content rotated about its center and, on each screen-rotation change,
 * animates to the new angle. The angle lives in mRotation; an update listener copies each animated
 * value into mRotationMatrix, which onDraw applies to the canvas before the normal image drawing.
 * When an animation ends, the angle is wrapped back with Utils.normalizeAngle360.
 */
package com.brivodor.klik.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivodor.klik.Utils;

public class AutoRotateImageView extends ImageView implements AutoRotate {

    /**
     * Both are readable by subclasses; the matrix is rebuilt only by animation updates.
     */
    protected final Matrix mRotationMatrix = new Matrix();

    protected float mRotation = 0;
    private ValueAnimator mScreenRotationAnimation;

    private final ValueAnimator.AnimatorUpdateListener mAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mRotation = (float) animation.getAnimatedValue();
            // The pivot is taken from the current size on every frame, using integer halves of
            // width and height.
            mRotationMatrix.setRotate(mRotation, getWidth() / 2, getHeight() / 2);
            postInvalidate();
        }
    };

    protected final AnimatorListenerAdapter mAnimationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            //Normalize the rotation between 0-360.
            mRotation = Utils.normalizeAngle360(mRotation);
        }
    };

    public AutoRotateImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoRotateImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring confines the rotation to this view's own drawing.
        int saveCount = canvas.save();
        canvas.concat(mRotationMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onScreenRotationChanged(int newRotation) {
        if (mScreenRotationAnimation != null && mScreenRotationAnimation.isRunning()) {
            // Animator.cancel also dispatches onAnimationEnd, so mRotation is normalized before
            // the new start angle is read from it.
            mScreenRotationAnimation.cancel();
        }

        // The target is the current angle plus the delta returned by Utils.normalizeAngle180, not
        // newRotation itself, so the animation starts from wherever the view stands now.
        float finalDestination = mRotation + Utils.normalizeAngle180(newRotation - mRotation);

        mScreenRotationAnimation = ValueAnimator.ofFloat(mRotation, finalDestination);
        mScreenRotationAnimation.addUpdateListener(mAnimationListener);
        mScreenRotationAnimation.addListener(mAnimationEndListener);
        mScreenRotationAnimation.start();
    }
}
