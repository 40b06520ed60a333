/*
 * Draws an overlay of up to three horizontal and three vertical lines, whose positions come from
 * the chosen grid type and the current bounds. setGridType picks the target positions, and
 * transitionLines either writes them at once or animates all six together. The animation uses
 * ObjectAnimators driven through the static GridLineProperty objects, whose setters invalidate the
 * drawable on every frame. A line that is not needed is parked at -1 or exactly at the width or
 * height, which draw skips. From those edges a line can slide in or out during the next
 * transition. When the bounds change, the remembered grid type is applied again without animation.
 */
package com.brivodor.klik.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.animation.Interpolator;

import com.brivodor.klik.R;
import com.brivodor.klik.ui.grid.GridLineProperty;

public class PreviewGridDrawable extends Drawable {
    // Duration in milliseconds of the animation to transition around the grid lines.
    private static final int DURATION_MILLIS = 300;

    // Inverse Golden Ratio to be used to calculate grid sizes.
    private static final float GOLDEN_RATIO = 0.618f;

    /**
     * GRID_HORIZON has no case in setGridType, so that value, like any other unknown value, is
     * stored and drawn as GRID_OFF.
     */
    public static final int GRID_OFF = 0;
    public static final int GRID_3_X_3 = 1;
    public static final int GRID_4_X_4 = 2;
    public static final int GRID_GOLDEN_RATIO = 3;
    public static final int GRID_HORIZON = 4;

    // Interpolator used for animating the grid lines.
    private final Interpolator mInterpolator = new LinearOutSlowInInterpolator();

    /**
     * With a single target value, ObjectAnimator reads the start position through getGridLinePos
     * and writes each frame through setGridLinePos. Because these objects are static and hold no
     * per-drawable state, every instance can share them.
     */
    private final static GridLineProperty VERTICAL_1 = new GridLineProperty("vertical_line_1") {
        @Override
        protected int getGridLinePos(@NonNull PreviewGridDrawable object) {
            return object.mVerticalLine1;
        }

        @Override
        protected void setGridLinePos(@NonNull PreviewGridDrawable object, int pos) {
            object.setVerticalLine1Pos(pos);
        }
    };

    private final static GridLineProperty VERTICAL_2 = new GridLineProperty("vertical_line_2") {
        @Override
        protected int getGridLinePos(@NonNull PreviewGridDrawable object) {
            return object.mVerticalLine2;
        }

        @Override
        protected void setGridLinePos(@NonNull PreviewGridDrawable object, int pos) {
            object.setVerticalLine2Pos(pos);
        }
    };

    private final static GridLineProperty VERTICAL_3 = new GridLineProperty("vertical_line_3") {
        @Override
        protected int getGridLinePos(@NonNull PreviewGridDrawable object) {
            return object.mVerticalLine3;
        }

        @Override
        protected void setGridLinePos(@NonNull PreviewGridDrawable object, int pos) {
            object.setVerticalLine3Pos(pos);
        }
    };

    private final static GridLineProperty HORIZONTAL_1 = new GridLineProperty("horizontal_line_1") {
        @Override
        protected int getGridLinePos(@NonNull PreviewGridDrawable object) {
            return object.mHorizontalLine1;
        }

        @Override
        protected void setGridLinePos(@NonNull PreviewGridDrawable object, int pos) {
            object.setHorizontalLine1Pos(pos);
        }
    };

    private final static GridLineProperty HORIZONTAL_2 = new GridLineProperty("horizontal_line_2") {
        @Override
        protected int getGridLinePos(@NonNull PreviewGridDrawable object) {
            return object.mHorizontalLine2;
        }

        @Override
        protected void setGridLinePos(@NonNull PreviewGridDrawable object, int pos) {
            object.setHorizontalLine2Pos(pos);
        }
    };

    private final static GridLineProperty HORIZONTAL_3 = new GridLineProperty("horizontal_line_3") {
        @Override
        protected int getGridLinePos(@NonNull PreviewGridDrawable object) {
            return object.mHorizontalLine3;
        }

        @Override
        protected void setGridLinePos(@NonNull PreviewGridDrawable object, int pos) {
            object.setHorizontalLine3Pos(pos);
        }
    };

    // Positions of the grid lines; a negative or out-of-bounds position hides the line.
    private int mVerticalLine1 = -1;
    private int mVerticalLine2 = -1;
    private int mVerticalLine3 = -1;
    private int mHorizontalLine1 = -1;
    private int mHorizontalLine2 = -1;
    private int mHorizontalLine3 = -1;

