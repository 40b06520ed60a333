/*
 * Draws a slider track with an icon on it, delegating all axis-specific geometry to a horizontal
 * or vertical OrientationRenderer chosen once in the constructor. The icon's position is first
 * computed from the stored percentage when bounds are first set. Later calls to
 * setSliderIconPosition clamp the new percentage, recompute the position and icon bounds, and
 * redraw. Drawing strokes the track before the icon, draws the icon, then strokes the track after
 * it, with one Paint shared by both strokes.
 */
package com.brivodor.klik.controls.slider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivodor.klik.R;
import com.brivodor.klik.Utils;

/**
 * Slider Drawable
 *
 * Represents the slider line and the slider indicator.
 */

public class SliderDrawable extends Drawable {
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 0;
	/**
	 * The icon starts at the middle of the track until a percentage is set.
	 */
	private static final float DEFAULT_PERCENTAGE = 0.50f;

	@IntDef({VERTICAL, HORIZONTAL})
	public @interface Orientation {
	}

	private final int mIconPadding;

	private final Paint mPaint;

	private final Drawable mSliderIcon;

	private float mPercentage = DEFAULT_PERCENTAGE;

	/**
	 * Kept apart from the paint's alpha because draw also needs it to fade the icon, which is not
	 * drawn with mPaint.
	 */
	private int mAlpha = 255;

	/**
	 * -1 means no position has been computed yet. onBoundsChange replaces it on the first bounds,
	 * and setSliderIconPosition acts only once it is 0 or more.
	 */
	private int mSliderIconPosition = -1;

	private final OrientationRenderer mOrientationRenderer;

	private final int mOrientation;

	/**
	 * Instantiates a new slider drawable.
	 *
	 * @param ctx
	 *            the ctx
	 * @param slider
	 *            the slider
	 * @param orientation
	 *            the orientation
	 */
	public SliderDrawable(@NonNull final Context ctx, @NonNull final Drawable slider, @Orientation int orientation) {
		final int fillColor = ctx.getColor(R.color.slider_fill_color);
		final int emptyColor = ctx.getColor(R.color.slider_empty_color);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(fillColor);
		final Resources res = ctx.getResources();
		mSliderIcon = slider;

		// The padding keeps track segments clear of the icon and the drawable's ends. The stroke
		// width sets the track's thickness and the round cap gives it rounded ends.
		mIconPadding = res
				.getDimensionPixelSize(R.dimen.exposure_slider_icon_padding);
		mPaint.setStrokeWidth(res
				.getDimensionPixelSize(R.dimen.exposure_slider_width));
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mOrientation = orientation;

		// Any value other than VERTICAL, including one outside the IntDef, gets the horizontal
		// renderer.
		mOrientationRenderer = (orientation == VERTICAL)
				? new VerticalRenderer(fillColor, emptyColor)
				: new HorizontalRenderer(fillColor, emptyColor);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(@NonNull final Canvas canvas) {

		final Rect bnds = getBounds();
		// Below full opacity, everything is drawn into a layer with that alpha so the icon fades
		// along with the track. A saveCount of -1 marks that no layer was saved.
		final int saveCount = (mAlpha < 255)
				? canvas.saveLayerAlpha(bnds.left, bnds.top, bnds.right, bnds.bottom, mAlpha)
				: -1;
		// Each renderer call sets mPaint's color before stroking, so the fill and empty segments
		// can share one Paint.
		mOrientationRenderer.drawSliderStart(mSliderIcon, canvas, bnds, mSliderIconPosition,
				mIconPadding, mPaint);

		mSliderIcon.draw(canvas);
		mOrientationRenderer.drawSliderEnd(mSliderIcon, canvas, bnds, mSliderIconPosition,
				mIconPadding, mPaint);
		if (saveCount >= 0) {
			canvas.restoreToCount(saveCount);
		}

	}



	/*
	 * (non-Javadoc)
	 *
	 * @see android.graphics.drawable.Drawable#getIntrinsicHeight()
	 */
	@Override
	public int getIntrinsicHeight() {
		return mOrientationRenderer.getIntrinsicHeight(mSliderIcon, mPaint.getStrokeWidth());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.graphics.drawable.Drawable#getIntrinsicWidth()
	 */
	@Override
	public int getIntrinsicWidth() {
		return mOrientationRenderer.getIntrinsicWidth(mSliderIcon, mPaint.getStrokeWidth());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity() {
		// Reported as translucent since the area around the line and icon is left undrawn.
		return PixelFormat.TRANSLUCENT;
	}

	@Orientation
	public int getOrientation() {
		return mOrientation;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.graphics.drawable.Drawable#onBoundsChange(android.graphics.Rect)
	 */
	@Override
	protected void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);

		// for first time only:
		if (mSliderIconPosition < 0) {
			// Later bounds changes keep the old position and icon bounds. Only
			// setSliderIconPosition moves the icon after this.
			mSliderIconPosition = mOrientationRenderer.configurePosition(mSliderIcon, mPercentage, bounds);
			mOrientationRenderer.updateIconBounds(mSliderIcon, bounds, mSliderIconPosition);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(@IntRange(from = 0, to = 255)
                         final int a) {
		mAlpha = a;
		mPaint.setAlpha(a);
		invalidateSelf();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.
	 * ColorFilter)
	 */
	@Override
	public void setColorFilter(@Nullable final ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	/**
	 * Sets the slider icon position.
	 *
	 * @param percentage
	 *            the percentage
	 */
	public void setSliderIconPosition(final float percentage) {
		Rect bnds = getBounds();
		// Example: 1.4 is stored as 1.0 and -0.2 as 0.0.
		mPercentage = Utils.clamp(percentage, 0.0f, 1.0f);
		// Before the first bounds the percentage is only stored, and onBoundsChange applies it
		// later.
		if (mSliderIconPosition >= 0) {
			mSliderIconPosition = mOrientationRenderer.configurePosition(mSliderIcon, mPercentage, bnds);
			mOrientationRenderer.updateIconBounds(mSliderIcon, getBounds(), mSliderIconPosition);
			invalidateSelf();
		}
	}


}
