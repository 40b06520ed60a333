/*
 * Draws a full-view capture flash and a centred, fading countdown number over the camera preview.
 * It also turns touches into tap-to-focus, single-axis scroll and pinch-zoom calls on a
 * PreviewGestureListener. onTouchEvent feeds events to the two detectors built in the constructor,
 * and their callbacks forward only while mListener is set. startCountdown shows the first number,
 * then mCountDownRunnable re-posts itself on mHandler every second until the count runs out or
 * cancelCountdown removes it.
 */
package com.brivodor.klik;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draw visual effects for the overlay.
 */
public class PreviewOverlayView extends View {

    public static final int CAPTURE_FLASH_DURATION_MS = 150;
    private static final String TAG = "KLIK>" + PreviewOverlayView.class.getSimpleName();

    /**
     * True while the flash rectangle should be drawn; it is changed only through compareAndSet, so
     * a repeated on or off request does not redraw.
     */
    @NonNull private AtomicBoolean mCaptureFlashShown = new AtomicBoolean();
    @NonNull private Paint mCaptureFlashPaint;
    private int mCountDownColor;
    /**
     * Non-null only while a countdown is visible; onDraw, the fade animator and mCountDownRunnable
     * all check it, so setting it to null is what stops a countdown.
     */
    @Nullable private TextDrawable mCountDown;
    private int mCount;
    /**
     * Created on the constructing thread, so countdown ticks run on that thread's looper.
     */
    @NonNull private final Handler mHandler;
    private boolean mTouchEnabled = true;

    private PreviewGestureListener mListener;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private final int mMeteringRectWidth;

    public interface PreviewGestureListener {
        void onTapToFocus(@NonNull RectF tapRect);

        void onScrollHorizontal(float distanceX);
        void onScrollVertical(float distanceY);

        void applyZoom(float scaleFactor, float focusX, float focusY);
    }

    public PreviewOverlayView(Context context) {
        this(context, null);
    }

    public PreviewOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        mCountDownColor = res.getColor(R.color.count_down_color, null);
        mHandler = new Handler();
        mCaptureFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCaptureFlashPaint.setStyle(Paint.Style.FILL);
        mCaptureFlashPaint.setColor(res.getColor(R.color.capture_flash, null));
        mMeteringRectWidth = res.getInteger(R.integer.tap_to_focus_width_screen_px);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Used to know if scrolling is vertical or horizontal
            private static final int VERTICAL = 0;
            private static final int HORIZONTAL = 1;
            // -1 means no axis has been chosen for the current gesture; once set, it stays until
            // the next onDown, so a drag never switches axis partway through.
            private int mScrollDirection = -1;

            @Override
            public boolean onDown(MotionEvent e) {
                // The only chance to reset is on touch down.
                mScrollDirection = -1;
                // Returning true reports the down event as handled, so the view keeps receiving
                // the rest of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e2.getPointerCount() > 1) {
                    // Ignore scrolls while more than one pointer is down.
                    return false;
                }

                boolean scrollingHorizontal;
                boolean scrollingVertical;
                // These are the total travel since the gesture began: xDiff is measured on the Y
                // axis and yDiff on the X axis, and each only counts once it exceeds the system
                // touch slop.
                final float xDiff = Math.abs(e2.getY() - e1.getY());
                final float yDiff = Math.abs(e2.getX() - e1.getX());
                final float distanceTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                scrollingVertical = xDiff > distanceTouchSlop;
                scrollingHorizontal = yDiff > distanceTouchSlop;
                // The first axis to pass the slop wins, and vertical is checked first. With a slop
                // of 24 px, a drag that has moved 30 px down and 40 px right locks to VERTICAL.
                if (mScrollDirection == -1) {
                    if (scrollingVertical) {
                        mScrollDirection = VERTICAL;
                    } else if (scrollingHorizontal) {
                        mScrollDirection = HORIZONTAL;
                    }
                }

                // Nothing is forwarded until an axis is locked. After that, the listener gets the
                // per-event distance on that axis, which GestureDetector gives as the previous
                // position minus the current one.
                if (mListener != null) {
                    if (mScrollDirection == VERTICAL) {
                        mListener.onScrollVertical(distanceY);
                    } else if (mScrollDirection == HORIZONTAL) {
                        mListener.onScrollHorizontal(distanceX);
                    }
                }