    private final Paint mPaint;
    /**
     * Holds the running animation set. It is null when idle and after a transition that skipped
     * animation.
     */
    private AnimatorSet mGridAnimatorSet = null;

    // Used to track current grid type for when bounds change.
    private int mGridType = GRID_OFF;

    public PreviewGridDrawable(@NonNull Context context) {
        Resources res = context.getResources();
        // The colour and stroke width come from resources; setAlpha and setColorFilter change this
        // same Paint later.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(context.getColor(R.color.preview_grid_color));
        mPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.preview_grid_stroke_width));
    }

    private void cancel() {
        // Cancelling leaves the lines at their current values, so the next animators start from
        // there instead of jumping.
        if (mGridAnimatorSet != null) {
            mGridAnimatorSet.cancel();
            mGridAnimatorSet = null;
        }
    }

    private void drawHorizontalLine(@NonNull Canvas canvas, int position, int width, int height) {
        // A position equal to the height counts as hidden. This lets the grid types park a line on
        // the bottom edge so it can later slide into view.
        if (position < 0 || position >= height) {
            return;
        }
        canvas.drawLine(0, position, width, position, mPaint);
    }

    private void drawVerticalLine(@NonNull Canvas canvas, int position, int width, int height) {
        if (position < 0 || position >= width) {
            return;
        }
        canvas.drawLine(position, 0, position, height, mPaint);
    }

    private void setHorizontalLine1Pos(int mHorizontalLine1) {
        this.mHorizontalLine1 = mHorizontalLine1;
        invalidateSelf();
    }

    private void setHorizontalLine2Pos(int mHorizontalLine2) {
        this.mHorizontalLine2 = mHorizontalLine2;
        invalidateSelf();
    }

    private void setHorizontalLine3Pos(int mHorizontalLine3) {
        this.mHorizontalLine3 = mHorizontalLine3;
        invalidateSelf();
    }

    /**
     * Writes all six positions before a single invalidate, so no frame shows a mix of the old and
     * new grids.
     */
    private void setLines(int horizontal1, int horizontal2, int horizontal3,
                         int vertical1, int vertical2, int vertical3) {
        mHorizontalLine1 = horizontal1;
        mHorizontalLine2 = horizontal2;
        mHorizontalLine3 = horizontal3;
        mVerticalLine1 = vertical1;
        mVerticalLine2 = vertical2;
        mVerticalLine3 = vertical3;
        invalidateSelf();
    }

    private void setVerticalLine1Pos(int mVerticalLine1) {
        this.mVerticalLine1 = mVerticalLine1;
        invalidateSelf();
    }

    private void setVerticalLine2Pos(int mVerticalLine2) {
        this.mVerticalLine2 = mVerticalLine2;
        invalidateSelf();
    }

    private void setVerticalLine3Pos(int mVerticalLine3) {
        this.mVerticalLine3 = mVerticalLine3;
        invalidateSelf();
    }

    private void transitionLines(int horizontal1, int horizontal2, int horizontal3,
                                 int vertical1, int vertical2, int vertical3, boolean skipAnim) {
        // A transition already running is stopped first; otherwise its animators would keep
        // writing the same properties as the new ones.
        cancel();

        if (skipAnim) {
            setLines(horizontal1, horizontal2, horizontal3, vertical1, vertical2, vertical3);
        } else {
            ObjectAnimator horizontalLine1Animator =
                    ObjectAnimator.ofInt(this, HORIZONTAL_1, horizontal1);

            ObjectAnimator horizontalLine2Animator =
                    ObjectAnimator.ofInt(this, HORIZONTAL_2, horizontal2);

            ObjectAnimator horizontalLine3Animator =
                    ObjectAnimator.ofInt(this, HORIZONTAL_3, horizontal3);

            ObjectAnimator verticalLine1Animator =
                    ObjectAnimator.ofInt(this, VERTICAL_1, vertical1);

            ObjectAnimator verticalLine2Animator =
                    ObjectAnimator.ofInt(this, VERTICAL_2, vertical2);

            ObjectAnimator verticalLine3Animator =
                    ObjectAnimator.ofInt(this, VERTICAL_3, vertical3);

            mGridAnimatorSet = new AnimatorSet();
            mGridAnimatorSet.setDuration(DURATION_MILLIS);
            mGridAnimatorSet.setInterpolator(mInterpolator);

            // All six lines move together, over the same duration and with the same interpolator,
            // even when a target equals the current value.
            mGridAnimatorSet.playTogether(horizontalLine1Animator, horizontalLine2Animator,
                    horizontalLine3Animator, verticalLine1Animator, verticalLine2Animator,
                    verticalLine3Animator);

            mGridAnimatorSet.start();
        }
    }

    private void transitionTo3x3(boolean skipAnim) {
        Rect bounds = getBounds();
        int height = bounds.height();
        int width = bounds.width();

        int horizontalThird = height / 3;
        int verticalThird = width / 3;

        // Example: 1080x1920 bounds give horizontal lines at 640 and 1280 with the third parked at
        // 1920, and vertical lines at 360 and 720 with the middle slot at -1.
        transitionLines(horizontalThird, horizontalThird * 2, height,
                verticalThird, -1, verticalThird * 2, skipAnim);
    }

    private void transitionTo4x4(boolean skipAnim) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();

        int verticalQuarter = width / 4;
        int horizontalQuarter = height / 4;

        // The middle vertical slot gets the centre line. Example at width 1080: 540, 270 and 810.
        // Coming from 3x3, the line at 360 moves to 540, and the line parked at -1 slides in to
        // 270.
        transitionLines(horizontalQuarter, horizontalQuarter * 2, horizontalQuarter * 3,
                verticalQuarter * 2, verticalQuarter, verticalQuarter * 3, skipAnim);
    }

    private void transitionToGoldenRatio(boolean skipAnim) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();

        int horizontalThird = height / 3;
        int verticalThird = width / 3;

        // The middle third is shrunk by the inverse golden ratio and centred. Example at width
        // 1080: third 360, spacing round(222.48) = 222, margin (1080 - 222) / 2 = 429, so the
        // lines sit at 429 and 651.
        int verticalSpacing = Math.round(verticalThird * GOLDEN_RATIO);
        int verticalMargin = (width - verticalSpacing) / 2;

        int horizontalSpacing = Math.round(horizontalThird * GOLDEN_RATIO);
        int horizontalMargin = (height - horizontalSpacing) / 2;

        // Example at height 1920: third 640, spacing 396, margin 762, so the lines sit at 762 and
        // 1158, with the third parked at 1920.
        transitionLines(horizontalMargin, horizontalMargin + horizontalSpacing, height,
                verticalMargin, -1, verticalMargin + verticalSpacing, skipAnim);
    }

    private void transitionToOff(boolean skipAnim) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();

        // Every line is sent to an edge: left or top at -1, bottom at the height, right at the
        // width. When animated, the visible lines therefore slide off the nearest edge.
        transitionLines(-1, height, height, -1, -1, width, skipAnim);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Line coordinates run from the canvas origin across the width and height of the bounds;
        // bounds.left and bounds.top are not added.
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        drawHorizontalLine(canvas, mHorizontalLine1, width, height);
        drawHorizontalLine(canvas, mHorizontalLine2, width, height);
        drawHorizontalLine(canvas, mHorizontalLine3, width, height);

        drawVerticalLine(canvas, mVerticalLine1, width, height);
        drawVerticalLine(canvas, mVerticalLine2, width, height);
        drawVerticalLine(canvas, mVerticalLine3, width, height);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Positions are absolute pixels, so they are recomputed for the new size. Skipping the
        // animation avoids a slide on resize, and any animation still running toward the old size
        // is cancelled.
        setGridType(mGridType, /* skipAnim */ true);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    public void setGridType(int gridType) {
        setGridType(gridType, /* skipAnim */ false);
    }

    public void setGridType(int gridType, boolean skipAnim) {
        // The type is stored before the switch so onBoundsChange can repeat it. An unknown value
        // is reset to GRID_OFF, so later resizes also keep the grid off.
        mGridType = gridType;
        switch (mGridType) {
            case GRID_3_X_3:
                transitionTo3x3(skipAnim);
                break;
            case GRID_4_X_4:
                transitionTo4x4(skipAnim);
                break;
            case GRID_GOLDEN_RATIO:
                transitionToGoldenRatio(skipAnim);
                break;
            case GRID_OFF:
            default:
                mGridType = GRID_OFF;
                transitionToOff(skipAnim);
                break;
        }
    }

}
