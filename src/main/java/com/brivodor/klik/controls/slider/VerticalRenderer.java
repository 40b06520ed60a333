/*
 * Lays out and draws a top-to-bottom slider for SliderDrawable, mirroring HorizontalRenderer on
 * the y axis. configurePosition maps a 0 to 1 percentage to the y of the icon's center, growing
 * downward. updateIconBounds centers the icon there across the width, and the two draw methods
 * stroke the track above and below it. The segment above the icon uses the empty color and the
 * segment below it the fill color.
 */
package com.brivodor.klik.controls.slider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

class VerticalRenderer implements OrientationRenderer {

	private final int mFillColor;

	private final int mEmptyColor;

	/**
	 * Instantiates a new vertical renderer.
	 */
	public VerticalRenderer(@ColorInt int fillColor, @ColorInt int emptyColor) {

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
	public int configurePosition(@NonNull final Drawable drawable,
                                 final float percentage, @NonNull final Rect bounds) {

		// The center moves between half the icon height from each end. Example: height 300 and
		// icon height 40 give margin 20 and travel 260, so 0.25 yields 20 + 65 = 85.
		final int icon_margin = drawable.getIntrinsicHeight() / 2;
		return Math.round(icon_margin
                + (percentage * ((bounds.height() - icon_margin) - icon_margin)));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.brivodor.klik.controls.slider.OrientationRenderer#drawSliderEnd
	 * (android.graphics.drawable.Drawable, android.graphics.Canvas,
	 * android.graphics.Rect, int, int, android.graphics.Paint)
	 */
	@Override
	public void drawSliderEnd(
			@NonNull final Drawable icon,
			@NonNull final Canvas canvas,
			@NonNull final Rect bounds,
			final int iconPosition,
			final int iconPadding,
			@NonNull final Paint paint) {

		paint.setColor(mFillColor);
		final int width = bounds.width();
		final int height = bounds.height();
		final int half_icon = (icon.getIntrinsicHeight() / 2);
		final int mid_x = width / 2;
		// With position 85, half icon 20 and padding 8, the lower segment runs from 113 to 292.
		// The check skips it when the icon is too near the bottom.
		final int emptyStart = half_icon + iconPosition + iconPadding;
		if (emptyStart <= (height - iconPadding)) {
			canvas.drawLine(mid_x, emptyStart, mid_x,
					height - iconPadding, paint);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.brivodor.klik.controls.slider.OrientationRenderer#drawSliderStart
	 * (android.graphics.drawable.Drawable, android.graphics.Canvas,
	 * android.graphics.Rect, int, int, android.graphics.Paint)
	 */
	@Override
	public void drawSliderStart(
			@NonNull final Drawable icon,
			@NonNull final Canvas canvas,
			@NonNull final Rect bounds,
			final int iconPosition,
			final int iconPadding,
			@NonNull final Paint paint) {

		paint.setColor(mEmptyColor);
		final int width = bounds.width();
		final int half_icon = (icon.getIntrinsicHeight() / 2);
		final int mid_x = width / 2;
		// With the same numbers the upper segment runs from 8 to 57. It is skipped when the icon
		// is too near the top.
		final int fillEnd = iconPosition - half_icon - iconPadding;
		if (iconPadding <= fillEnd) {
			canvas.drawLine(mid_x, iconPadding, mid_x, fillEnd,
					paint);
		}
	}

	@Override
	public int getIntrinsicHeight(@NonNull final Drawable drawable, final float mStrokeWidth) {
		// -1 is the Drawable convention for no intrinsic height, so the layout decides the track's
		// length.
		return -1;
	}

	@Override
	public int getIntrinsicWidth(@NonNull final Drawable drawable, final float mStrokeWidth) {
		// The width is the wider of the icon and the track stroke.
		return Math.round(Math.max(drawable.getIntrinsicWidth(), mStrokeWidth));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.brivodor.klik.controls.slider.OrientationRenderer#updateIconBounds
	 * (android.graphics.drawable.Drawable, android.graphics.Rect, int)
	 */
	@Override
	public void updateIconBounds(
			@NonNull final Drawable drawable,
			@NonNull final Rect bounds,
			final int iconPosition) {

		final int widthMargin = drawable.getIntrinsicWidth() / 2;
		final int heightMargin = drawable.getIntrinsicHeight() / 2;
		// The horizontal center includes bounds.left, while iconPosition is used as given for y.
		final int mid_x = bounds.left + (bounds.width() / 2);
		drawable.setBounds(mid_x - widthMargin, iconPosition - heightMargin, mid_x
				+ widthMargin, iconPosition + heightMargin);
	}
}
