/*
 * Paints camera focus feedback over a preview: a circle for a tap-to-focus region, otherwise
 * rounded rectangles for detected faces mapped from sensor to overlay coordinates, plus a capture
 * indicator circle drawn on top. Callers feed state through setTapRect, setTapToFocusState,
 * updateFaces and setSensorToOverlayMatrix. Timed steps go through scheduleSelf, so they run via
 * the drawable's callback. startPrecaptureAnimation and onCaptureStill drive the capture indicator
 * through two animators that change its radius and alpha via the public setters.
 */
package com.brivodor.klik.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.params.Face;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.animation.AnticipateOvershootInterpolator;

import com.brivodor.klik.PreviewCallback;
import com.brivodor.klik.R;

/**
 * A {@link Drawable} that can simultaneously draw focus indicators and face detection rectangles.
 *
 * Its {@link #draw(Canvas)} method will prioritize in drawing tap-to-focus indicators. If there are
 * no tap-to-focus indicators to draw, it will draw face detection rectangles for each detected
 * face.
 */
public class FocusIndicatorDrawable extends Drawable {
    private static final String TAG = "KLIK>FocusIndicatorDrawable";
    private static final float FACE_RECT_CORNER_RADIUS_RATIO = 15f;
    private static final float FACE_RECT_STROKE_WIDTH = 4f;
    private static final float FOCUS_RECT_STROKE_WIDTH = 4f;
    private final Paint mFaceRectPaint;
    private final Paint mFocusLockingPaint;
    private final Paint mFocusLockedPaint;
    /**
     * Minimum Face.getScore for a face to be drawn; with integer math, a 50 percent resource and a
     * Face.SCORE_MAX of 100 give 50*100/100 = 50.
     */
    private final int mFaceScoreThreshold;
    private final int mFocusLockDimMs;
    @Nullable private Face[] mFaces;
    /**
     * Index into mFaces of the face used for focus. A negative value means none, which skips
     * focus-only drawing and centers the capture indicator on the bounds instead.
     */
    private int mFocusFaceIndex = -1;
    @Nullable private RectF mTapRect;
    /**
     * Paint for the tap circle; null hides the circle and lets faces draw, and a non-null value
     * also makes startPrecaptureAnimation return early.
     */
    @Nullable private Paint mTapRectPaint;
    @Nullable private Matrix mSensorToOverlayMatrix;
    /**
     * Reused for every face transform, so getTransformedFaceBounds returns the same object each
     * time and its result must be used before the next call.
     */
    private RectF mFaceRectCache = new RectF();
    private boolean mShowFocusFaceOnly;
    /**
     * Scheduled by the locked state to switch the tap circle back to the locking paint after
     * mFocusLockDimMs.
     */
    private Runnable mFocusLockDimmer = new Runnable() {
        @Override
        @UiThread
        public void run() {
            mTapRectPaint = mFocusLockingPaint;
            invalidateSelf();
        }
    };
    private final ObjectAnimator mCaptureLockingAnimator;
    private final AnimatorSet mCaptureDoneAnimator;
    private static final int CAPTURE_LOCKING_ALPHA = 128;
    private static final int CAPTURE_LOCKED_ALPHA = 255;
    private static final int CAPTURE_LOCKING_ANIM_DELAY_MS = 200;
    private static final int CAPTURE_LOCKING_ANIM_DURATION_MS = 500;
    private static final float CAPTURE_INDICATOR_START_RADIUS_PX = 150f;
    private static final float CAPTURE_INDICATOR_END_RADIUS_PX = 100f;
    private static final float CAPTURE_INDICATOR_HIDDEN_RADIUS_PX = 30f;
    private static final int CAPTURE_INDICATOR_HIDE_DELAY_MS = 500;
    private static final int CAPTURE_INDICATOR_HIDE_DURATION_MS = 200;
    /**
     * Copy of the locked paint whose alpha also acts as the indicator's visibility flag: 0 hides
     * it, and CAPTURE_LOCKING_ALPHA marks a running or finished locking animation.
     */
    @NonNull private final Paint mCaptureIndicatorPaint;
    private float mCaptureIndicatorRadiusPx;
    private float mCaptureFocusX;
    private float mCaptureFocusY;

