/*
 * Turns raw touches into two shutter callbacks and draws a mode icon over the button image.
 * ACTION_DOWN posts mLongPressRunnable after the system long-press timeout. If it runs,
 * mLongPressed makes the next ACTION_UP or ACTION_CANCEL report a release; otherwise an ACTION_UP
 * that is still pressed goes through performClick, which reports the release. When drawing,
 * mVideoFraction splits the alpha between the photo and video icons in onDraw, and switchTo either
 * sets it directly or animates it.
 */
package com.brivodor.klik;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The shutter. A tap reports a release; holding it reports a long press, and lifting the finger
 * afterwards still reports a release, which ends what the long press started.
 *
 * On top of its image it draws the switcher overlay: the video or the photo icon, cross-faded when
 * the mode changes with animation.
 */
public class ShutterButton extends ImageView {

    /**
     * onShutterReleased arrives after a tap, or ends a long press on lift or cancel;
     * onShutterLongPressed comes when the finger stays down past the long-press timeout.
     */
    public interface ShutterListener {
        void onShutterLongPressed();

        void onShutterReleased();
    }

    private static final long SWITCHER_FADE_MS = 250;

    @Nullable private ShutterListener mListener;
    /**
     * Extra margin, in pixels, around the view within which a moving finger still counts as
     * inside.
     */
    private final int mTouchSlop;
    /**
     * Set by mLongPressRunnable; tells ACTION_UP and ACTION_CANCEL that a long press is in
     * progress and must be ended with onShutterReleased instead of a click.
     */
    private boolean mLongPressed;

    @Nullable private Drawable mVideoSwitcher;
    @Nullable private Drawable mPhotoSwitcher;
    private boolean mShowSwitcher;
    private boolean mRenderOverlay = true;
    /** 0 shows the photo icon, 1 the video icon. */
    private float mVideoFraction;
    @Nullable private ValueAnimator mSwitcherAnimator;

    /**
     * Posted on ACTION_DOWN and removed on lift, cancel or leaving the button, so it runs only for
     * a press held past the timeout.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mLongPressed = true;
            if (mListener != null) {
                mListener.onShutterLongPressed();
            }
        }
    };

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setListener(@Nullable ShutterListener listener) {
        mListener = listener;
    }

    public void setSwitcherDrawables(@DrawableRes int video, @DrawableRes int photo) {
        // mutate gives these drawables their own state, so the alpha set in drawSwitcher does not
        // change other drawables loaded from the same resources.
        mVideoSwitcher = getContext().getDrawable(video).mutate();
        mPhotoSwitcher = getContext().getDrawable(photo).mutate();
        invalidate();
    }

    public void setShowSwitcher(boolean show) {
        mShowSwitcher = show;
        invalidate();
    }

    /** Turns the switcher overlay off while the image itself cross-fades (timer, recording). */
    public void setRenderOverlay(boolean render) {
        mRenderOverlay = render;
        invalidate();
    }

    public void setVideoMode(boolean animate) {
        switchTo(1f, animate);
    }

    public void setStillMode(boolean animate) {
        switchTo(0f, animate);
    }

    private void switchTo(float videoFraction, boolean animate) {
        // Cancelling first stops an older animation from writing mVideoFraction after this call;
        // the new one starts from the current fraction, so reversing mid-fade at 0.4 runs from 0.4
        // to 0 rather than jumping.
        if (mSwitcherAnimator != null) {
            mSwitcherAnimator.cancel();
            mSwitcherAnimator = null;
        }
        if (!animate) {
            mVideoFraction = videoFraction;
            invalidate();
            return;
        }
        mSwitcherAnimator = ValueAnimator.ofFloat(mVideoFraction, videoFraction);
        mSwitcherAnimator.setDuration(SWITCHER_FADE_MS);
        mSwitcherAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mVideoFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSwitcherAnimator.start();
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any OnClickListener and accessibility handling; with a shutter
        // listener set, the click counts as handled either way.
        boolean handled = super.performClick();
        if (mListener != null) {
            mListener.onShutterReleased();
            return true;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press that starts while disabled is ignored until the finger lifts.
                if (!isEnabled()) {
                    return true;
                }
                mLongPressed = false;
                setPressed(true);
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Leaving the button before the long press fires abandons the tap.
                if (!mLongPressed && isPressed() && !isInside(event.getX(), event.getY())) {
                    removeCallbacks(mLongPressRunnable);
                    setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
                if (mLongPressed) {
                    mLongPressed = false;
                    setPressed(false);
                    if (mListener != null) {
                        mListener.onShutterReleased();
                    }
                } else if (isPressed()) {
                    setPressed(false);
                    // A button disabled during the press shows the release but reports no click.
                    if (isEnabled()) {
                        performClick();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                setPressed(false);
                // A long press must still be ended, a tap is dropped.
                if (mLongPressed) {
                    mLongPressed = false;
                    if (mListener != null) {
                        mListener.onShutterReleased();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private boolean isInside(float x, float y) {
        // With a width of 100 and a slop of 8, x from -8 up to just below 108 counts as inside.
        return x >= -mTouchSlop && y >= -mTouchSlop
                && x < getWidth() + mTouchSlop && y < getHeight() + mTouchSlop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowSwitcher || !mRenderOverlay) {
            return;
        }
        // The two alphas add up to one: at fraction 0.25 the photo icon draws at 191 and the video
        // icon at 64.
        drawSwitcher(canvas, mPhotoSwitcher, 1f - mVideoFraction);
        drawSwitcher(canvas, mVideoSwitcher, mVideoFraction);
    }

    /** Draws the icon centred in the content area, shrunk to fit if needed. */
    private void drawSwitcher(Canvas canvas, @Nullable Drawable icon, float alpha) {
        if (icon == null || alpha <= 0f) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int availableWidth = getWidth() - left - getPaddingRight();
        int availableHeight = getHeight() - top - getPaddingBottom();
        // A drawable with no intrinsic size, such as a plain colour, fills the whole content area.
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : availableWidth;
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : availableHeight;
        // Scale is capped at 1, so icons shrink but never grow: a 48-pixel icon in a 40-pixel area
        // gets 0.833 and draws at 40.
        float scale = Math.min(1f, Math.min((float) availableWidth / width,
                (float) availableHeight / height));
        width = Math.round(width * scale);
        height = Math.round(height * scale);
        int x = left + (availableWidth - width) / 2;
        int y = top + (availableHeight - height) / 2;
        icon.setBounds(x, y, x + width, y + height);
        icon.setAlpha(Math.round(alpha * 255));
        icon.draw(canvas);
    }
}
