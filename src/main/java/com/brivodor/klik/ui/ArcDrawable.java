/*
 * Draws a stroked circular arc inside its bounds, starting at twelve o'clock and sweeping
 * clockwise by a set angle, with the middle left empty. The arc's rectangle is the bounds shrunk
 * by an inset, which comes from the stroke-width flag and a stroke offset. That rectangle is
 * recomputed whenever the bounds, stroke width, inset flag or offset change. The four Property
 * constants expose stroke width, sweep angle, stroke offset and color so an ObjectAnimator can
 * animate them.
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
import android.util.FloatProperty;
import android.util.IntProperty;
import android.util.Property;

import com.brivodor.klik.R;

/**
 * An ArcDrawable is a circular arc that's drawn over a shape with a transparent interior.
 * The use-case for this drawable is drawing the countdown animation over the shutter button.
 */
public class ArcDrawable extends Drawable {

    /**
     * Canvas angles start at three o'clock, so -90 moves the start to twelve o'clock.
     */
    private static final float SWEEP_ANGLE_OFFSET = -90;

    /**
     * Each Property writes through the public setter, so an animated change still triggers the
     * matching rectangle update and invalidate.
     */
    public static final Property<ArcDrawable, Float> STROKE_WIDTH =
            new FloatProperty<ArcDrawable>("strokeWidth") {
                @Override
                public void setValue(ArcDrawable object, float value) {
                    object.setStrokeWidth(value);
                }

                @Override
                public Float get(ArcDrawable object) {
                    return object.getStrokeWidth();
                }
            };

    public static final Property<ArcDrawable, Float> SWEEP_ANGLE =
            new FloatProperty<ArcDrawable>("sweepAngle") {
                @Override
                public void setValue(ArcDrawable object, float value) {
                    object.setSweepAngle(value);
                }

                @Override
                public Float get(ArcDrawable object) {
                    return object.getSweepAngle();
                }
            };

    public static final Property<ArcDrawable, Float> STROKE_OFFSET =
            new FloatProperty<ArcDrawable>("strokeOffset") {
                @Override
                public void setValue(ArcDrawable object, float value) {
                    object.setStrokeOffset(value);
                }

                @Override
                public Float get(ArcDrawable object) {
                    return object.getStrokeOffset();
                }
            };

    public static final Property<ArcDrawable, Integer> STROKE_COLOR =
            new IntProperty<ArcDrawable>("strokeColor") {
                @Override
                public void setValue(ArcDrawable object, int value) {
                    object.setColor(value);
                }

                @Override
                public Integer get(ArcDrawable object) {
                    return object.getColor();
                }
            };

    public static float getDefaultStrokeWidth(@NonNull Context context) {
        return (float) context.getResources().getDimensionPixelSize(R.dimen.arc_drawable_stroke_width_default);
    }

    /**
     * Degrees drawn clockwise from the start: 0 draws nothing and 360 draws a full ring.
     */
    private float mSweepAngle = 0;
    /**
     * Subtracted from the inset, so a positive offset pushes the arc outward and enlarges its
     * rectangle.
     */
    private float mOffset = 0;
    private boolean mInsetStrokeWidth;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cached drawing rectangle; it stays empty until bounds are first set, so nothing shows before
     * then.
     */
    private final Rect mRect;

    public ArcDrawable(@NonNull Context context) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getDefaultStrokeWidth(context));
        // Blue is only the starting color; the shutter countdown replaces it with red through
        // setColor.
        mPaint.setColor(Color.BLUE);

        mRect = new Rect();
        mOffset = 0f;
        mInsetStrokeWidth = false;
    }

    private float getInset() {
        // Example: stroke width 8 with the flag set and offset 1 gives 4 - 1 = 3; with the flag
        // clear and offset 2 it gives -2, which grows the rectangle by 2 on each side.
        return (mInsetStrokeWidth ? mPaint.getStrokeWidth() / 2 : 0) - mOffset;
    }

    private void updateInsetRect(@NonNull Rect bounds) {
        // Rounding to whole pixels means 2.5 becomes 3, and offsets below 0.5 have no visible
        // effect on their own.
        final int inset = Math.round(getInset());
        mRect.set(bounds);
        mRect.inset(inset, inset);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // With useCenter false only the curved stroke is drawn, with no lines to the center, so
        // the interior stays see-through.
        canvas.drawArc(mRect.left,
                mRect.top,
                mRect.right,
                mRect.bottom,
                SWEEP_ANGLE_OFFSET,
                mSweepAngle,
                /*useCenter=*/ false,
                mPaint);
    }

    @ColorInt
    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because most of the drawable's area is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    public float getStrokeOffset() {
        return mOffset;
    }

    public float getStrokeWidth() {
        return mPaint.getStrokeWidth();
    }

    public float getSweepAngle() {
        return mSweepAngle;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateInsetRect(bounds);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setColor(@ColorInt int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Sets whether the arc is inset by half of the stroke width.
     * @param inset inset.
     */
    public void setInsetStrokeWidth(boolean inset) {
        mInsetStrokeWidth = inset;
        // The flag changes the inset, so the rectangle is rebuilt against the current bounds
        // before redrawing.
        updateInsetRect(getBounds());
        invalidateSelf();
    }

    public void setStrokeOffset(float offset) {
        mOffset = offset;
        updateInsetRect(getBounds());
        invalidateSelf();
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
        // The stroke width feeds the inset when the flag is set, so the rectangle is rebuilt here
        // too.
        updateInsetRect(getBounds());
        invalidateSelf();
    }

    public void setSweepAngle(float angle) {
        // Only the angle changes, so the rectangle is left as it is.
        mSweepAngle = angle;
        invalidateSelf();
    }
}