    public FocusIndicatorDrawable(@NonNull Context context) {
        final Resources res = context.getResources();
        mFaceRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFaceRectPaint.setStyle(Paint.Style.STROKE);
        mFaceRectPaint.setColor(res.getColor(R.color.face_rect_stroke, null));
        mFaceRectPaint.setStrokeWidth(FACE_RECT_STROKE_WIDTH);

        mFocusLockingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFocusLockingPaint.setStyle(Paint.Style.STROKE);
        mFocusLockingPaint.setColor(res.getColor(R.color.focus_rect_locking_stroke, null));
        mFocusLockingPaint.setStrokeWidth(FOCUS_RECT_STROKE_WIDTH);

        mFocusLockedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFocusLockedPaint.setStyle(Paint.Style.STROKE);
        mFocusLockedPaint.setColor(res.getColor(R.color.focus_rect_locked_stroke, null));
        mFocusLockedPaint.setStrokeWidth(FOCUS_RECT_STROKE_WIDTH);

        mCaptureIndicatorPaint = new Paint(mFocusLockedPaint);
        // Start hidden so draw skips the indicator until a precapture animation runs.
        setCaptureIndicatorAlpha(0);

        // Convert the percent threshold into a face score.
        mFaceScoreThreshold = (res.getInteger(R.integer.face_detection_percent_threshold)
                * Face.SCORE_MAX) / 100;
        mFocusLockDimMs = context.getResources()
                .getInteger(R.integer.tap_focus_lock_dim_ms);

        // Property names are matched to setCaptureIndicatorRadius and getCaptureIndicatorRadius by
        // name, so renaming those methods breaks the animation. This animator shrinks the radius
        // from 150 to 100 px over 500 ms, and the anticipate-overshoot curve briefly goes past
        // both ends.
        mCaptureLockingAnimator = ObjectAnimator.ofFloat(this, "captureIndicatorRadius",
                CAPTURE_INDICATOR_START_RADIUS_PX,
                CAPTURE_INDICATOR_END_RADIUS_PX);
        mCaptureLockingAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        mCaptureLockingAnimator.setDuration(CAPTURE_LOCKING_ANIM_DURATION_MS);

        // Animate the capture indicator "hide" codepath
        final ObjectAnimator captureIndicatorHideAlphaAnimator = ObjectAnimator.ofInt(this,
                "captureIndicatorAlpha", 255, 0);
        final ObjectAnimator captureIndicatorHideRadiusAnimator = ObjectAnimator.ofFloat(this,
                "captureIndicatorRadius",
                CAPTURE_INDICATOR_END_RADIUS_PX,
                CAPTURE_INDICATOR_HIDDEN_RADIUS_PX);
        // Hide step: after a 500 ms delay, alpha goes from 255 to 0 while the radius shrinks from
        // 100 to 30 px, both over 200 ms.
        mCaptureDoneAnimator = new AnimatorSet();
        mCaptureDoneAnimator.playTogether(captureIndicatorHideAlphaAnimator,
                captureIndicatorHideRadiusAnimator);
        mCaptureDoneAnimator.setStartDelay(CAPTURE_INDICATOR_HIDE_DELAY_MS);
        mCaptureDoneAnimator.setDuration(CAPTURE_INDICATOR_HIDE_DURATION_MS);
    }

    private void drawFaceRect(@Nullable Face face, Canvas canvas) {
        if (face != null) {
            // Only draw faces reaching the score threshold.
            if (face.getScore() >= mFaceScoreThreshold) {
                final RectF r = getTransformedFaceBounds(face);
                // Skip drawing the face rect if it contains the visible capture indicator center.
                if (mCaptureIndicatorPaint.getAlpha() == 0
                        || !r.contains(mCaptureFocusX, mCaptureFocusY)) {
                    // Corner radii scale with the box; for example, a 150 by 90 px face gets 10 by
                    // 6 px corners.
                    canvas.drawRoundRect(r,
                            r.width() / FACE_RECT_CORNER_RADIUS_RATIO,
                            r.height() / FACE_RECT_CORNER_RADIUS_RATIO,
                            mFaceRectPaint);
                }
            }
        }
    }

    private RectF getTransformedFaceBounds(@NonNull Face face) {
        mFaceRectCache.set(face.getBounds());
        // Requires mSensorToOverlayMatrix to be set; draw checks it before reaching here.
        mSensorToOverlayMatrix.mapRect(mFaceRectCache);
        return mFaceRectCache;
    }

    @UiThread
    public void clear() {
        mTapRect = null;
        mTapRectPaint = null;
        mFaces = null;
        // Resets tap and face state only; the capture indicator and the matrix keep their values.
        invalidateSelf();
    }

    @Override
    @UiThread
    public void draw(@NonNull Canvas canvas) {
        // A tap region takes priority over faces; only the capture indicator can be drawn
        // alongside it.
        if (mTapRect != null && mTapRectPaint != null) {
            final float edgeLength = mTapRect.width();
            // The width is used for both axes, so a square rect is expected; left 100, top 200 and
            // width 80 give center (140, 240) and radius 40.
            final float cx = mTapRect.left + edgeLength / 2.0f;
            final float cy = mTapRect.top + edgeLength / 2.0f;
            canvas.drawCircle(cx, cy, edgeLength / 2.0f, mTapRectPaint);
        } else if (mFaces != null && mSensorToOverlayMatrix != null) {
            if (mShowFocusFaceOnly) {
                if (mFocusFaceIndex >= 0) {
                    // mFocusFaceIndex must be a valid index into mFaces here.
                    drawFaceRect(mFaces[mFocusFaceIndex], canvas);
                }
            } else {
                for (Face face : mFaces) {
                    drawFaceRect(face, canvas);
                }
            }
        }

        // Draw capture focus indicator if currently animating.
        if (mCaptureIndicatorPaint.getAlpha() > 0) {
            canvas.drawCircle(mCaptureFocusX, mCaptureFocusY, mCaptureIndicatorRadiusPx,
                    mCaptureIndicatorPaint);
        }
    }

