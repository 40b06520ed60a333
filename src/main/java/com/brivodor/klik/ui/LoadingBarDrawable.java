/*
 * Draws a horizontal pill-shaped progress bar inside its bounds. It paints a full-width rounded
 * rectangle in the remaining color, then a rounded rectangle from the left edge in the progress
 * color whose width follows the clamped completion percentage. Setters change the colors,
 * percentage, paint alpha, color filter or reported intrinsic height and then invalidate.
 * COMPLETION_PERCENTAGE lets an ObjectAnimator drive the percentage.
 */
package com.brivodor.klik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.IntProperty;
import android.util.Property;

import com.brivodor.klik.R;

/**
 * A drawable whose appearance represents a loading bar. It supports setting the default and current
 * progress colors, as well as the completion percentage of the loading bar.
 */
public class LoadingBarDrawable extends Drawable {
    public static final int MIN_PERCENTAGE = 0;
    public static final int MAX_PERCENTAGE = 100;

    @ColorInt private int mCurrentProgressColor = Color.BLACK;
    @ColorInt private int mRemainingProgressColor = Color.GRAY;
    private int mCompletionPercentage = MIN_PERCENTAGE;
    /**
     * Only reported through getIntrinsicHeight; draw uses the actual bounds height.
     */
    private float mBarHeight;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Typed int property, so an ObjectAnimator can animate completion without reflection; values
     * pass through setCompletionPercentage and are clamped.
     */
    public static final Property<LoadingBarDrawable, Integer> COMPLETION_PERCENTAGE =
            new IntProperty<LoadingBarDrawable>("completionPercentage") {
                @Override
                public Integer get(LoadingBarDrawable drawable) {
                    return drawable.getCompletionPercentage();
                }

                @Override
                public void setValue(LoadingBarDrawable drawable, int value) {
                    drawable.setCompletionPercentage(value);
                }
            };

    public LoadingBarDrawable(@NonNull Context context) {
        mBarHeight = getDefaultLoadingBarHeight(context);
    }

    /**
     * The fill width never drops below the bar's height, so the left cap stays a full semicircle.
     * With width 200 and radius 10, 50 percent gives 100, while 3 percent gives round(6) = 6,
     * which is raised to 20.
     */
    private int getCompletionWidth(int totalWidth, float roundedRectRadius) {
        // Give the completion width at least two times the value of the radius.
        return Math.max(
                Math.round((mCompletionPercentage / 100.0f) * totalWidth),
                Math.round(2 * roundedRectRadius));
    }

    public static float getDefaultLoadingBarHeight(@NonNull Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels and rounds any nonzero size
        // up to at least 1.
        return context.getResources().getDimensionPixelSize(
                R.dimen.loading_bar_drawable_height_default);
    }

    private float getRoundedRectRadius(int height) {
        // Half the height makes both ends of each rectangle fully round.
        return height / 2.0f;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        final int l = bounds.left;
        final int t = bounds.top;
        final int r = bounds.right;
        final int b = bounds.bottom;
        final int height = bounds.height();
        final int width = bounds.width();
        final float radius = getRoundedRectRadius(height);

        // Get the x position of the right edge of the "completed" portion of the drawable.
        final int currentProgressWidth = getCompletionWidth(width, radius);
        final int completionRight = l + currentProgressWidth;

        // Draw the rounded rectangle for the entire loading bar's "background."
        mPaint.setColor(mRemainingProgressColor);
        // Drawn first so the progress fill below paints over its left part.
        canvas.drawRoundRect(l, t, r, b, radius, radius, mPaint);

        // Draw a color-filled rounded rectangle for the "completed" part of the loading bar.
        mPaint.setColor(mCurrentProgressColor);
        canvas.drawRoundRect(l, t, completionRight, b, radius, radius, mPaint);
    }

    public int getCompletionPercentage() {
        return mCompletionPercentage;
    }

    @Override
    public int getIntrinsicHeight() {
        // Rounded because Drawable reports intrinsic sizes as whole pixels.
        return Math.round(mBarHeight);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setBarHeight(float barHeight) {
        mBarHeight = barHeight;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    public void setCompletionPercentage(@IntRange(from = 0, to = 100) int completionPercentage) {
        // Out-of-range input is clamped rather than rejected; for example, 150 becomes 100 and -5
        // becomes 0.
        mCompletionPercentage = Math.max(MIN_PERCENTAGE,
                Math.min(completionPercentage, MAX_PERCENTAGE));
        invalidateSelf();
    }

    public void setCurrentProgressColor(@ColorInt int color) {
        mCurrentProgressColor = color;
        invalidateSelf();
    }

    public void setRemainingProgressColor(@ColorInt int color) {
        mRemainingProgressColor = color;
        invalidateSelf();
    }
}
