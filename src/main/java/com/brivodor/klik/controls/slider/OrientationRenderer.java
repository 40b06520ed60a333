/*
 * Defines the per-axis geometry that SliderDrawable delegates to, so one drawable serves both
 * horizontal and vertical sliders. It maps a percentage to an icon position, places the icon,
 * draws the track before and after it, and reports intrinsic size.
 */
package com.brivodor.klik.controls.slider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

interface OrientationRenderer {

	int configurePosition(@NonNull Drawable icon, float percentage, @NonNull Rect bounds);

	void drawSliderEnd(@NonNull Drawable icon, @NonNull Canvas canvas, @NonNull Rect bounds,
					   int iconPosition, int iconPadding, @NonNull Paint paint);

	void drawSliderStart(@NonNull Drawable icon, @NonNull Canvas canvas, @NonNull Rect bounds,
						 int iconPosition, int iconPadding, @NonNull Paint paint);

	/**
	 * Both renderers return -1 for the size along their own axis and a real size only across it.
	 */
	int getIntrinsicHeight(@NonNull Drawable icon, float mStrokeWidth);

	int getIntrinsicWidth(@NonNull Drawable icon, float mStrokeWidth);

	void updateIconBounds(@NonNull Drawable icon, @NonNull Rect bounds, int iconPosition);
}