    // This will be used by an animator.
    @SuppressWarnings("unused")
    public float getCaptureIndicatorRadius() {
        return mCaptureIndicatorRadiusPx;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @UiThread
    public void onCaptureStill() {
        // Drop a pending locking animation; hide the indicator only if it is being shown.
        unscheduleSelf(precaptureAnimStarter);
        // Alpha equals CAPTURE_LOCKING_ALPHA only after precaptureAnimStarter has run, so a
        // capture within the 200 ms delay leaves the hidden indicator alone.
        if (mCaptureIndicatorPaint.getAlpha() == CAPTURE_LOCKING_ALPHA) {
            mCaptureDoneAnimator.start();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Not implementing this at this moment.
    }

    // This will be used by an animator.
    @SuppressWarnings("unused")
    public void setCaptureIndicatorAlpha(int alpha) {
        mCaptureIndicatorPaint.setAlpha(alpha);
        invalidateSelf();
    }

    // This will be used by an animator.
    @SuppressWarnings("unused")
    public void setCaptureIndicatorRadius(float radius) {
        mCaptureIndicatorRadiusPx = radius;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Not implementing this at this moment.
    }

    @UiThread
    public void setSensorToOverlayMatrix(@NonNull Matrix matrix) {
        mSensorToOverlayMatrix = matrix;
    }

    @UiThread
    public void setTapRect(@Nullable RectF tapRect) {
        mTapRect = tapRect;
        // Clears faces so they stay hidden after the tap circle is removed; nothing redraws until
        // a later invalidate, such as from setTapToFocusState.
        mFaces = null;
    }

    @UiThread
    public void setTapToFocusState(@PreviewCallback.AFLockState int state) {
        // States 0 and 1 remove the tap circle, 2 shows the locking paint, and 3 shows the locked
        // paint and schedules the dimmer. Any other value keeps the current paint but still
        // invalidates.
        switch (state) {
            case 0:
            case 1:
                mTapRectPaint = null;
                // Unscheduling stops a dimmer left by an earlier locked state from bringing the
                // circle back.
                unscheduleSelf(mFocusLockDimmer);
                break;
            case 2:
                mTapRectPaint = mFocusLockingPaint;
                unscheduleSelf(mFocusLockDimmer);
                break;
            case 3:
                mTapRectPaint = mFocusLockedPaint;
                // scheduleSelf takes an absolute time on the uptimeMillis clock, hence the
                // addition.
                scheduleSelf(mFocusLockDimmer, SystemClock.uptimeMillis() + mFocusLockDimMs);
                break;
            default:
                break;
        }
        invalidateSelf();
    }

    @UiThread
    public void startPrecaptureAnimation() {
        if (mTapRectPaint != null) {
            return;
        }
        // The chosen point is also what drawFaceRect tests, so the face under the indicator is not
        // outlined while the indicator is visible.
        if (mFocusFaceIndex >= 0 && mFaces != null && mFaces[mFocusFaceIndex] != null) {
            final RectF bounds = getTransformedFaceBounds(mFaces[mFocusFaceIndex]);
            mCaptureFocusX = bounds.centerX();
            mCaptureFocusY = bounds.centerY();
        } else {
            mCaptureFocusX = getBounds().exactCenterX();
            mCaptureFocusY = getBounds().exactCenterY();
        }
        scheduleSelf(precaptureAnimStarter,
                SystemClock.uptimeMillis() + CAPTURE_LOCKING_ANIM_DELAY_MS);
    }

    private final Runnable precaptureAnimStarter = new Runnable() {
        @Override
        public void run() {
            // Cancelling the hide first stops it from overwriting the alpha and radius set here.
            mCaptureDoneAnimator.cancel();
            setCaptureIndicatorAlpha(CAPTURE_LOCKING_ALPHA);
            mCaptureLockingAnimator.start();
        }
    };

    @UiThread
    public void updateFaces(@Nullable Face[] faces, int focusFaceIndex, boolean showFocusFaceOnly) {
        // Compares array identity and index only: a new array with the same contents still
        // redraws, while a change to showFocusFaceOnly alone is not stored.
        if (mFaces != faces || mFocusFaceIndex != focusFaceIndex) {
            mFaces = faces;
            mFocusFaceIndex = focusFaceIndex;
            mShowFocusFaceOnly = showFocusFaceOnly;
            invalidateSelf();
        }
    }
}
