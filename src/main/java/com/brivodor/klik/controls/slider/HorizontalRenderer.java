/*
 * Lays out and draws a left-to-right slider for SliderDrawable. configurePosition turns a 0 to 1
 * percentage into the x of the icon's center, updateIconBounds places the icon there, and the two
 * draw methods stroke the track on each side of it. The part left of the icon uses the fill color
 * and the part right of it the empty color. Each part is kept one padding away from the icon and
 * from the edges.
 */
package com.brivodor.klik.controls.slider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

class HorizontalRenderer implements OrientationRenderer {

    @ColorInt
    private final int mEmptyColor;

    @ColorInt
    private final int mFillColor;

    public HorizontalRenderer(
            @ColorInt final int fillColor,
            @ColorInt final int emptyColor) {

        mFillColor = fillColor;
        mEmptyColor = emptyColor;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.brivodor.klik.controls.slider.OrientationRenderer#configurePosition
     * (android.graphics.drawable.Drawable, float, android.graphics.Rect)
     */
    @Override
    public int configurePosition(
            @NonNull final Drawable drawable,
            final float percentage,
            @NonNull final Rect bounds) {

        // The icon's center travels between half its width from each end, so the icon never
        // overhangs the bounds. Example: width 200 and icon width 40 give margin 20 and travel
        // 160, so 0.5 yields 20 + 80 = 100.
        final int icon_margin = drawable.getIntrinsicWidth() / 2;
        return Math.round(icon_margin
                + (percentage * ((bounds.width() - icon_margin) - icon_margin)));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.brivodor.klik.controls.slider.OrientationRenderer#drawSliderEnd(android
     * .graphics.drawable.Drawable, android.graphics.Canvas, android.graphics.Rect, int,
     * int, android.graphics.Paint)
     */
    @Override
    public void drawSliderEnd(
            @NonNull final Drawable icon,
            @NonNull final Canvas canvas,
            @NonNull final Rect bounds,
            final int iconPosition,
            final int iconPadding,
            @NonNull final Paint paint) {

        paint.setColor(mEmptyColor);
        final int width = bounds.width();
        final int height = bounds.height();
        final int half_icon = (icon.getIntrinsicWidth() / 2);
        final int mid_y = height / 2;
        // The empty segment starts past the icon's right edge plus padding and ends one padding
        // short of the right side. With position 100, half icon 20 and padding 8, it runs from 128
        // to 192.
        final int emptyStart = iconPosition + half_icon + iconPadding;
        // Skipped when the icon sits so near the right end that no room is left for the segment.
        if (emptyStart <= (width - iconPadding)) {
            canvas.drawLine(emptyStart, mid_y, width - iconPadding,
                    mid_y, paint);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.brivodor.klik.controls.slider.OrientationRenderer#drawSliderStart(android
     * .graphics.drawable.Drawable, android.graphics.Canvas, android.graphics.Rect, int,
     * int, android.graphics.Paint)
     */
    @Override
    public void drawSliderStart(
            @NonNull final Drawable icon,
            @NonNull final Canvas canvas,
            @NonNull final Rect bounds,
            final int iconPosition,
            final int iconPadding,
            @NonNull final Paint paint) {

        paint.setColor(mFillColor);
        final int height = bounds.height();
        final int half_icon = (icon.getIntrinsicWidth() / 2);
        final int mid_y = height / 2;
        // With the same numbers the fill segment runs from 8 to 100 - 20 - 8 = 72. The check below
        // skips it when the icon is near the left end.
        final int fillEnd = iconPosition - half_icon - iconPadding;
        if (iconPadding <= fillEnd) {
            canvas.drawLine(iconPadding, mid_y, fillEnd, mid_y, paint);
        }
    }

    @Override
    public int getIntrinsicHeight(@NonNull final Drawable icon, final float mStrokeWidth) {
        // The height is whichever is taller, the icon or the track stroke, so neither is cut off.
        return Math.round(Math.max(icon.getIntrinsicHeight(), mStrokeWidth));
    }

    @Override
    public int getIntrinsicWidth(@NonNull final Drawable icon, final float mStrokeWidth) {
        // -1 is the Drawable convention for having no intrinsic width, leaving the track's length
        // to the layout.
        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.brivodor.klik.controls.slider.OrientationRenderer#updateIconBounds(android
     * .graphics.drawable.Drawable, android.graphics.Rect, int)
     */
    @Override
    public void updateIconBounds(
            @NonNull final Drawable drawable,
            @NonNull final Rect bounds,
            final int iconPosition) {
        // Centers the icon on iconPosition horizontally and on the vertical middle of bounds.
        final int widthMargin = drawable.getIntrinsicWidth() / 2;
        final int heightMargin = drawable.getIntrinsicHeight() / 2;
        final int mid_y = bounds.top + (bounds.height() / 2);
        drawable.setBounds(iconPosition - widthMargin, mid_y - heightMargin, iconPosition
                + widthMargin, mid_y + heightMargin);
    }

}