                return scrollingVertical || scrollingHorizontal;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return handleTapToFocusUpdate(event);
            }

            private boolean handleTapToFocusUpdate(MotionEvent event) {
                if (mListener == null) {
                    return false;
                }

                final float x = event.getX();
                final float y = event.getY();

                final RectF tapRect = getTapRect(x, y);

                mListener.onTapToFocus(tapRect);
                return true;
            }
        });

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector
                .SimpleOnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous scale event, so the listener receives
                // incremental factors around the pinch focus point rather than a total zoom.
                final float scaleFactor = detector.getScaleFactor();
                final float x = detector.getFocusX();
                final float y = detector.getFocusY();

                if (mListener != null) {
                    mListener.applyZoom(scaleFactor, x, y);
                }
                return true;
            }
        });
    }

    /**
     * Decrements mCount each second, then either shows and fades the new number and re-posts
     * itself, or drops the drawable once the count reaches zero. Starting from 3, the view shows
     * 3, then 2 after one second and 1 after two, and the drawable is cleared at three seconds. A
     * null drawable ends the chain without re-posting.
     */
    private Runnable mCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCountDown != null) {
                mCount--;
                if (mCount > 0) {
                    updateCountDown();
                    mHandler.postDelayed(this, 1000);
                } else {
                    mCountDown = null;
                }
            }
        }
    };

    /**
     * Builds a square of side mMeteringRectWidth centred on the tap and shifted inward to stay
     * inside the view. With a 1080-wide view, a 200 px square and a tap at x = 50, left = max(0,
     * min(-50, 880)) = 0 and right = min(1080, max(150, 200)) = 200. A tap at x = 1050 gives 880
     * to 1080.
     */
    @NonNull
    private RectF getTapRect(float x, float y) {
        final float left = Math.max(0, Math.min(x - mMeteringRectWidth / 2, getWidth() - mMeteringRectWidth));
        final float top = Math.max(0, Math.min(y - mMeteringRectWidth / 2, getHeight() - mMeteringRectWidth));
        final float right = Math.min(getWidth(), Math.max(x + mMeteringRectWidth / 2, (float)mMeteringRectWidth));
        final float bottom = Math.min(getHeight(), Math.max(y + mMeteringRectWidth / 2, (float)mMeteringRectWidth));
        return new RectF(left, top, right, bottom);
    }

    private void updateCountDown() {
        mCountDown.setText("" + mCount);

        // Each number fades from alpha 160 to 0 over the second before the next tick; the update
        // listener stops touching the drawable once mCountDown is null.
        ValueAnimator animator = ValueAnimator.ofInt(160, 0);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mCountDown != null) {
                    mCountDown.setAlpha((Integer) animation.getAnimatedValue());
                    postInvalidate();
                }
            }
        });
        animator.start();
    }

    public void cancelCountdown() {
        mCountDown = null;
        // Removing the pending tick ends the chain, and any fade still running becomes a no-op
        // because mCountDown is now null.
        mHandler.removeCallbacks(mCountDownRunnable);
        postInvalidate();
    }

    @UiThread
    public void clearOverlay() {
        cancelCountdown();

        // If this is a capture flash, clear and re-draw the animation.
        if (mCaptureFlashShown.compareAndSet(true, false)) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // DRAW THE CAPTURE FLASH FIRST SO WE CAN SEE THE COUNTDOWN
        if (mCaptureFlashShown.get()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mCaptureFlashPaint);
        }

        if (mCountDown != null) {
            mCountDown.draw(canvas);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnabled) {
            // A disabled view returns false, so the events go to views beneath it. When enabled,
            // the base View handler runs only if neither detector reports the event handled.
            return !mGestureDetector.onTouchEvent(event) && !mScaleGestureDetector.onTouchEvent(event) ? super.onTouchEvent(event) : true;
        } else {
            return false;
        }
    }

    public void setPreviewGestureListener(PreviewGestureListener listener) {
        mListener = listener;
    }

    @UiThread
    public void setTouchEnabled(boolean enable) {
        mTouchEnabled = enable;
    }

    /**
     * Toggle the CAPTURE_FLASH overlay on or off.
     * @param showCapture True to toggle the capture overlay on. False toggles the capture from on
     *     to off.
     */
    @UiThread
    public void showCaptureAnimation(boolean showCapture) {
        // The flag flips only when it differs from the request, so calling with the current state
        // causes no redraw.
        if (mCaptureFlashShown.compareAndSet(!showCapture, showCapture)) {
            // We actually want this updated, so, invalidate.
            invalidate();
        }
    }

    public void startCountdown(int countdownTime) {
        mCount = countdownTime;
        // The drawable gets half the view height and is centred by its intrinsic size, so the view
        // needs to be laid out before this call.
        mCountDown = new TextDrawable("" + mCount, getHeight()/2);
        int x = (getWidth() - mCountDown.getIntrinsicWidth()) / 2;
        int y = (getHeight() - mCountDown.getIntrinsicHeight()) / 2;
        mCountDown.setBounds(
            x,
            y,
            x + mCountDown.getIntrinsicWidth(),
            y + mCountDown.getIntrinsicHeight()
        );
        Log.i(TAG, "" + mCountDown.getBounds());
        mCountDown.setColor(mCountDownColor);
        updateCountDown();
        // The first tick comes one second after the first number appears.
        mHandler.postDelayed(mCountDownRunnable, 1000);
    }
}
