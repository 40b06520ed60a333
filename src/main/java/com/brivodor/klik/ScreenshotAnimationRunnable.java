/*
 * Adds a full-screen image view showing a captured file or bitmap into a container, then shrinks
 * it to a tenth of its size toward a fixed pivot over 750 ms and removes it when the animation
 * ends. The fields only carry the constructor arguments into run(), so a runnable can be built on
 * one thread and posted to another.
 */
package com.brivodor.klik;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivodor.klik.ui.AutoRotateImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

final class ScreenshotAnimationRunnable implements Runnable {
    final File file;
    final Bitmap bitmap;
    final Activity activity;
    final int viewIndex;
    final ViewGroup container;

    final int displayRotation;

    ScreenshotAnimationRunnable(
            File file, Bitmap bitmap, Activity activity, int viewIndex, ViewGroup container,
            int displayRotation) {
        this.file = file;
        this.bitmap = bitmap;
        this.activity = activity;
        this.viewIndex = viewIndex;
        this.container = container;
        this.displayRotation = displayRotation;
    }

    @Override
    public void run() {
        // With neither a file nor a bitmap there is nothing to show, so no view is added and no
        // animation starts.
        if (file == null && bitmap == null) return;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final AutoRotateImageView view = new AutoRotateImageView(activity, null);
        // The file is loaded through Picasso into the view, while a bitmap is set directly.
        if (file != null) Picasso.with(activity).load(file).into(view);
        if (bitmap != null) view.setImageBitmap(bitmap);
        view.setLayoutParams(layoutParams);
        // A negative index puts the view just before the last child, e.g. 3 children gives index
        // 2, so it sits beneath the last child in draw order; an empty container gives -1, which
        // addView treats as append.
        int viewIndex = this.viewIndex < 0 ? container.getChildCount() - 1 : this.viewIndex;
        container.addView(view, viewIndex);

        // Pivot Y is a pixel position. ROTATION_0 and ROTATION_180 use 2460, while ROTATION_90 and
        // ROTATION_270 use half of that, 1230.
        float pivotY = 2460.0f;
        switch (displayRotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                pivotY = 1230.0f;
                break;
        }

        // Each holder has a single value, so the animator starts from the view's current value:
        // scale goes from 1 down to 0.1, and the pivot moves to (0, pivotY), the left edge.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.1f);
        PropertyValuesHolder pvhPivotX = PropertyValuesHolder.ofFloat("pivotX", 0);
        PropertyValuesHolder pvhPivotY = PropertyValuesHolder.ofFloat("pivotY", pivotY);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY, pvhPivotX, pvhPivotY);
        animator.setDuration(750);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
            // The temporary view lives only for the animation; removing it here keeps the
            // container from collecting screenshot views.
            @Override public void onAnimationEnd(Animator anim) { container.removeView(view); }
        });
        animator.start();
    }
}
